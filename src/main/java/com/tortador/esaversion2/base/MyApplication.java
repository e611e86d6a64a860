package com.tortador.esaversion2.base;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for the classes that have none of their own.
 */
public class MyApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Not destroy(): Context has an instance method of that name, which a static one can't hide.
     */
    public static void destroyApp() {
        appContext = null;
    }
}
