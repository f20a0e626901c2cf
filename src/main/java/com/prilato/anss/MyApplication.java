package com.prilato.anss;

import android.app.Application;

import com.facebook.a.g;
import com.facebook.k;

/**
 * Runs once per process, before any activity is created.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        k.a(getApplicationContext());
        g.a(this);
        com.facebook.b.a_2.a(this, new com.facebook.b.a_2.a_3() {

            @Override
            public void a(com.facebook.b.a_2 data) {}
        });


    }
}
