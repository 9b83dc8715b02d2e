/*
 * Checks Command's retry and timeout rules with two test doubles. FlakyCommand fails a set number
 * of runs before it succeeds, and Recorder keeps everything that reaches the caller. The retry
 * test reads run counts right after execute, so it relies on the action and the callbacks
 * finishing before execute returns. The timeout test keeps the callback handed to an action that
 * never answers. It waits on Recorder's latch for the timeout failure, then answers late to show
 * that the caller hears only once.
 */
package tv.belsario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class CommandTest {

	/** Fails its first `failures` runs, then succeeds with the run number. */
	private static class FlakyCommand extends Command<Integer> {
		final int failures;
		/**
		 * Never reset, so the run numbering carries on across executes of one instance.
		 */
		int runs = 0;

		FlakyCommand(int failures) {
			this.failures = failures;
		}

		@Override
		protected void action(ICommandCallback<Integer> callback) {
			runs++;
			if (runs <= failures) {
				callback.onFailure(BelsarioError.newError(BelsarioError.COMMAND_FAILED, "run " + runs));
			} else {
				callback.onSuccess(runs);
			}
		}
	}

	/** Records what reaches the caller. */
	private static class Recorder implements ICommandCallback<Integer> {
		final List<Object> results = new ArrayList<Object>();
		/**
		 * Counted down on the first result; later results are still added to the list.
		 */
		final CountDownLatch done = new CountDownLatch(1);

		@Override
		public synchronized void onSuccess(Integer value) {
			results.add(value);
			done.countDown();
		}

		@Override
		public synchronized void onFailure(BelsarioError error) {
			results.add(error.getError() + ": " + error.getMessage());
			done.countDown();
		}
	}

	@Test
	public void retriesUntilSuccessOrUntilAttemptsRunOut() {
		FlakyCommand recovers = new FlakyCommand(2);
		Recorder recoversResult = new Recorder();
		// Runs 1 and 2 fail and run 3 succeeds, so only the value 3 reaches the caller.
		recovers.setRetries(3).execute(recoversResult);
		assertEquals(3, recovers.runs);
		assertEquals(List.of(3), recoversResult.results);

		FlakyCommand fails = new FlakyCommand(5);
		Recorder failsResult = new Recorder();
		// Two attempts in all, so the retry count is the total number of runs; only the last
		// failure is reported.
		fails.setRetries(2).execute(failsResult);
		assertEquals(2, fails.runs);
		assertEquals(List.of("COMMAND_FAILED: run 2"), failsResult.results);

		// A second execute starts again from the full count.
		fails.execute(failsResult);
		assertEquals(4, fails.runs);

		// Without setRetries the action runs once.
		FlakyCommand single = new FlakyCommand(1);
		single.execute(new Recorder());
		assertEquals(1, single.runs);
	}

	@Test
	public void timeoutFailsOnceAndDropsTheLateResult() throws Exception {
		final AtomicReference<ICommandCallback<Integer>> pending = new AtomicReference<ICommandCallback<Integer>>();
		Command<Integer> silent = new Command<Integer>() {
			@Override
			protected void action(ICommandCallback<Integer> callback) {
				pending.set(callback);
			}
		};
		Recorder result = new Recorder();
		silent.setTimeout(100).execute(result);

		assertTrue(result.done.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("EXCEEDED_TIMEOUT: Command timed out"), result.results);

		// A success that comes after the timeout must not add a second result.
		pending.get().onSuccess(1);
		Thread.sleep(200);
		assertEquals(1, result.results.size());
	}
}
