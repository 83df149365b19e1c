/*
 * Gives bound clients a way back to a local service without holding it strongly.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It holds the service only weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so readers must check.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
