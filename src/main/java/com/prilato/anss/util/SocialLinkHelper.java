/*
 * Opens a Facebook page or an Instagram profile. It uses the service's installed app when
 * isInstalled finds its package, and a web URL otherwise. The two open overloads differ only in
 * their arguments: three strings for Facebook, two for Instagram.
 */
package com.prilato.anss.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class SocialLinkHelper {

    /**
     * Opens a Facebook page: in the Facebook app when it is installed, else the url in a browser.
     */
    public static void open(Context context, String id, String url) {
        if (isInstalled(context, "com.facebook.katana")) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + id)));
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Opens an Instagram profile: in the Instagram app when it is installed, else its web page.
     */
    public static void open(Context context, String username) {
        Intent intent;
        if (isInstalled(context, "com.instagram.android")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/" + username));
            // Pinning the package makes the Instagram app, not a browser, handle the _u link.
            intent.setPackage("com.instagram.android");
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + username));
        }
        context.startActivity(intent);
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which gives the false case.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }
}
