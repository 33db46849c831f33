package com.ixvovex.rapi4jvm.core;

import com.ixvovex.rapi4jvm.generated.RAPI.Status;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Example: a caller waits for three runs of a procedure, while a second thread plays the model.
 */
public class Example {

    /**
     * Runs the example.
     * @param args not used.
     * @throws InterruptedException if interrupted while joining the model thread.
     */
    public static void main(String[] args) throws InterruptedException {
        ProcedureShared procedure = new ProcedureShared(new Session(), "Example");
        AtomicReference<Integer> result = new AtomicReference<>();

        int runNr = procedure.prepareNewRun();
        Thread model = new Thread(() -> procedure.finished(runNr, 42, Status.OK));
        model.start();
        System.out.println("run 1: " + procedure.waitForFinish(1000, result) + ", result " + result.get());
        model.join();

        procedure.prepareNewRun();
        System.out.println("run 2: " + procedure.waitForFinish(100, result));

        procedure.prepareNewRun();
        model = new Thread(procedure::abort);
        model.start();
        System.out.println("run 3: " + procedure.waitForFinish(1000, result));
        model.join();
    }
}
