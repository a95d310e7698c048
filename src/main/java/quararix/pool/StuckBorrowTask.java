/*
 * Timer task armed when an object is borrowed. Unless it is cancelled within five minutes, it logs
 * how long the borrow has lasted, with the key, the value and the caller's captured stack trace.
 * Every task shares the stuck timer, which cancel purges now and then.
 */
package quararix.pool;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import quararix.util.CommonUtil;

public class StuckBorrowTask extends TimerTask {
    private final long current;
    private final StackTraceElement[] trace;
    private final Object key, value;

    private static volatile int cancelCount = 0;

    StuckBorrowTask(Object key, Object value, StackTraceElement[] trace) {
        this.key = key;
        this.value = value;
        this.trace = trace;
        this.current = System.currentTimeMillis();
        Timer stuckTimer = CommonUtil.getInstance().stuckTimer;
        if (stuckTimer != null) {
            try {
                // 300000 ms is five minutes; if the timer rejects the task, the timer is rebuilt
                // and scheduling is tried once more.
                stuckTimer.schedule(this, 300000);
            } catch (Exception e) {
                CommonUtil.getInstance().initStuckTimer();
                stuckTimer = CommonUtil.getInstance().stuckTimer;
                stuckTimer.schedule(this, 300000);
            }
        }
    }

    public void run() {
        try {
            Logger logger = Logger.getLogger(getClass());
            StringBuilder buff = new StringBuilder("Borrowed ");
            buff.append(System.currentTimeMillis() - current).append("ms\r\n");
            buff.append("Key:").append(key).append("\r\n");
            buff.append("Value:").append(value).append("\r\n");
            for (int i = 0; i < trace.length; i++) {
                buff.append("\tat ").append(trace[i]).append("\r\n");
            }
            logger.warn(buff);
        } catch (Throwable t) {
        	// Catching Throwable keeps the shared Timer thread alive, since an exception escaping
        	// run would end it and make later schedules fail.
        	Logger.getLogger(getClass()).error(t.getMessage(), t);
        }

    }
    
    public boolean cancel() {
        boolean cancel = super.cancel();
        // Post-increment makes purge run on every 101st cancel: counts 0 to 99 pass, and count 100
        // purges and resets. Purge drops cancelled tasks from the timer queue.
        if (cancelCount++ >= 100) {
            cancelCount = 0;
            Timer stuckTimer = CommonUtil.getInstance().stuckTimer;
            if (stuckTimer != null) {
                stuckTimer.purge();
            }
        }
        return cancel;
    }
}
