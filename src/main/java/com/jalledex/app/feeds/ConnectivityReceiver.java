/*
 * Keeps the last known connection state and reports only changes to it. The constructor records
 * the state at creation, each broadcast reads it again, and the listener is called only when the
 * new state differs. The bound flag records registration, so bind and unbind can each be called
 * again without effect.
 */
package com.jalledex.app.feeds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches connectivity changes and tells its listener (the context that created it, when that
 * context implements OnNetworkAvailableListener) when the network comes or goes.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	public interface OnNetworkAvailableListener {
		public void onNetworkAvailable();
		public void onNetworkUnavailable();
	}

	private final ConnectivityManager connectivityManager;
	private final OnNetworkAvailableListener listener;
	private boolean connected;
	private boolean bound = false;

	public ConnectivityReceiver(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		listener = (context instanceof OnNetworkAvailableListener) ? (OnNetworkAvailableListener) context : null;
		connected = hasConnection();
	}

	public void bind(Context context) {
		if (!bound) {
			context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			bound = true;
		}
	}

	/**
	 * The check matters because unregistering a receiver that is not registered throws
	 * IllegalArgumentException; a second bind is likewise a no-op.
	 */
	public void unbind(Context context) {
		if (bound) {
			context.unregisterReceiver(this);
			bound = false;
		}
	}

	public boolean hasConnection() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Having no active network counts as disconnected.
		return info != null && info.isConnected();
	}

	/** The active network's type name (e.g. "WIFI", "MOBILE"), or "none". */
	public String getConnectionType() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info == null ? "none" : info.getTypeName();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean nowConnected = hasConnection();
		// Repeated broadcasts with an unchanged state change nothing and call no listener; a
		// switch between two connected networks is one example.
		if (nowConnected == connected) {
			return;
		}
		connected = nowConnected;
		if (listener != null) {
			if (connected) {
				listener.onNetworkAvailable();
			} else {
				listener.onNetworkUnavailable();
			}
		}
	}
}
