/*
 * Holds the service only through a WeakReference, so the binder does not keep the service alive,
 * and clients must check get() for null.
 */
package com.mivorio.dev453956.app1042916;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients take the service from serviceReference.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
