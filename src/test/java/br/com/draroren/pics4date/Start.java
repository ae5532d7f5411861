/*
 * Runs the app as a test: it launches to RegistrationActivity and show() saves a picture of that
 * window. show() draws the laid-out decor view into an ARGB_8888 bitmap and writes it as a PNG.
 * GraphicsMode NATIVE makes Robolectric draw real pixels rather than the empty bitmaps of its
 * default mode.
 */
package br.com.draroren.pics4date;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import br.com.draroren.pics4date.activity.RegistrationActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the app at its launcher under Robolectric, against the
 * replacement server, and saves a PNG of each screen it reaches under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		show(launch(RegistrationActivity.class));
	}

	/** Prints the activity shown and saves its window as target/&lt;Activity&gt;.png. */
	static void show(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Uses the decor view's size after layout. A width or height of zero would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		String name = activity.getClass().getSimpleName();
		// The path is relative to the working directory, so the target folder must already exist.
		FileOutputStream out = new FileOutputStream("target/" + name + ".png");
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Shown: " + name + " (target/" + name + ".png)");
	}
}
