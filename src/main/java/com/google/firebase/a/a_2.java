/*
 * Stores one delegate in a final field after passing it to a check; the three nested classes are
 * empty.
 */
package com.google.firebase.a;

import com.google.android.gms.c.bf;

public final class a_2 {
    private final bf a;

    public a_2(bf delegate) {
        com.google.android.gms.common.internal.c.a(delegate);
        this.a = delegate;
    }

    public static class c {
    }

    public static class b_2 {
    }

    public static class a_3 {
    }
}
