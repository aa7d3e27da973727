/*
 * Groups static file helpers: storage paths, existence checks, stream and file copies, MIME lookup
 * and UTF-8 text writing. The copies share copy, and each writing method catches IOException,
 * prints it and reports failure as null or false.
 */
package com.dalviria.zaltavan.rautils.utils;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileManager {

	/** The external storage root, ending with a separator. */
	public static String SDCardRoot() {
		return Environment.getExternalStorageDirectory().getPath() + File.separator;
	}

	public static String internalStorageFileDir(Context context) {
		return context.getFilesDir().getPath();
	}

	public static boolean isFileExist(String fileName, String dir) {
		return new File(dir + File.separator + fileName).exists();
	}

	/** Writes the stream to dir/fileName, making dir; null when the write fails. */
	public static File write2SDFromInput(String fileName, String dir, InputStream input) {
		File file = new File(dir + File.separator + fileName);
		// The result of mkdirs is not checked; if the folder cannot be made, opening the file
		// throws and the method returns null.
		file.getParentFile().mkdirs();
		// Only the output is closed here; the input stream stays open and belongs to the caller.
		try (OutputStream output = new FileOutputStream(file)) {
			copy(input, output);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean copyFile(String srcPath, String dstPath) {
		// A same-path copy returns at once, since opening the output would empty the source before
		// it was read.
		if (new File(srcPath).getAbsolutePath().equals(new File(dstPath).getAbsolutePath()))
			return true;
		try (InputStream input = new FileInputStream(srcPath);
			 OutputStream output = new FileOutputStream(dstPath)) {
			copy(input, output);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String getMimeType(String path) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(new File(path).getName());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		return type == null ? "*/*" : type;
	}

	public static boolean writeJson(String json, String path) {
		new File(path).getParentFile().mkdirs();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
			writer.write(json);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// Writes only the n bytes read, so a short last read adds no stale buffer bytes.
		while ((n = input.read(buffer)) != -1)
			output.write(buffer, 0, n);
	}
}
