/*
 * One test drives the whole run: Phone builds the fake system and launches MainActivity, runFor
 * advances the looper and clock, printTexts walks the view tree depth-first, and the decor view is
 * drawn into a bitmap before shutdown.
 */
package com.Syvorix.hdapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app: mvn test -Dtest=Start [-Dpadtv.usb=1F4D:A681 | -Dpadtv.usb=none]
 * Robolectric hosts it; Phone does what the phone's system would. The texts the main screen shows
 * are printed and a screenshot is saved to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Defaults to the DVB-T tuner; the value "none" starts with no USB device plugged in.
		Phone phone = new Phone(System.getProperty("padtv.usb", Phone.DVBT_TUNER));
		MainActivity activity = phone.launch();
		// Long.getLong reads a system property and falls back to 2000 ms, which runFor spends in
		// 20 ms steps, 100 rounds.
		phone.runFor(Long.getLong("padtv.run.ms", 2000));

		View screen = activity.getWindow().getDecorView();
		System.out.println("PadTV main screen shows:");
		printTexts(screen);
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream does not create the
		// target folder, so it must exist.
		File file = new File("target", "start-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		phone.shutdown();
	}

	private static void printTexts(View view) {
		// A hidden view ends the walk for its whole subtree, since isShown is false when the view
		// or any ancestor is not visible.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
