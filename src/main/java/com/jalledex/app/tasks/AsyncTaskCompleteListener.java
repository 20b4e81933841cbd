/*
 * Generic callback that receives a result when a task completes or is cancelled.
 */
package com.jalledex.app.tasks;

public interface AsyncTaskCompleteListener<T> {
	public void onTaskComplete(T result);
	public void onTaskCancelled(T result);
}
