/*
 * Samples the stacks of running threads every few milliseconds and adds the elapsed time to a tree
 * of stack nodes rooted at each thread's outermost method. The tree and the per-class and
 * per-method maps are published as servlet context attributes. Sampling can be paused through
 * another attribute and stops once a timestamp attribute goes 30 seconds without refresh. Only
 * threads whose stacks pass isQuararix are sampled, and when a session id is given, only threads
 * whose bound HTTP session has that id. Each sampler registers as a framework shutdown hook under
 * its thread name, replacing and interrupting any earlier one.
 */
package quararix.management;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import quararix.framework.Framework;
import quararix.framework.IShutdownHook;
import quararix.oltp.FreeQueryModule;

public class CPUSamplingDataThread extends Thread implements IShutdownHook {
    private static final Logger LOG = Logger.getLogger(CPUSamplingDataThread.class);
    
    public static final String THREAD_NAME = "CPUSamplingDataThread";
    
    /**
     * Held for each whole sampling pass, so other code can synchronize on it to work with the
     * results between passes.
     */
    public static final Object LOCK = new Object();
    
    private String sessionId;
    private Map<Long, Thread> threadsMap;
    /**
     * Set after the first reflection failure so that only that failure is logged.
     */
    private boolean throwThrowable;
    private ThreadLocal<HttpSession> sessionLocal;
    /**
     * Reflection handles are looked up on first use and cached for later samples.
     */
    private Field threadLocalsField;
    private Method getEntry;
    private Field valueField;
    

    CPUSamplingDataThread(String sessionId) {
        super(THREAD_NAME);
        setDaemon(true);
        this.sessionId = sessionId;
        String key = getName();
        // The class lock makes replacement exclusive with the cleanup in run, so at most one
        // sampler stays registered under this name; the replaced one is interrupted and leaves its
        // loop.
        synchronized (CPUSamplingDataThread.class) {
            CPUSamplingDataThread prev = (CPUSamplingDataThread) Framework.getInstance().getShutdownHooks().remove(key);
            if (prev != null) {
                prev.interrupt();
            }
            Framework.getInstance().getShutdownHooks().put(key, this);
        }
    }

    /**
     * Ends the sampling loop through an interrupt and drops the registration.
     */
    @Override
    public void shutdown() {
        interrupt();
        Framework.getInstance().getShutdownHooks().remove(getName());
    }

    /**
     * Collapses generated class names so all their variants share one key:
     * sun.reflect.GeneratedMethodAccessor7 becomes sun.reflect.GeneratedMethodAccessor, and
     * a.B$$EnhancerByCGLIB$$x becomes a.B$$EnhancerByCGLIB$$; a marker at index 0 leaves the name
     * unchanged.
     */
    public static String replaceClassName(String className) {
        if (className.startsWith("sun.reflect.GeneratedMethodAccessor")) {
            className = "sun.reflect.GeneratedMethodAccessor";
        } else {
            int index = className.indexOf("$$EnhancerByCGLIB$$");
            if (index > 0) {
                className = className.substring(0, index + "$$EnhancerByCGLIB$$".length());
            }
        }
        return className;
    }

    /**
     * Returns true only if some frame is in quararix or smartbix code and no frame is the monitor
     * filter or a management class; the second rule keeps the sampler's own code out of the
     * samples.
     */
    private boolean isQuararix(StackTraceElement[] currStack) {
        boolean hasQuararix = false;
        for (StackTraceElement stack : currStack) {
            String className = stack.getClassName();
            hasQuararix |= className.startsWith("quararix.") || className.startsWith("smartbix.");
            if (className.equals("quararix.config.MonitorFilter") || className.startsWith("quararix.management.")) {
                return false;
            }
        }
        return hasQuararix;
    }

