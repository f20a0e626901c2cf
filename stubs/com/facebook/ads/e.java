// Stand-in for the Audience Network banner size, which no registry serves; a is the one banner size.
package com.facebook.ads;

public class e {

    public static final e a = new e();
}
