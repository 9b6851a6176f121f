/*
 * Holds the service only weakly, so a client that keeps the binder does not keep the service
 * alive. get() may return null once the service has been collected.
 */
package com.belbedex.Misharyrashidalafasy;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound service to its clients in the same process.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
