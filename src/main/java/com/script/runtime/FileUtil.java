package com.script.runtime;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class FileUtil {
	/**
	 * "@name" gives the asset name, "%name" a file under the app's files directory and "$name" a
	 * file under external storage; any other path comes back unchanged.
	 */
	public static String resolvePath(Context context, String path) {
		if (path.startsWith("@"))
			return path.substring(1);
		if (path.startsWith("%"))
			return new File(context.getFilesDir(), path.substring(1)).getPath();
		if (path.startsWith("$"))
			return new File(Environment.getExternalStorageDirectory(), path.substring(1)).getPath();
		return path;
	}
}
