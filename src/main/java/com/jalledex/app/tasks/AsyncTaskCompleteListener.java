package com.jalledex.app.tasks;

public interface AsyncTaskCompleteListener<T> {
	public void onTaskComplete(T bapiBasket);
	public void onTaskCancelled(T bapiBasket);
}
