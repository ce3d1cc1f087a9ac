package org.sytavik.wbpalmstar.plugin.uexemm.widgetpatchupgrade;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

/** Installs a downloaded widget patch when the engine can't: unzips it over files/widget. */
public class WidgetPatchUpgradeMgr {
	private File mWidgetDir;

	public WidgetPatchUpgradeMgr(Context context) {
		mWidgetDir = new File(context.getFilesDir(), "widget");
	}

	public void installWidgetPatch(Context context) {
		String patchPath = SharedPrefUtils.getString(context, "updateInfo", "filePath");
		try {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(patchPath));
			try {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					File file = new File(mWidgetDir, entry.getName());
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[4096];
						int len;
						while ((len = zip.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					} finally {
						out.close();
					}
				}
			} finally {
				zip.close();
			}
			new File(patchPath).delete();
			SharedPrefUtils.putStringArray(context, "updateInfo", new String[] { "url", "filePath" },
					new String[] { null, null });
			LogUtils.logDebugO(true, "installWidgetPatch: " + patchPath + " -> " + mWidgetDir);
		} catch (IOException e) {
			LogUtils.oe("installWidgetPatch", e);
		}
	}
}
