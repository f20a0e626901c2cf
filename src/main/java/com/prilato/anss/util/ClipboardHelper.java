/*
 * Copies text to the system clipboard as a plain-text clip labelled with the app name, and turns
 * any failure into a false result.
 */
package com.prilato.anss.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.prilato.anss.R;

public class ClipboardHelper {

    /**
     * Puts the text on the clipboard. Returns false when that fails.
     */
    public static boolean copyToClipboard(Context context, String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
            return true;
        } catch (Exception ex) {
            // The exception is only printed; callers learn of the failure through the false
            // return.
            ex.printStackTrace();
            return false;
        }
    }
}
