/*
 * Binds the hosting app to a local Android Service of a subclass-chosen class and hands readiness
 * back to the caller through a ServiceReadyCallback. doBindService stores the callback and starts
 * the bind. The shared ServiceConnection then calls the binder's own getService method by
 * reflection, stores the returned instance in conferenceClientService for subclasses to delegate
 * to, and fires the callback. mContext must be set before doBindService runs, and doUnbindService
 * releases the same connection object.
 */
package com.zalsalin.voice.conferenceclient;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Internal representation of conferencing client library.
 *
 */
public abstract class ConferenceCommon {
    /**
     * Android context supplied by the user.
     */
    protected Context mContext;

    /**
     * Holds the callback from the most recent doBindService call; both the connection and the
     * posted runnable read this field rather than a captured value.
     */
    ConferenceLib.ServiceReadyCallback serviceReadyCallback;

    /**
     * Stays null until onServiceConnected succeeds, and becomes null again after a disconnect;
     * subclasses check it before forwarding any call.
     */
    protected Service conferenceClientService;

    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Method m = null;
            try {
                // getDeclaredMethod only finds a method declared on the binder's own runtime
                // class, not an inherited one, so the lookup fails for a binder that only inherits
                // getService.
                m = binder.getClass().getDeclaredMethod("getService");
            } catch (SecurityException e) {
                Log.w("ConferenceCommon", e.toString());
            } catch (NoSuchMethodException e) {
                Log.w("ConferenceCommon", e.toString());
            }
            if (m != null) {
                try {
                    // The method is invoked with no arguments and its result is cast to Service; a
                    // ClassCastException from that cast is not among the exceptions caught here.
                    conferenceClientService = (Service) m.invoke(binder);
                } catch (IllegalArgumentException e) {
                    Log.w("ConferenceCommon", e.toString());
                } catch (IllegalAccessException e) {
                    Log.w("ConferenceCommon", e.toString());
                } catch (InvocationTargetException e) {
                    Log.w("ConferenceCommon", e.toString());
                }
            }

            // This runs even when the lookup or invoke failed, so conferenceClientService can
            // still be null when the callback fires.
            serviceReadyCallback.serviceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the field is cleared; the ready callback receives no notice of the disconnect.
            conferenceClientService = null;
        }
    };

    /**
     * The no-argument constructor leaves mContext null, so a subclass using it must assign
     * mContext before calling doBindService.
     */
    protected ConferenceCommon(Context context) {
        mContext = context;
    }

    /**
     * Default constructor used by ConferenceLib.
     */
    protected ConferenceCommon() {
    }

    void doBindService(ConferenceLib.ServiceReadyCallback serviceReadyCallback) throws ConferenceException {
        this.serviceReadyCallback = serviceReadyCallback;

        if (conferenceClientService != null) {
            // The service is already available: report readiness asynchronously,
            // then bind again below

            // Post the callback to the handler to ensure proper scheduling
            Handler handler = new Handler();
            // new Handler() attaches to the calling thread's Looper, so this path needs a Looper
            // thread; serviceReady runs only after doBindService has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // return serviceReady in the callback
                    ConferenceCommon.this.serviceReadyCallback.serviceReady();
                }
            });
        }

        // When bindService returns false, the callback has already been stored and possibly posted
        // before the exception is thrown.
        boolean res = mContext.bindService(new Intent(mContext, GetServiceClass()),
                mConnection, Context.BIND_AUTO_CREATE);
        if (!res) {
            throw new ConferenceException(ErrorCode.DVCCL_ERROR_SERVICE_CREATION_FAILED);
        }
    }

    void doUnbindService() {
        // The connection passed here must be the same object given to bindService, which is why
        // mConnection is a single shared field.
        mContext.unbindService(mConnection);
    }

    /**
     * The class returned here is placed in the explicit Intent that doBindService binds to.
     */
    protected abstract Class GetServiceClass();
}
