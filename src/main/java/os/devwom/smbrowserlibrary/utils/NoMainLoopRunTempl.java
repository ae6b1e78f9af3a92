/*
 * Runs run() on the calling thread, unless that thread is the main one; then a new thread runs it
 * while the caller waits in join. The result, or the error unchanged, is handed back. The worker
 * writes result and error as fields, and join makes those writes visible to the caller.
 */
package os.devwom.smbrowserlibrary.utils;

import android.os.Looper;

/**
 * Runs run() off the main looper (network access is not allowed there) and hands back its result.
 * Called from another thread, run() runs on the caller's thread. Whatever run() throws, checked or
 * not, is thrown again by exec().
 */
public abstract class NoMainLoopRunTempl<T> {
	private T result;
	private Throwable error;

	protected abstract T run() throws java.io.IOException;

	public final T exec() {
		if (Looper.getMainLooper() == null || Looper.getMainLooper().getThread() != Thread.currentThread()) {
			try {
				return run();
			} catch (Throwable t) {
				throw NoMainLoopRunTempl.<RuntimeException>rethrow(t);
			}
		}
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					result = NoMainLoopRunTempl.this.run();
				} catch (Throwable t) {
					error = t;
				}
			}
		});
		th.start();
		boolean interrupted = false;
		// An interrupt does not end the wait; it is remembered and set again once the worker has
		// finished.
		while (th.isAlive()) {
			try {
				th.join();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) Thread.currentThread().interrupt();
		if (error != null) throw NoMainLoopRunTempl.<RuntimeException>rethrow(error);
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException rethrow(Throwable t) throws E {
		// The unchecked cast to E is erased at run time, so any Throwable, checked ones included,
		// is thrown without being wrapped.
		throw (E) t;
	}
}
