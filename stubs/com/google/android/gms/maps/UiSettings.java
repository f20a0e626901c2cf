// Stand-in for Google Maps' UiSettings: a() to d() switch four map controls.
package com.google.android.gms.maps;

public class UiSettings {

    public final boolean[] enabled = new boolean[4];

    public void a(boolean on) {
        enabled[0] = on;
    }

    public void b(boolean on) {
        enabled[1] = on;
    }

    public void c(boolean on) {
        enabled[2] = on;
    }

    public void d(boolean on) {
        enabled[3] = on;
    }
}
