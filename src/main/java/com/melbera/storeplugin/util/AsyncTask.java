/*
 * Provides a task base class with the same shape as Android's AsyncTask, along with shared
 * executors. A main-thread handler delivers results and progress, and subclasses override the
 * lifecycle hooks. A static block counts the CPU entries in sysfs to size two fixed pools. Results
 * arrive through InternalHandler into finish, which calls onCancelled or onPostExecute depending
 * on the cancelled flag and then marks the task FINISHED.
 */
package com.melbera.storeplugin.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * Stays 1 when the listing fails; for example, listFiles returns null if the directory is
     * unreadable, the resulting exception is caught, and the count is left as it was.
     */
    public static int cpuCount = 1;

    static {
        try {
            File cpuDir = new File("/sys/devices/system/cpu/");
            if (cpuDir != null) {
                File[] cpuFiles = cpuDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // Pattern.matches must match the whole name, so only cpu0 to cpu9 count,
                        // and cpufreq or cpuidle do not. At most 10 are counted; cpu0 to cpu7
                        // gives 8.
                        return Pattern.matches("cpu[0-9]", pathname.getName());
                    }
                });
                cpuCount = cpuFiles.length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 1;

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + count.getAndIncrement());
        }
    };

    /**
     * A queue bounded at 10, so the pool grows beyond its 5 core threads only once 10 tasks are
     * already waiting.
     */
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(10);

    /**
     * With 128 threads busy and the queue full, DiscardOldestPolicy silently drops the oldest
     * queued task to admit the new one. Threads beyond the core 5 exit after 1 second idle.
     */
    public static final Executor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, taskQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());

    public static final Executor serialExecutor = CompatUtils.isHoneycombOrLater() ? new SerialExecutor() :
            Executors.newSingleThreadExecutor(threadFactory);

    /**
     * One thread more than the CPU count; with 8 counted CPUs this pool has 9 threads.
     */
    public static final Executor fixedPoolExecutor = Executors.newFixedThreadPool(cpuCount + 1, threadFactory);

    public static final Executor secondaryFixedExecutor = Executors.newFixedThreadPool(cpuCount + 1, threadFactory);

    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    /**
     * Handler's no-argument constructor binds to the looper of the thread that first loads this
     * class. That thread must be the main thread so that results and progress arrive there.
     */
    private static final InternalHandler internalHandler = new InternalHandler();
    private static volatile Executor defaultExecutor = fixedPoolExecutor;

    private volatile Status status;

    private final AtomicBoolean cancelled = new AtomicBoolean();

    private static class InternalHandler extends Handler {
        @Override
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        public void handleMessage(Message msg) {
            // msg.obj must be an AsyncTaskResult. A result message uses only data[0], while a
            // progress message passes the whole array.
            AsyncTaskResult result = (AsyncTaskResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Runs on the handler's thread. The cancelled flag alone decides which hook runs, and the
     * status becomes FINISHED only after the hook returns.
     */
    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        status = Status.FINISHED;
    }

    public enum Status {

        PENDING,

        RUNNING,

        FINISHED,
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;

        /**
         * Each task runs on threadPoolExecutor, but the next is submitted only from the finally
         * block of the previous one. So tasks run one at a time in order, even when one throws.
         */
        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                threadPoolExecutor.execute(active);
            }
        }

        public synchronized void execute(final Runnable command) {
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Starts the chain only when nothing is running; otherwise the running task's finally
            // block picks this one up.
            if (active == null) {
                scheduleNext();
            }
        }
    }

    private static class AsyncTaskResult<Data> {
        AsyncTask task;
        Data[] data;
    }
}
