package tv.belsario.utils.Async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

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

}
