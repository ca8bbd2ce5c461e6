package com.privator.med_abdelmutalib;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients must check get() for null, as this reference does not keep the service alive.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
