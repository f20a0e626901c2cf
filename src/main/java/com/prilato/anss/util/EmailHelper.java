/*
 * Opens the user's email apps with a prefilled message through a chooser. sendFeedbackEmail fills
 * in the recipient from resources, a subject and a body that includes the device name and API
 * level. It then passes them to sendEmail, which shows a toast if no app can handle the intent.
 */
package com.prilato.anss.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.prilato.anss.R;

public class EmailHelper {

	public static void sendFeedbackEmail(Context context) {
		sendEmail(context, new String[] { context.getString(R.string.email) },
				context.getString(R.string.app_name)
						+ " 1.1.2 (12) User Experience",
				"Thanks for this awesome app and wish you very best for all your future releases."
						+ "\n\nCheers !\n\nSent From:<<"
						+ DeviceUtils.getDeviceName()
						+ " running at API Level: "
						+ Build.VERSION.SDK_INT + ">>");
	}

	public static void sendEmail(Context context, String[] emails,
			String subject, String message) {
		// ACTION_SENDTO with an empty mailto URI limits the chooser to email apps. Recipients go
		// in EXTRA_EMAIL instead.
		Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", "", null));
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(Intent.createChooser(emailIntent,
					"Send Email to ANSS Group"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context,
					context.getString(R.string.message_no_email_client),
					Toast.LENGTH_SHORT).show();
		}
	}
}
