// Stand-in for a Google Play services internal type, which com.google.firebase.a.a_2 keeps as its
// delegate.
package com.google.android.gms.c;

public class bf {
}
