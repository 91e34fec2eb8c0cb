package com.torvalin.dangdutkoplocampursari;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind. Clients cast the IBinder and read the service
 * from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a binder that is kept alive does not keep the service alive; get() may return null.
     */
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
