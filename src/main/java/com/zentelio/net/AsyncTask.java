package com.zentelio.net;

import com.brirenix.pool.Main;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTask {
	/**
	 * One shared worker thread runs the processTask of every AsyncTask instance, one at a time, in
	 * the order they were submitted.
	 */
	private static ExecutorService executorService = Executors.newSingleThreadExecutor();

	private Object input;
	private Object result;
	private Runnable task = new Runnable() {
		public void run() {
			try {
				result = processTask(input);
			} catch (RuntimeException e) {
				e.printStackTrace();
				result = null;
			}
			input = null;
			Main.app.postRunnable(new Runnable() {
				public void run() {
					postTask(result);
				}
			});
		}
	};

	/**
	 * preTask runs on the caller's thread. processTask runs on the shared worker. postTask is
	 * posted through Main.app with the result, null when processTask throws.
	 */
	public void execute(Object input) {
		this.input = preTask(input);
		executorService.submit(task);
	}

	/**
	 * Call before doing the task.
	 */
	protected abstract Object preTask(Object input);

	/**
	 * Actual process task.
	 */
	protected abstract Object processTask(Object input);

	/**
	 * Call after processing the task. This method is posted through
	 * Main.app.postRunnable.
	 */
	protected abstract void postTask(Object result);

	public void execute() {
		execute(null);
	}
}
