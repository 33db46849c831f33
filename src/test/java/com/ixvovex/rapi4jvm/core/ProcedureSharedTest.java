/*
 * Tests of a procedure's run numbering and its wait and wakeup rules. Each test prepares runs,
 * plays the model's side (finished, cancelled, abort) from the test thread and waits in daemon
 * threads made by start. awaitWaiters polls the wait queue of m_Condition so that the model call
 * comes only after the waiter is parked, and join fails the test if a waiter is still alive after
 * two seconds.
 */
package com.ixvovex.rapi4jvm.core;

import static org.junit.jupiter.api.Assertions.*;

import com.ixvovex.rapi4jvm.core.ProcedureShared.FinishStatus;
import com.ixvovex.rapi4jvm.generated.RAPI.Status;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Tests of ProcedureShared: one test a job, with the rules it rests on.
 */
class ProcedureSharedTest {

    /**
     * JUnit makes a new test instance for each test method by default, so every test starts with a
     * fresh procedure whose first run is numbered 1.
     */
    private final ProcedureShared m_Procedure = new ProcedureShared(new Session(), "test");
    private final AtomicReference<Integer> m_Result = new AtomicReference<>();
    private final AtomicReference<FinishStatus> m_FinishStatus = new AtomicReference<>();

    @Test
    void prepareNewRunNumbersRunsAndClearsTheLastRun() {
        assertEquals(1, m_Procedure.prepareNewRun());
        m_Procedure.finished(1, 5, Status.OK);
        m_Procedure.cancelled(1);
        assertEquals(2, m_Procedure.prepareNewRun());
        // A timeout of 0 polls without waiting: the finish and cancel of run 1 must not carry over
        // into run 2.
        assertEquals(FinishStatus.timeout, m_Procedure.waitForFinish(0, m_Result));
        assertFalse(m_Procedure.waitForCancel(0));
    }

    @Test
    void finishedWakesTheWaiterWithTheResultAndStoresTheStatus() throws InterruptedException {
        int runNr = m_Procedure.prepareNewRun();
        Thread waiter = start(() -> m_FinishStatus.set(m_Procedure.waitForFinish(2000, m_Result)));
        // Parks the waiter before finished is called, so the test covers the wakeup and not a
        // result that is already there.
        awaitWaiters(1);
        m_Procedure.finished(runNr, 7, Status.ERROR);
        join(waiter);
        assertEquals(FinishStatus.finished, m_FinishStatus.get());
        assertEquals(7, m_Result.get());
        // The result still reaches the waiter when the status is ERROR, and the status is kept on
        // the procedure.
        assertEquals(Status.ERROR, m_Procedure.m_Status);
    }

    @Test
    void finishedForAnOlderRunOnlyStoresTheStatus() {
        int oldRunNr = m_Procedure.prepareNewRun();
        m_Procedure.prepareNewRun();
        // Run 1 is older than the current run 2, so only the status is kept: no finish is reported
        // and m_Result stays null.
        m_Procedure.finished(oldRunNr, 5, Status.ERROR);
        assertEquals(Status.ERROR, m_Procedure.m_Status);
        assertEquals(FinishStatus.timeout, m_Procedure.waitForFinish(0, m_Result));
        assertNull(m_Result.get());
    }

    @Test
    void cancelledWakesWaitForCancelAndIgnoresAnOlderRun() throws InterruptedException {
        int oldRunNr = m_Procedure.prepareNewRun();
        int runNr = m_Procedure.prepareNewRun();
        AtomicBoolean cancelled = new AtomicBoolean();
        // A finish waiter queued first must not take the only wakeup.
        start(() -> m_Procedure.waitForFinish(2000, m_Result));
        awaitWaiters(1);
        // With timeout -1 the test relies on the cancel of runNr to end this wait within join's
        // two seconds.
        Thread waiter = start(() -> cancelled.set(m_Procedure.waitForCancel(-1)));
        awaitWaiters(2);
        // A cancel for the older run leaves the current run uncancelled, as the zero-timeout check
        // shows.
        m_Procedure.cancelled(oldRunNr);
        assertFalse(m_Procedure.waitForCancel(0));
        m_Procedure.cancelled(runNr);
        join(waiter);
        assertTrue(cancelled.get());
    }

