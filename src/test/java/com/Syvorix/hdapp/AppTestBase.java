package com.Syvorix.hdapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the start command does (Phone), and drives it as a user does. */
public abstract class AppTestBase {
	protected Phone phone;
	protected MainActivity activity;

	protected MainActivity start(String tuner, boolean firstRun) {
		// This is written before Phone and launch, so MainActivity reads it on create. commit
		// makes it synchronous.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
				.edit().putBoolean("first_run", firstRun).commit();
		phone = new Phone(tuner);
		activity = phone.launch();
		return activity;
	}

	@After
	public void shutdown() {
		if (phone != null) {
			phone.shutdown();
		}
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected boolean shown(int id) {
		View v = view(id);
		return v != null && v.isShown();
	}

	protected void click(int id) {
		View v = view(id);
		// This asserts visibility first, because performClick would also fire on a hidden view.
		assertTrue("not shown: " + v, v.isShown());
		v.performClick();
		phone.run();
	}

	protected void pick(int listId, int position) {
		AdapterView<?> list = view(listId);
		assertTrue("not shown: " + list, list.isShown());
		// A fresh row view is built for the position, and the position also serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		phone.run();
	}

	/** A tap on the video, which shows or hides the bar. */
	protected void tap() {
		View video = view(R.id.videoGLSurfaceViewID);
		// Both events share the down time t. The up comes 50 ms later, short enough to count as a
		// tap.
		long t = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 200, 0));
		phone.run();
	}

	/** A finger swipe over the video from (x1,y1) to (x2,y2). */
	protected void swipe(float x1, float y1, float x2, float y2) {
		View video = view(R.id.videoGLSurfaceViewID);
		long t = SystemClock.uptimeMillis();
		video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 5; i++) {
			// These are five evenly spaced moves. For example, swipe(100, 300, 400, 300) passes x
			// = 160, 220, 280, 340, 400.
			video.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
		}
		video.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y2, 0));
		phone.run();
	}

	protected void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		phone.run();
	}

	/** Shows the bar if it is hidden, opens Settings and picks the item at that position. */
	protected void openSetting(int item) {
		if (!shown(R.id.button_setting)) {
			tap();
		}
		click(R.id.button_setting);
		pick(R.id.list_setting, item);
	}

	/** Settings > Scan, picks the country and start frequency by list position, scans, and goes back to the bar. */
	protected void scan(int country, int freq) throws Exception {
		openSetting(0);
		click(R.id.layout_country);
		pick(R.id.list_country, country);
		click(R.id.button_freq);
		pick(R.id.list_freq, freq);
		click(R.id.button_scan);
		assertTrue("scan did not finish", phone.waitFor(() -> text(R.id.text_scan_state).equals(activity.getString(R.string.scan_state_finish)), 20000));
		pressBack();
	}

	/** Ends the activity and starts the app again. */
	protected void restart() {
		// The same Phone is kept, so services, preferences and the database outlive the activity.
		phone.activity.pause().stop().destroy();
		activity = phone.launch();
	}

	protected int drawableOf(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}
}
