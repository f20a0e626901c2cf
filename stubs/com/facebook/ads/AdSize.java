// Stand-in for the Audience Network banner size, which no registry serves; BANNER_HEIGHT_50 is the
// one banner size.
package com.facebook.ads;

public class AdSize {

    /**
     * Holds no width or height, unlike the Audience Network AdSize, whose BANNER_HEIGHT_50 reports
     * a height of 50.
     */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
