package com.script.runtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtil {
	/** Decodes the app's asset of that name, or gives null. */
	public static Bitmap decodeBitmap(Context context, String assetName) {
		try {
			InputStream is = context.getAssets().open(assetName);
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Decodes the file at that path, or gives null. */
	public static Bitmap decodeBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
