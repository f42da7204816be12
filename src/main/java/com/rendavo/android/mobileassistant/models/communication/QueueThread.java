/*
 * Runs queued communication operations on their own thread, gated by a ready flag and a minimum
 * state. The loop waits on a shared condition until it is ready and the current state reaches the
 * start threshold, then takes one operation. Operations that need a later state are parked. When
 * the queue drains they are requeued and the ready flag is cleared, so the loop waits for the next
 * signal.
 */
package com.rendavo.android.mobileassistant.models.communication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;

public class QueueThread extends Thread {
    private final BlockingQueue <CommunicationManager.Operation> m_operations;
    private final BlockingQueue<CommunicationManager.Operation> m_delayedOperations = new LinkedBlockingQueue<CommunicationManager.Operation>();
    private final Condition m_cndIsReady;
    private volatile boolean m_isReady = false;
    private volatile CommunicationManager.AtlasState m_atlasState;
    private volatile CommunicationManager.AtlasState m_minStateToStart;
    private volatile boolean m_terminateRequested = false;

    public QueueThread(BlockingQueue <CommunicationManager.Operation> arrOperations,
                       Condition cndIsReady,
                       CommunicationManager.AtlasState atlasState,
                       CommunicationManager.AtlasState minStateToStart)
    {
        m_operations = arrOperations;
        m_cndIsReady = cndIsReady;
        m_atlasState = atlasState;
        m_minStateToStart = minStateToStart;
    }

    public void run() {
        try {
            while (true) {
                if (m_terminateRequested)
                    return;

                // States are compared by enum ordinal, so declaration order defines progression.
                // setReady and setAtlasState only write fields, and this loop checks them again
                // after the condition wakes it.
                while (m_isReady == false || m_atlasState.ordinal() < m_minStateToStart.ordinal())
                    m_cndIsReady.await();

                CommunicationManager.Operation operation = m_operations.take();
                CommunicationManager.AtlasState requiredAtlasState = operation.getRequiredAtlasState();

                if (requiredAtlasState.ordinal() <= m_atlasState.ordinal())
                    operation.exec();
                else
                    m_delayedOperations.put(operation);

                // For example, an operation that needs a later state is parked, moved back once
                // the queue empties, and waits until the state is raised and the thread is made
                // ready again.
                if (m_operations.size() == 0 && m_delayedOperations.size() > 0) {
                    m_operations.addAll(m_delayedOperations);
                    m_delayedOperations.clear();
                    m_isReady = false;
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and ends the thread.
            Thread.currentThread().interrupt();
        }
    }

    public void setReady(boolean isReady) {
        m_isReady = isReady;
    }

    public void setAtlasState(CommunicationManager.AtlasState atlasState) {
        m_atlasState = atlasState;
    }
}
