/*
 * Binds to MainService with auto-create and tracks whether the binding is live, so unbinding
 * happens only while bound and only once. The flag is set by the connection callback, not by
 * bindService, so an unbind requested before that callback arrives does nothing.
 */
package com.cynorio.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ServiceConnection implements android.content.ServiceConnection {
    private static final String TAG = ServiceConnection.class.getSimpleName();
    private Context mContext;
    private boolean mBound;

    public ServiceConnection(Context context) {
        this.mContext = context;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.d(TAG, "[onServiceConnected]");
        MainService.LocalBinder binder = (MainService.LocalBinder) service;
        // The cast above fails for any binder other than MainService.LocalBinder; the service
        // returned here is not kept.
        binder.getService();
        setBound(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Called when the service's process goes away, not on a normal unbind.
        Log.d(TAG, "[onServiceDisconnected]");
        setBound(false);
    }

    public void unbindService() {
        if (isBound()) {
            Log.d(TAG, "[unbindService]");
            mContext.unbindService(this);

            setBound(false);
        }
    }

    public boolean isBound() {
        return mBound;
    }

    public void setBound(boolean bound) {
        this.mBound = bound;
    }

    public void bindService() {
        Intent intent = new Intent(mContext, MainService.class);
        mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }
}
