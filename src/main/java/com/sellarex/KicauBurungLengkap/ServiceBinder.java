/*
 * Gives a bound client a weak handle on its service. serviceRef.get() returns null once the
 * service has been collected, so a client must check it before use.
 */
package com.sellarex.KicauBurungLengkap;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of AudioService and AudioCacheService: hands the bound client the service itself.
 * The reference is weak so that a client holding the binder does not keep a destroyed service.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