    @Test
    void waitForFinishTimesOutAndFinishedWinsOverAborted() {
        int runNr = m_Procedure.prepareNewRun();
        m_Result.set(-5);
        assertEquals(FinishStatus.timeout, m_Procedure.waitForFinish(50, m_Result));
        // After a timeout the caller's reference is left as it was, -5 here.
        assertEquals(-5, m_Result.get());
        m_Procedure.finished(runNr, 3, Status.OK);
        // An abort after the finish does not replace it: the wait still gives finished with result
        // 3.
        m_Procedure.abort();
        assertEquals(FinishStatus.finished, m_Procedure.waitForFinish(0, m_Result));
        assertEquals(3, m_Result.get());
    }

    @Test
    void interruptedWaitForFinishReturnsNone() {
        m_Procedure.prepareNewRun();
        Thread.currentThread().interrupt();
        // The interrupt flag is set before the call, so the wait ends at once with none and no
        // result.
        assertEquals(FinishStatus.none, m_Procedure.waitForFinish(-1, m_Result));
        assertNull(m_Result.get());
    }

    @Test
    void waitForCancelGivesFalseOnAFinishWithoutCancel() {
        int runNr = m_Procedure.prepareNewRun();
        m_Procedure.finished(runNr, 1, Status.OK);
        // A finish without a cancel ends waitForCancel with false instead of leaving it blocked.
        assertFalse(m_Procedure.waitForCancel(-1));
    }

    @Test
    void abortEndsTheWaitOfTheCurrentRunOnly() throws InterruptedException {
        // An abort before any run must not end the wait of a run prepared after it.
        m_Procedure.abort();
        m_Procedure.prepareNewRun();
        assertEquals(FinishStatus.timeout, m_Procedure.waitForFinish(0, m_Result));
        m_Procedure.prepareNewRun();
        Thread waiter = start(() -> m_FinishStatus.set(m_Procedure.waitForFinish(-1, m_Result)));
        awaitWaiters(1);
        assertTrue(m_Procedure.abort());
        join(waiter);
        assertEquals(FinishStatus.aborted, m_FinishStatus.get());
        // abort gives true when it ended the waiting run, and false when repeated for the same
        // run.
        assertFalse(m_Procedure.abort());
    }

    @Test
    void finishedAndAbortWakeEveryWaitingCaller() throws InterruptedException {
        // Runs the same scenario once per way of ending a run, on one procedure, so the second
        // pass uses run 2.
        for (boolean abort : new boolean[] {false, true}) {
            int runNr = m_Procedure.prepareNewRun();
            Thread cancelWaiter = start(() -> m_Procedure.waitForCancel(-1));
            awaitWaiters(1);
            Thread finishWaiter = start(() -> m_FinishStatus.set(m_Procedure.waitForFinish(-1, m_Result)));
            awaitWaiters(2);
            if (abort) {
                m_Procedure.abort();
            }
            else {
                m_Procedure.finished(runNr, 42, Status.OK);
            }
            join(finishWaiter);
            assertEquals(abort ? FinishStatus.aborted : FinishStatus.finished, m_FinishStatus.get());
            if (abort) {
                // abort does not end waitForCancel: release it.
                m_Procedure.cancelled(runNr);
            }
            join(cancelWaiter);
        }
    }

    private static Thread start(Runnable task) {
        Thread thread = new Thread(task);
        // A daemon thread cannot keep the JVM alive if its waiter is never woken.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void join(Thread thread) throws InterruptedException {
        thread.join(2000);
        assertFalse(thread.isAlive(), "the waiting caller was not woken");
    }

    private void awaitWaiters(int count) throws InterruptedException {
        // 200 tries with 10 ms sleeps give about two seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            m_Procedure.m_Lock.lock();
            try {
                // getWaitQueueLength may only be called while holding the lock, which is why it
                // sits between lock and unlock.
                if (m_Procedure.m_Lock.getWaitQueueLength(m_Procedure.m_Condition) >= count) {
                    return;
                }
            }
            finally {
                m_Procedure.m_Lock.unlock();
            }
            Thread.sleep(10);
        }
        fail("no caller waits");
    }
}
