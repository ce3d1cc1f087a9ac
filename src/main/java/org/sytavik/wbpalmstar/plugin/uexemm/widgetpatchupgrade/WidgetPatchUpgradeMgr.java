/*
 * Unzips the patch file named in "updateInfo" preferences into files/widget, replacing existing
 * files, then deletes the zip and clears the saved url and filePath so the download can no longer
 * be resumed.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.widgetpatchupgrade;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
					// A file entry may come without its folder entry first, so parents are made
					// for each file.
					file.getParentFile().mkdirs();
					// Files.copy reads the ZipInputStream only to the end of the current entry.
					Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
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
