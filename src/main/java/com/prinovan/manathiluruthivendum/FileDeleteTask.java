/*
 * Each execute starts a new thread for a single delete and posts the boolean result to the main
 * looper.
 */
package com.prinovan.manathiluruthivendum;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

// Deletes a file off the main thread and reports the result on it
final class FileDeleteTask {
	interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	void execute(final String path) {
		// Bound to the main looper, so the callback runs on the main thread whichever thread calls
		// execute.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {

			@Override
			public void run() {
				// False when the file is missing or could not be deleted.
				final boolean result = new File(path).delete();
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						callback.onResult(result);
					}
				});
			}
		}).start();
	}
}
