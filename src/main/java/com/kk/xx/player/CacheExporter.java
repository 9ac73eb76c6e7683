/*
 * Joins the selected video segment files into one ".ts" file in a folder on external storage.
 * export drives the run: it finds a video extension among the selection, gathers every file ending
 * in it (looking one level into chosen folders), sorts them, checks free space, picks an unused
 * output name and concatenates the bytes in order. Feedback goes through the given Handler, which
 * posts toasts and progress-dialog messages, while the copying itself runs on the caller's thread.
 * Each failure shows a toast and returns null.
 */
package com.kk.xx.player;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.kk.browser.FolderHintCache;
import com.kk.scan.ExtensionChecker;
import com.kk.xx.newplayer.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CacheExporter {

	private static void sortFiles(ArrayList<File> fileList) {
		Utils.sortByName(fileList);
	}

	/**
	 * Matches on the end of the absolute path, so the suffix ".ts" accepts "a.ts" but not "a.tsx".
	 * When dir is not a readable directory, listFiles returns null and the result is an empty
	 * list.
	 */
	private static ArrayList<File> listFilesWithSuffix(File dir, final String endsWithKey) {
		ArrayList<File> filteredFiles = new ArrayList<File>();
		File[] files = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				String absPath = pathname.getAbsolutePath();
				if (absPath.endsWith(endsWithKey)) {
					return true;
				}

				return false;
			}
		});

		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; ++i) {
				filteredFiles.add(files[i]);
			}
		}

		return filteredFiles;
	}

	/**
	 * Sums the byte lengths of all files and compares the total with the usable space on external
	 * storage, less a 200 MB reserve. The test is strict: with 1,073,741,824 bytes usable the
	 * limit is 864,026,624, so 900 MB (943,718,400 bytes) of parts fails.
	 */
	private static boolean hasEnoughSpace(ArrayList<File> fileList) {
		long fileSize = 0;
		for (int i = 0; i < fileList.size(); ++i) {
			long length = fileList.get(i).length();

			fileSize += length;
		}
		File sdcard = Environment.getExternalStorageDirectory();
		long usable = sdcard.getUsableSpace();
		long freeSpace = usable;

		freeSpace -= 209715200L; // keep 200 MB free
		if (fileSize < freeSpace) {
			return true;
		}

		return false;
	}

	/**
	 * Appends each source file's bytes to output in list order, with no header or separator, so
	 * the result is a plain byte concatenation. Returns false on any exception while reading or
	 * writing, or if the final flush or close fails.
	 */
	private static boolean copyFiles(Context context, ArrayList<File> srcList, File output, final ProgressDialog dialog, Handler handler) {
		// One buffer of 10,240,000 bytes is reused for every source.
		byte[] buffer = new byte[1000 * 10 * 1024];
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(output));
			for (int i = 0; i < srcList.size(); ++i) {
				final String message = MessageFormat.format(context.getString(R.string.action_cache_connect_count), String.valueOf(i + 1),
						String.valueOf(srcList.size()));
				// The message is posted through the handler so the dialog is touched on the
				// handler's thread rather than on the copying thread.
				handler.post(new Runnable() {

					@Override
					public void run() {
						dialog.setMessage(message);
					}
				});
				bis = new BufferedInputStream(new FileInputStream(srcList.get(i)));
				int read = -1;
				while ((read = bis.read(buffer)) > 0) {
					bos.write(buffer, 0, read);
				}
				// Closing here releases each source before the next one opens; the finally block
				// closes only the last stream again.
				bis.close();
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
			if (bos != null) {
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					return false;
				}
			}
		}

		return true;
	}

	private static void showToast(Handler handler, final String message) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(KKApplication.getInstance().getApplicationContext(),
						message,
						Toast.LENGTH_LONG).show();
			}
		});

	}

	/**
	 * Scans direct children only and skips subfolders. Returns the first child whose suffix is a
	 * video extension, without the dot, e.g. "part01.mp4" gives "mp4"; which child comes first
	 * follows listFiles order.
	 */
	private static String findExtension(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return null;
		}
		for (int i = 0; i < files.length; ++i) {
			if (files[i].isDirectory()) {
				continue;
			}
			String name = files[i].getName();
			int lastDotIndex = name.lastIndexOf('.');
			if (lastDotIndex != -1) {
				String ext = name.substring(lastDotIndex);
				if (ExtensionChecker.isVideoExtension(ext)) {
					// replaceFirst takes a regex, so "." removes the first character, which here
					// is always the dot kept by substring.
					ext = ext.replaceFirst(".", "");

					if (ext == null || ext.equals("")) {
						continue;
					}
					return ext;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first video extension found while walking the list in order: a folder
	 * contributes through findExtension, a plain file through its own name.
	 */
	private static String findExtensionIn(ArrayList<File> files) {
		for (int i = 0; i < files.size(); ++i) {
			File file = files.get(i);
			if (file.isDirectory()) {
				String ext = findExtension(file);
				if (ext != null) {
					return ext;
				}
			} else {
				String name = file.getName();
				int index = name.lastIndexOf('.');
				if (index != -1) {
					String ext = name.substring(index);
					if (ExtensionChecker.isVideoExtension(ext)) {
						ext = ext.replaceFirst(".", "");
						if (ext == null || ext.equals("")) {
							continue;
						}
						return ext;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the absolute path of the merged file, or null after a toast on failure.
	 */
	public static String export(Context context,
			Handler handler,
			ProgressDialog dialog,
			ArrayList<File> selectedFiles,
			String inputName,
			String outputName) {

		File sdcard = Environment.getExternalStorageDirectory();
		File cache = new File(sdcard, context.getString(R.string.cache_connect_out));
		if (!cache.exists()) {
			// mkdir creates only the last level, so it fails when the parent is missing as well as
			// when permission is refused.
			boolean mk = cache.mkdir();
			if (!mk) {
				showToast(handler, context.getString(R.string.cache_connect_error_select_not_permission));
				return null;
			}
		}

		if (selectedFiles == null || selectedFiles.size() == 0) {
			showToast(handler, context.getString(R.string.cache_connect_error_select_not_enough_file));
			return null;
		}

		// Step 1, Search file ext, by path or name
		String currentExt = findExtensionIn(selectedFiles);

		if (currentExt == null) {
			showToast(handler, context.getString(R.string.cache_connect_error_select_not_enough_file));
			return null;
		}

		// The detected extension is used when no suffix is given, and either way a dot is
		// prefixed, so "ts" becomes ".ts".
		if (inputName == null || inputName.equals("")) {
			inputName = currentExt;
		}
		if (!inputName.startsWith(".")) {
			inputName = "." + inputName;
		}

		// Step 2, filter and prepare to merge (at least 2 files needed)

		ArrayList<File> filesToCopy = new ArrayList<File>();

		for (int i = 0; i < selectedFiles.size(); ++i) {
			File file = selectedFiles.get(i);

			if (file.isDirectory()) {
				// Folders contribute only their direct children, through listFilesWithSuffix.
				filesToCopy.addAll(listFilesWithSuffix(file, inputName));
			} else {
				if (file.getAbsolutePath().endsWith(inputName)) {
					filesToCopy.add(file);
				}
			}
		}

		// Merging needs at least two matching files; a single one is rejected.
		if (filesToCopy.size() < 2) {
			showToast(handler, context.getString(R.string.cache_connect_error_select_not_enough_file));
			return null;
		}

		// Step 3, sort files
		sortFiles(filesToCopy);

		// Step 4, check sdcard space if enough, or error

		if (!hasEnoughSpace(filesToCopy)) {

			showToast(handler, context.getString(R.string.cache_connect_error_select_not_enough_space));
			return null;
		}

		// Step 5, start merge and copy.

		if (outputName == null) {
			// The default name comes from a date pattern kept in resources.
			SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.date_formate), Locale.CHINA);
			outputName = format.format(new Date());
		}

		File output = null;
		// Appends "1" until the name is free: "abc" tries "abc.ts", then "abc1.ts", then
		// "abc11.ts".
		while ((output = new File(cache, outputName + ".ts")).exists()) {
			outputName += "1";
		}

		try {
			boolean result = output.createNewFile();
			if (!result) {
				showToast(handler, context.getString(R.string.cache_connect_error_select_not_permission));
				return null;
			}
		} catch (IOException e) {
			showToast(handler, context.getString(R.string.cache_connect_error_select_not_permission));
			return null;
		}

		boolean success = copyFiles(context, filesToCopy, output, dialog, handler);
		// Step 6, finish all, show toast

		if (!success) {
			showToast(handler, context.getString(R.string.cache_connect_error_other));
			return null;
		} else {
			showToast(handler, context.getString(R.string.cache_connect_success));
			// The hint cache entry for the output folder is dropped once the new file exists.
			FolderHintCache.getInstance().evict(cache.getAbsolutePath());
		}
		return output.getAbsolutePath();
	}

}
