package com.ixvovex.rapi4jvm.core;

import com.ixvovex.rapi4jvm.generated.RAPI.Status;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared state and synchronisation for running an IXVOVEX procedure: each run can be finished, cancelled or
 * aborted, and callers can wait for the finish or the cancel of the current run.
 */
class ProcedureShared extends ErrorHandler {

    private static Logger logger = LoggerFactory.getLogger(ProcedureShared.class);

    // Parts of the instance-state.

    private boolean m_Cancelled = false; // cancelled was called for the current run
    private boolean m_Finished = false; // finished was called for the current run
    private boolean m_Running = false; // set by prepareNewRun, cleared when waitForFinish returns
    private boolean m_Aborted = false; // abort was called

    private int m_Result = -1; // The integer-result passed to the finished call of the current run.

    /**
     * Each run is granted a new runNr. Calls to finished or cancelled for another run than the current one
     * do not mark the current run as finished or cancelled.
     */
    private int m_runNr = 0;

    /**
     * Possible outcomes of waiting for a run to finish.
     */
    public enum FinishStatus {none, finished, timeout, aborted}

    /**
     * @param session the session.
     * @param name procedure name as it is in the model.
     */
    public ProcedureShared(Session session, String name) {
        super(session, name);
    }

    /**
     * Starts a new run and resets the finished, cancelled and aborted flags.
     * @return the new 'run number', the number identifying this run.
     */
    int prepareNewRun() {
        int ret = -1;
        m_Lock.lock();
        try {
            m_Running = true;
            // An abort made before this run started does not end it.
            m_Aborted = false;
            // Pre-increment, so the first run is 1.
            ret = ++m_runNr;
            m_Finished = false;
            m_Cancelled = false;
        }
        finally {
            m_Lock.unlock();
        }
        return ret;
    }

    /**
     * Sets the status and, when the provided runNr is the current run number, marks the run as finished
     * with the given result and wakes up the waiting threads.
     * @param runNr the run number for which the run is finished.
     * @param result the return value of the run.
     * @param status status to be set.
     */
    void finished(int runNr, int result, Status status) {
        logger.info("{}: finished(runNr:{})", m_Name, runNr);
        m_Lock.lock();
        try {
            setStatus_nolock(status);
            // A call for an older run still updates the status, but cannot finish the current run.
            if (runNr == m_runNr) {
                m_Finished = true;
                m_Result = result;
                // Wakes every thread waiting on the condition shared by both wait methods.
                m_Condition.signalAll();
            }
        }
        finally {
            m_Lock.unlock();
        }
    }

    /**
     * Marks the run as cancelled when the provided runNr is the current run number.
     * @param runNr the run number
     */
    void cancelled(int runNr) {
        logger.info("{}: cancelled(runNr:{})", m_Name, runNr);
        m_Lock.lock();
        try {
            if (runNr == m_runNr) {
                m_Cancelled = true;
                m_Condition.signalAll();
            }
        }
        finally {
            m_Lock.unlock();
        }
    }

    /**
     * Waits until the current run is finished or aborted, or until the timeout elapses.
     * @param timeout waiting time in ms; a negative value waits without limit.
     * @param returnValue receives the result of the run if it finished.
     * @return the reason of completion.
     */
    FinishStatus waitForFinish(int timeout, AtomicReference<Integer> returnValue) {
        FinishStatus status = FinishStatus.none;
        m_Lock.lock();
        try {
            if (timeout >= 0) {
                // The deadline is fixed once before the loop, so a wakeup that finds no flag set
                // waits only for the time left. The loop ends when awaitUntil reports the deadline
                // passed. A timeout of 0 only checks the flags.
                Date until = new Date(new Date().getTime() + timeout);
                while (!m_Finished && !m_Aborted && m_Condition.awaitUntil(until));
            }
            else {
                while (!m_Finished && !m_Aborted) {
                    m_Condition.await();
                }
            }
            if (m_Finished) {
                // Left untouched unless the run finished.
                returnValue.set(m_Result); // The value passed to the finished method.
            }
            // Finished wins over aborted, and aborted over timeout, when more than one holds.
            status = m_Finished ? FinishStatus.finished : m_Aborted ? FinishStatus.aborted : FinishStatus.timeout;
        } catch (InterruptedException e) {
            // The interrupt is logged and not rethrown, so the caller gets none and returnValue is
            // left unset; the interrupt flag is restored for the caller.
            logger.warn("InterruptedException", e);
            Thread.currentThread().interrupt();
        }
        finally {
            // Cleared even on interrupt, so a later abort returns false.
            m_Running = false;
            m_Lock.unlock();
        }
        return status;
    }

    /**
     * Waits until the current run is cancelled or finished, or until the timeout elapses.
     * @param timeout waiting time in ms; a negative value waits without limit.
     * @return true if cancelled else false.
     */
    boolean waitForCancel(int timeout) {
        boolean cancelled = false;
        m_Lock.lock();
        try {
            if (timeout >= 0) {
                Date until = new Date(new Date().getTime() + timeout);
                while (!m_Cancelled && !m_Finished && m_Condition.awaitUntil(until));
            }
            else {
                while (!m_Cancelled && !m_Finished) {
                    m_Condition.await();
                }
            }
            // Cancelled is reported even if the run also finished. A finish without a cancel, or a
            // timeout, gives false.
            cancelled = m_Cancelled;
        } catch (InterruptedException e) {
            logger.warn("InterruptedException", e);
            Thread.currentThread().interrupt();
        }
        finally {
            m_Lock.unlock();
        }
        return cancelled;
    }

    /**
     * Marks the run as aborted and wakes up the waiting threads.
     * @return true when a run was in progress.
     */
    boolean abort() {
        m_Lock.lock();
        // Set even when no run is active; the next prepareNewRun clears it.
        m_Aborted = true;
        boolean ret = m_Running;
        m_Condition.signalAll();
        m_Lock.unlock();
        return ret;
    }
}
