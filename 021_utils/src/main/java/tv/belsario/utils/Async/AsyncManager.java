package tv.belsario.utils.Async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class AsyncManager {
	
	private static Handler mUIThreadHandler;
	
	/**
	 * At most 20 background tasks run at once; later submissions wait in the queue.
	 */
	private final static int NUM_OF_THREADS = 20;

    private static int mThreadCount = 0;

	private static ExecutorService executor = Executors.newFixedThreadPool(
			NUM_OF_THREADS, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r);
                // Names run TV BG:0, TV BG:1 and so on. The counter moves only when the pool
                // creates a thread.
                String threadName = "TV BG:" + mThreadCount++;
                th.setName(threadName);
                return th;
            }
        });

	/**
	 * Runs delayed and periodic tasks, one at a time, on a thread named TV SCHED.
	 */
	private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "TV SCHED");
				}
			});
	
	public static boolean isMain() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
	
	public static void runOnUI(Runnable runnable) {
		// Created on first use and always bound to the main looper, whatever the calling thread.
		if (mUIThreadHandler == null) {
			mUIThreadHandler = new Handler(Looper.getMainLooper());
		}
		
		mUIThreadHandler.post(runnable);
	}
    public static void runOnUIDelayed(Runnable runnable, Long delay) {
        if (mUIThreadHandler == null) {
            mUIThreadHandler = new Handler(Looper.getMainLooper());
        }

        mUIThreadHandler.postDelayed(runnable, delay);
    }
	
	public static Future<?> runInBackground(Runnable runnable) {
		// Exceptions thrown by the runnable are captured in the returned Future rather than
		// thrown.
		return executor.submit(runnable);
	}

	/**
	 * Runs the runnable once after the delay. Cancelling the returned Future before then stops it.
	 */
	public static Future<?> scheduleTask(Runnable runnable, long delay, TimeUnit unit) {
		return scheduler.schedule(runnable, delay, unit);
	}

	/**
	 * Runs the runnable after initialDelay and then every period until the returned Future is
	 * cancelled. A run that throws ends the repetition.
	 */
	public static Future<?> scheduleTaskAtFixedRate(Runnable runnable, long initialDelay, long period,
			TimeUnit unit) {
		return scheduler.scheduleAtFixedRate(runnable, initialDelay, period, unit);
	}

}
