package com.ctrip.lock.example;

import android.app.Application;

import com.ctrip.liblock.core.manager.LockControllerManager;

/**
 * The integrating app's Application: it attaches the lock SDK, which reads CTRIP_LOCK_APP_ID from
 * the manifest.
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LockControllerManager.attach(this);
    }
}
