/*
 * A lifecycle observer that acts only when its owner starts, calling ServerManager.isSocketReady
 * and relying on what that call does rather than on anything it returns.
 */
package com.solrinex.app.helper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.server.net.ServerManager;

/**
 * When the app comes back to the foreground, the socket is reopened if it dropped meanwhile.
 */
public class AppLifecycleObserver implements DefaultLifecycleObserver {

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        ServerManager.isSocketReady();
    }
}
