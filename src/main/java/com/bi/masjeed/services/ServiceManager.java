/*
 * Keeps one Volley queue in a static field, shared by every instance. The constructor makes the
 * queue, or remakes it when the application context differs, so it must run before
 * addToRequestQueue or getRequestQueue is called.
 */
package com.bi.masjeed.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Hands requests to the one Volley queue of the application. Every ServiceManager of the same
 * application shares that queue.
 */
public class ServiceManager {

    private static RequestQueue requestQueue;
    private static Context queueContext;

    public ServiceManager(Context context) {
        // The queue holds the application context rather than an Activity, so it does not keep a
        // finished screen alive.
        Context applicationContext = context.getApplicationContext();
        synchronized (ServiceManager.class) {
            // The contexts are compared by identity; on a new one the old queue is stopped before
            // it is replaced, so its threads end.
            if (requestQueue == null || queueContext != applicationContext) {
                if (requestQueue != null) {
                    requestQueue.stop();
                }
                requestQueue = Volley.newRequestQueue(applicationContext);
                queueContext = applicationContext;
            }
        }
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
