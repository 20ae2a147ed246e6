/*
 * Lets a bound client reach the service object through a weak reference, so the binder does not
 * keep the service alive.
 */
package com.dev.app.nabil.cha3il;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound client the service itself */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
