// Stand-in for Google Play Services' Task: an already finished result or failure, whose listeners
// run as they are added.
package com.google.android.gms.tasks;

public class Task<T>
{
	private final T result;
	private final Exception exception;

	public Task(T result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public T getResult() {
		return result;
	}

	public Exception getException() {
		return exception;
	}

	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		// Called at once, not posted to the main thread.
		listener.onComplete(this);
		return this;
	}

	public Task<T> addOnFailureListener(OnFailureListener listener) {
		if (exception != null) {
			listener.onFailure(exception);
		}
		return this;
	}
}
