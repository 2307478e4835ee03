/*
 * Binder carrying its service through a weak reference, which alone does not keep the service from
 * collection.
 */
package com.meldetec.suarakatakmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