    @Override
    public void run() {
        ServletContext servletContext = (ServletContext) Framework.getInstance().getServletContext();
        // The start time stays fixed while this second timestamp acts as a keep-alive: the loop
        // ends once it is more than 30000 ms old, so sampling continues only while other code
        // refreshes it.
        servletContext.setAttribute("CPU Sampling Time Start", System.currentTimeMillis());
        servletContext.setAttribute("CPU Sampling Time", System.currentTimeMillis());

        // LinkedHashMaps keep first-seen order; the class and method maps are handed to every new
        // StackNode.
        Map<String, StackNode> sampling = new LinkedHashMap<String, StackNode>();
        Map<String, Integer> clzMap = new LinkedHashMap<String, Integer>();
        Map<String, Integer> methodMap = new LinkedHashMap<String, Integer>();
        servletContext.setAttribute("CPU Sampling", sampling);
        servletContext.setAttribute("CPU Sampling Class", clzMap);
        servletContext.setAttribute("CPU Sampling Method", methodMap);
        try {
            long prevTime = System.nanoTime();
            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            while (true) {
                Long t = (Long) servletContext.getAttribute("CPU Sampling Time");
                if (System.currentTimeMillis() - t > 30000) {
                    return;
                }
                if (servletContext.getAttribute("CPU Sampling Pause") == Boolean.TRUE) {
                    // While paused, only the keep-alive check runs, once per second.
                    Thread.sleep(1000);
                } else {
                    synchronized (LOCK) {
                        // Dumps without monitor or synchronizer info; the time since the previous
                        // pass is charged to every stack sampled in this pass.
                        ThreadInfo[] infos = threadMXBean.dumpAllThreads(false, false);
                        long currentTime = System.nanoTime();
                        // Masking the sign bit keeps the difference non-negative.
                        long diffTime = (currentTime - prevTime) & 0x7FFFFFFFFFFFFFFFL;
                        synchronized (sampling) {
                            for (int i = 0; i < infos.length; i++) {
                                ThreadInfo info = infos[i];
                                // Only RUNNABLE threads count as using CPU, and the sampler's own
                                // thread is skipped.
                                if (info.getThreadState() == State.RUNNABLE && info.getThreadId() != Thread.currentThread().getId()) {
                                    StackTraceElement[] currStack = info.getStackTrace();
                                    if (currStack.length == 0 || !isQuararix(currStack)) {
                                        continue;
                                    }
                                    // A null session id samples every qualifying thread.
                                    if (sessionId == null || checkSession(info.getThreadId())) {
                                        // The last element is the outermost frame, so it becomes
                                        // the root, and the walk descends toward index 0, the
                                        // innermost frame. Example: a stack [c, b, a] gives root
                                        // a, then b, then c, and the time is added to c's node.
                                        StackTraceElement last = currStack[currStack.length - 1];
                                        String clz = replaceClassName(last.getClassName());
                                        String key = clz + "." + last.getMethodName();
                                        StackNode root = sampling.get(key);
                                        if (root == null) {
                                            root = new StackNode(clzMap, methodMap, clz, last.getMethodName());
                                            sampling.put(key, root);
                                        }

                                        StackNode child = root;
                                        for (int j = currStack.length - 2; j >= 0; j--) {
                                            StackTraceElement stack = currStack[j];
                                            child = child.getChild(stack);
                                        }
                                        child.addTime(diffTime);
                                    }
                                }
                            }
                        }
                        prevTime = currentTime;
                    }
                    // The 5 ms sleep, plus the time the dump takes, sets the sampling interval.
                    Thread.sleep(5);
                }
            }
        } catch (IllegalStateException e) {
            LOG.error(e.getMessage(), e);
        } catch (InterruptedException e) {
        } finally {
            synchronized (CPUSamplingDataThread.class) {
                Object registered = Framework.getInstance().getShutdownHooks().get(getName());
                // Cleanup runs only if no newer sampler holds this name, so a replacement's
                // published attributes survive; an interrupt from shutdown or a replacing sampler
                // reaches here without logging.
                if (registered == null || registered == this) {
                    servletContext.removeAttribute("CPU Sampling");
                    servletContext.removeAttribute("CPU Sampling Time Start");
                    servletContext.removeAttribute("CPU Sampling Time");
                    Framework.getInstance().getShutdownHooks().remove(getName());
                }
            }
            // Releases the cached Thread references.
            threadsMap = null;
        }
    }

    private boolean checkSession(long threadId) {
        // Threads are cached by id; on a miss every live thread is enumerated from the root thread
        // group and the cache refilled.
        if(threadsMap == null) {
            threadsMap = new HashMap<Long, Thread>();
        }
        Thread thread = threadsMap.get(threadId);
        if (thread == null) {
            ThreadGroup g = Thread.currentThread().getThreadGroup();

            while (g.getParent() != null) {
                g = g.getParent();
            }
            Thread[] threads = new Thread[g.activeCount() + 1];
            int count;
            // A full array may mean threads were cut off, so it grows by 20 and enumeration
            // repeats. Example: 50 active threads give an array of 51; a result of 51 retries with
            // 71 slots.
            while ((count = g.enumerate(threads, true)) == threads.length) {
                threads = Arrays.copyOf(threads, threads.length + 20);
            }
            for (int i = 0; i < count; i++) {
                thread = threads[i];
                if (thread != null) {
                    threadsMap.put(thread.getId(), thread);
                }
            }
            thread = threadsMap.get(threadId);
            // A thread that ended before the lookup is not sampled.
            if (thread == null) {
                return false;
            }
        }
        HttpSession session = getSessionFromThread(thread);
        // Matches only when the thread has a session bound and that session's id equals the
        // sampler's.
        return session != null && session.getId().equals(sessionId);
    }
    
    private HttpSession getSessionFromThread(Thread thread) {
        // Reads another thread's value of the state module's static sessionLocal through Thread's
        // private threadLocals map, because ThreadLocal.get only returns the calling thread's
        // value.
        try {
            if (sessionLocal == null) {
                Field sessionLocalField = FreeQueryModule.getInstance().getStateModule().getClass().getDeclaredField("sessionLocal");
                sessionLocalField.setAccessible(true);
                sessionLocal = (ThreadLocal<HttpSession>) sessionLocalField.get(null);
            }
            if (threadLocalsField == null) {
                threadLocalsField = Thread.class.getDeclaredField("threadLocals");
                threadLocalsField.setAccessible(true);
            }
            Object threadLocals = threadLocalsField.get(thread);
            if(threadLocals == null) {
                return null;
            }
            if(getEntry == null) {
                getEntry = threadLocals.getClass().getDeclaredMethod("getEntry", ThreadLocal.class);
                getEntry.setAccessible(true);
            }
            // A null entry means the thread has never set this ThreadLocal.
            Object entry = getEntry.invoke(threadLocals, sessionLocal);
            if(entry == null) {
                return null;
            }
            if(valueField == null) {
                valueField = entry.getClass().getDeclaredField("value");
                valueField.setAccessible(true);
            }
            return (HttpSession) valueField.get(entry);
        } catch (Throwable t) {
            // Any failure yields null, so the thread is simply not matched.
            if(!throwThrowable) {
                throwThrowable = true;
                Logger.getLogger(getClass()).fatal(t.getMessage(), t);
            }
            return null;
        }
    }
}
