package daldario.common.util.concurrent;

import daldario.common.util.TimeUtil;
import daldario.common.util.logger.Logger;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The Signal class can be use to wait for certain signals that need to be raised by
 * different threads. Signals are not named.  So all threads that wait on a signal
 * all respond to the same signals.
 *
 * The Signal class's operations are most easily compared to winsock event objects.
 * When create it is either in a signaled or unsignaled state.  A call to clearSignal()
 * places the signal in an unsignaled state.  While a signal is unsignaled, threads calling
 * waitForSignal() will block waiting for the signal to be raised.  When a signal is raised
 * by a call to raiseSignal(), the signal remains in the signaled state until it is cleared
 * by calling clearSignal()
 *
 * No state is kept as to how long a signal has been raised or how often it has been raised.
 */
@ThreadSafe
public class Signal
{
	public final static String KEYWORD = "debug.signal";

	/**
	 * Only read or written while holding m_lock. It stays true until clearSignal(), so a thread
	 * that starts waiting after a raise still sees it.
	 */
	@GuardedBy("lock") private boolean m_bSignalRaised;
	private final Object m_lock;

	/**
	 * Create a new Signal object
	 *
	 * @param bRaised boolean indicating whether the signal is initially raised or not.
	 */
	public Signal(boolean bRaised)
	{
		m_bSignalRaised = bRaised;
		m_lock = new Object();
	}

	public boolean isSignalRaised()
	{
		synchronized(m_lock) {
			return m_bSignalRaised;
		}
	}

	/**
	 * Waits for a signal.  When a max wait is provided, the call will block until either the
	 * signal has been received (i.e. raised by a call to raiseSignal()) or until this amount
	 * of time has elapsed.  If the signal was already raised when this method is called,
	 * the call should return immediately.
	 *
	 * @param lMaxWait a <code>long</code> max amount of time to wait for the signal or zero
	 * to wait forever.
	 * @return true if the signal is raised and false othewise (i.e. if the signal was not raised
	 * in the given time period.
	 * @throws InterruptedException If the thread is interrupted while waiting on the signal.
	 */
	public boolean waitforSignal(long lMaxWait) throws InterruptedException
	{
		Logger.s_def.log(Signal.KEYWORD, "Waiting on signal...");

		boolean bRet;
		long lStartTime, lEndTime, lWait;
		lStartTime = System.currentTimeMillis();


		synchronized(m_lock) {
			// An already raised signal returns true at once, without waiting, even when lMaxWait
			// is 0.
			if (m_bSignalRaised) {
				Logger.s_def.log(Signal.KEYWORD, "Received signal immediately.");
				return true;
			}
			
			// This is the absolute deadline. For example, a start of 1000 with lMaxWait 500 ends
			// at 1500.
			lEndTime = lStartTime + lMaxWait;
			while(true) {
				// Checked before every wait, so a raise seen after any wakeup ends the loop,
				// including a wakeup that came without a notify.
				if (m_bSignalRaised) {
					break;
				}
				// With 499 of 500 ms gone this waits 1 ms. Once past the deadline it still waits 1
				// ms, because wait(0) would block with no timeout.
				if (lMaxWait != 0) {
					//
					// Leave a minimum wait of 1 milli second allow the other thread a minimum
					// amount CPU time and to stop spinning this thread
					//
					lWait = Math.max(lEndTime - System.currentTimeMillis(), 1);
				}
				else {
					// wait(0) blocks until notified, with no timeout.
					lWait = 0;
				}

				//
				// Yield control of the lock and wait to be notified or
				// timeout.
				//
				m_lock.wait(lWait);
				
				//
				// At this point there are two reasons we could have woken up:
				//   1. The signal has been raised and we were notified
				//   2. Time ran out and we are now outside the max allowed time
				//      for waiting on the signal.
				//
				if (lMaxWait != 0 && System.currentTimeMillis() > lEndTime) {
					// The deadline has passed. bRet still takes the current flag, so a raise that
					// lands at the last moment returns true.
					break;
				}
			}

			bRet = m_bSignalRaised;
		}

		Logger.s_def.log(Signal.KEYWORD, "Received signal. Duration was {0}",
			TimeUtil.durationToString(System.currentTimeMillis() - lStartTime));
		return bRet;
	}
	
	/**
	 * Raises the signal.
	 */
	public void raiseSignal()
	{
		Logger.s_def.log(Signal.KEYWORD, "Raising signal.");

		synchronized(m_lock) {
			m_bSignalRaised = true;
			// notifyAll rather than notify, because every waiter responds to the same signal and
			// all of them must wake.
			m_lock.notifyAll();
		}
	}

	/**
	 * Clears the signal.
	 */
	public void clearSignal()
	{
		Logger.s_def.log(Signal.KEYWORD, "Clearing signal.");

		synchronized(m_lock) {
			// No notify is needed, since clearing never ends a wait. A woken waiter that has not
			// yet reacquired the lock will read false.
			m_bSignalRaised = false;
		}
	}
}
