/*
 * Runs work on a shared cached thread pool while recreating the request context that the work
 * needs. submit captures the caller's request and session on the calling thread. The pool thread
 * then wraps that session in a FakeHttpRequest and brackets the task with RMIModule
 * doStartRequest/doEndRequest. Job supports chained work: each Job registers its own queue with an
 * IFutureHolder under getId(), and start() puts the Future of its submission into that queue.
 * After callIntern finishes, call() starts every appended job, so successors run only after their
 * predecessor succeeds.
 */
package quararix.freequery.client.simplereport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import quararix.fake.FakeHttpRequest;
import quararix.framework.rmi.RMIModule;
import quararix.oltp.FreeQueryModule;
import quararix.util.QuararixTaskHelper;

/**
 * 用一个特殊的service来执行有后继任务的任务, 保证有上下文
 * 
 */
public class JobService {
    private static final JobService instance = new JobService();

    public static JobService getInstance() {
        return instance;
    }

    /**
     * The cached pool creates threads on demand and reuses idle ones, with no fixed limit.
     */
    private final ExecutorService executorService = Executors
            .newCachedThreadPool();

    private JobService() {
    }

    public <V> Future<V> submit(final Callable<V> task) {
        return executorService.submit(new Callable<V>() {
            // Anonymous-class field initializers run when submit builds the wrapper, on the
            // caller's thread, so the request and session are captured before the pool thread
            // takes over.
            private final HttpServletRequest r = FreeQueryModule.getInstance()
                    .getStateModule().getRequest();
            private final HttpSession sess = FreeQueryModule.getInstance()
                    .getStateModule().getSession();

            public V call() throws Exception {
                // Built over the captured session; getRemoteAddr is overridden to report the
                // captured request's address.
                FakeHttpRequest req = new FakeHttpRequest(sess) {
                    @Override
                    public String getRemoteAddr() {
                        return r.getRemoteAddr();
                    }
                };
                req.setOriginalRequest(r);
                RMIModule.getInstance().doStartRequest(req);
                try {
                    return task.call();
                } finally {
                    RMIModule.getInstance().doEndRequest(req);
                }
            }
        });
    }

    /**
     * An inner class, so instances need an enclosing JobService, usually reached through
     * getInstance(). Its session is captured when the Job is constructed, not when it runs.
     */
    public abstract class Job implements Callable {
        private final BlockingQueue blockingQueue;
        private final HttpSession sess;
        private final List<Job> nextJobs;

        public Job(IFutureHolder futureHolder) {
            blockingQueue = new LinkedBlockingQueue();
            sess = FreeQueryModule.getInstance().getStateModule().getSession();
            nextJobs = new ArrayList();

            // getId() is called here while the superclass constructor is still running, before
            // subclass field initializers and constructor bodies have run. So getId must not rely
            // on subclass instance fields.
            futureHolder.putResult(this.getId(), blockingQueue);
        }

        protected abstract String getId();

        /**
         * Unlike submit, this also calls QuararixTaskHelper.startRequest, and it ends that context
         * before RMIModule's in the finally block.
         */
        public Object call() throws Exception {
            HttpServletRequest req = new FakeHttpRequest(sess);
            RMIModule.getInstance().doStartRequest(req);
            QuararixTaskHelper.startRequest(req);

            try {
                Object result = this.callIntern();

                // Reached only if callIntern returns normally; an exception skips every successor
                // job.
                Iterator iter = nextJobs.iterator();
                while (iter.hasNext()) {
                    ((Job) iter.next()).start();
                }

                return result;
            } finally {
                QuararixTaskHelper.endRequest();
                RMIModule.getInstance().doEndRequest(req);
            }
        }

        protected abstract Object callIntern();

        /**
         * Submits directly to the pool rather than through submit(), because call() sets up its
         * own context. The Future goes into the queue that was registered with the IFutureHolder.
         */
        public void start() {
            try {
                blockingQueue.put(executorService.submit(this));
            } catch (InterruptedException ex) {
                Logger.getLogger(this.getClass()).error(ex.getMessage(), ex);
            }
        }

        public void append(Job nextJob) {
            nextJobs.add(nextJob);
        }
    }
}
