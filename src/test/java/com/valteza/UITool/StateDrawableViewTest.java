/*
 * Checks that StateDrawableView builds state-list drawables whose three arguments show, in order,
 * when pressed, when focused and otherwise. The arguments may be color ints, bitmaps, drawables or
 * strings. The test writes pictures of distinct widths under the files directory and external
 * storage, so each width identifies which file a "%" or "$" path loaded.
 */
package com.valteza.UITool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateDrawableViewTest {
	private static final int[] PRESSED = { android.R.attr.state_pressed, android.R.attr.state_enabled };
	private static final int[] FOCUSED = { android.R.attr.state_focused };
	/**
	 * Carries neither pressed nor focused, so it selects the third argument.
	 */
	private static final int[] PLAIN = { android.R.attr.state_enabled };

	private final Application context = RuntimeEnvironment.getApplication();
	private final StateDrawableView view = new StateDrawableView(context);

	/**
	 * setState picks the first matching item, and getCurrent returns it.
	 */
	private static Drawable shown(StateListDrawable drawable, int[] state) {
		drawable.setState(state);
		return drawable.getCurrent();
	}

	private static int width(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap().getWidth();
	}

	/** Writes a square picture of that width as directory/pic<width>.png. */
	private static void picture(File directory, int width) throws IOException {
		// Makes the directory so the stream can be opened even where the directory does not yet
		// exist.
		directory.mkdirs();
		File file = new File(directory, "pic" + width + ".png");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void colorStateDrawableShowsEachColorInItsState() {
		StateListDrawable drawable = StateDrawableView.createColorStateDrawable(Color.RED, Color.GREEN, Color.BLUE);
		assertEquals(Color.RED, ((ColorDrawable) shown(drawable, PRESSED)).getColor());
		assertEquals(Color.GREEN, ((ColorDrawable) shown(drawable, FOCUSED)).getColor());
		assertEquals(Color.BLUE, ((ColorDrawable) shown(drawable, PLAIN)).getColor());
	}

	@Test
	public void stateDrawableTakesColorsBitmapsGradientsAndPicturePaths() throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
		GradientDrawable gradient = new GradientDrawable();
		StateListDrawable drawable = view.createStateDrawable(Color.RED, bitmap, gradient);
		assertEquals(Color.RED, ((ColorDrawable) shown(drawable, PRESSED)).getColor());
		assertSame(bitmap, ((BitmapDrawable) shown(drawable, FOCUSED)).getBitmap());
		assertSame(gradient, shown(drawable, PLAIN));

		picture(context.getFilesDir(), 3);
		// "#00ff00" parses as green, and "@pic.png" names an app asset whose width check gives 2
		// pixels.
		drawable = view.createStateDrawable("#00ff00", "@pic.png", "%pic3.png");
		assertEquals(Color.GREEN, ((ColorDrawable) shown(drawable, PRESSED)).getColor());
		assertEquals(2, width(shown(drawable, FOCUSED)));
		assertEquals(3, width(shown(drawable, PLAIN)));

		picture(Environment.getExternalStorageDirectory(), 4);
		assertEquals(4, width(shown(view.createStateDrawable("$pic4.png", 0, 0), PRESSED)));

		// A string with no prefix that is not a color, and a Long, each give null instead of a
		// drawable.
		assertNull(view.createStateDrawable("plain", 0, 0));
		assertNull(view.createStateDrawable(0, 0, 7L));
	}
}
