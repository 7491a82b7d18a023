package com.mivorio.dev516441.app912874;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It holds only a weak reference, so
 * {@code serviceRef.get()} can be null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
