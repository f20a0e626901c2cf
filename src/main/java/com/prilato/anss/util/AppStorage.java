/*
 * Builds the app's folders on external storage, both named after the app's label: a Data folder
 * inside an app folder, and a folder inside the shared Pictures directory. The constructor creates
 * any missing folders and shows a toast if storage fails. getDataFile then maps a URL to a file in
 * the Data folder.
 */
package com.prilato.anss.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

public class AppStorage {
	private File dataDir;
	private File appDir;
	private File picturesDir;
	Context context;

	public AppStorage(Context c) {
		try {
			this.context = c;
			String appName = c.getApplicationInfo()
					.loadLabel(c.getPackageManager()).toString();
			appDir = new File(Environment.getExternalStorageDirectory(), appName);
			// This local shadows the field and points at the shared Pictures parent. It is created
			// first so the app's own subfolder can sit beneath it.
			File picturesDir = new File(Environment.getExternalStorageDirectory(),
					"Pictures");
			if (picturesDir.exists() == false)
				picturesDir.mkdirs();
			this.picturesDir = new File(picturesDir, appName);
			this.dataDir = new File(appDir, "Data");

		} catch (Exception e) {
			Toast.makeText(c.getApplicationContext(),
					"Storage Unavailable !", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

		// If the first block failed before dataDir was set, the null field throws here too. That
		// exception is caught, so the toast can appear twice.
		try {

			if (dataDir.exists() == false)
				dataDir.mkdirs();
			if (picturesDir.exists() == false)
				picturesDir.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(c.getApplicationContext(),
					"Storage Unavailable !", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The file name is the decimal String.hashCode of the URL and may start with "-". The same URL
	 * always gives the same path. The file itself is not created.
	 */
	public File getDataFile(String url) {
		String name = String.valueOf(url.hashCode());
		File saveTo = new File(dataDir, name);

		return saveTo;
	}
}
