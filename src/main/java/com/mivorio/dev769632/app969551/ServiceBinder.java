/*
 * Generic Binder through which a client in the same process reaches the service object it was
 * built with.
 */
package com.mivorio.dev769632.app969551;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to local clients. It holds the service weakly, so a client that keeps the binder
 * does not keep a destroyed service alive; service.get() is null then.
 */
public class ServiceBinder<T extends Service> extends Binder {
	/**
	 * Read service.get() on each use and check it for null.
	 */
	public final java.lang.ref.WeakReference<T> service;

	public ServiceBinder(T s) {
		this.service = new java.lang.ref.WeakReference<>(s);
	}
}
