package com.ixvovex.rapi4jvm.core;

import com.ixvovex.rapi4jvm.generated.RAPI.Status;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of the shared state of a procedure: its session, its name, its status and the lock that guards them.
 */
class ErrorHandler {

    /**
     * The session the procedure belongs to.
     */
    protected final Session m_Session;

    /**
     * Procedure name as it is in the model.
     */
    protected final String m_Name;

    /**
     * Guards the state of this object and of its subclasses.
     */
    protected final ReentrantLock m_Lock = new ReentrantLock();

    /**
     * Signalled when the state guarded by m_Lock changes.
     */
    protected final Condition m_Condition = m_Lock.newCondition();

    /**
     * The last status set.
     */
    protected Status m_Status;

    /**
     * @param session the session.
     * @param name procedure name as it is in the model.
     */
    ErrorHandler(Session session, String name) {
        m_Session = session;
        m_Name = name;
    }

    /**
     * Stores the status; the caller holds m_Lock.
     * @param status status to be set.
     */
    protected void setStatus_nolock(Status status) {
        m_Status = status;
    }
}
