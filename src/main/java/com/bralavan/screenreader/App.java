/*
 * Application subclass whose only added work is loading the shared Core singleton with this
 * application, right after the base onCreate has run.
 */
package com.bralavan.screenreader;

import android.app.Application;
import android.content.Context;

import com.bralavan.screenreader.core.Core;

public final class App extends Application {
    public static final int ZERO = 0;

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Core.INSTANCE.load(this);
    }
}
