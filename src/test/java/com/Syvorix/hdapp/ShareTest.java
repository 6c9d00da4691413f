/*
 * Tests the share button. It hides the control bar, writes a NetTV.png screenshot and starts
 * SharePage, whose text lines must carry the title, text, site URL and image path from the app's
 * strings. With external storage unmounted, the screenshot goes to the app's files directory, and
 * that path travels in the intent's imagePath extra.
 */
package com.Syvorix.hdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.SharePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The share button: screenshot to NetTV.png, then the share page with what initShare set. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestBase {

	@Test
	public void shareSavesAScreenshotAndShowsTheSharePage() {
		start(Phone.DVBT_TUNER, false);
		// The tap brings up the control bar so that the share button can be clicked.
		tap();
		click(R.id.button_share);
		assertFalse(shown(R.id.control_bar));
		File png = new File(Environment.getExternalStorageDirectory(), "NetTV.png");
		assertTrue(png.length() > 0);

		// Robolectric records started activities instead of launching them, so the share page is
		// built by hand from the captured intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SharePage.class.getName(), intent.getComponent().getClassName());
		SharePage page = Robolectric.buildActivity(SharePage.class, intent).setup().get();
		// The first child of the content frame is the page's root layout; its child 0 is the title
		// and the rest are scanned for text.
		ViewGroup content = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		// MyAuthPageAdapter hid the page's title
		assertEquals(View.GONE, content.getChildAt(0).getVisibility());
		StringBuilder shown = new StringBuilder();
		for (int i = 1; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof TextView) {
				shown.append(((TextView) content.getChildAt(i)).getText()).append('\n');
			}
		}
		// The whole collected text is the failure message, and each line must end in a newline, so
		// a value that only begins the same way does not pass.
		assertTrue(shown.toString(), shown.toString().contains("title: " + activity.getString(R.string.share_title) + "\n"));
		assertTrue(shown.toString().contains("text: " + activity.getString(R.string.share_text) + "\n"));
		assertTrue(shown.toString().contains("siteUrl: " + activity.getString(R.string.share_site_url) + "\n"));
		assertTrue(shown.toString().contains("imagePath: " + png.getPath() + "\n"));
	}

	@Test
	public void withoutMountedStorageTheAppStartsAndSharesFromItsOwnFiles() {
		start(Phone.DVBT_TUNER, false);
		// The storage state is set before restart, so the new activity starts with no external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		restart();
		assertTrue(shown(R.id.layout_no_signal));
		tap();
		click(R.id.button_share);
		File png = new File(activity.getFilesDir(), "NetTV.png");
		assertTrue(png.length() > 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(png.getPath(), intent.getStringExtra("imagePath"));
	}
}
