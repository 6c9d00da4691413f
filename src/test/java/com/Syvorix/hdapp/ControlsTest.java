/*
 * Drives the app through Phone and AppTestBase on the DVB-T tuner, mostly after scanning a UK
 * frequency picked by list position, then checks what the bar's controls and device broadcasts
 * change: screen mode and video size, a remembered picture toggle, audio tracks, recording and the
 * media list, battery and signal icons, back-key order, and tuner unplug, replug and permission.
 */
package com.Syvorix.hdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

/** The controls of the bar and the device events. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest extends AppTestBase {
	/** UK list positions of 490000 and 842000. */
	private static final int FREQ_490000 = 2, FREQ_842000 = 46;

	/**
	 * Gives the resource id the ImageView's drawable was created from, so the button picture can
	 * be compared with R.drawable ids.
	 */
	private int imageOf(int id) {
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The asserts below tie these widths to modes: 800 for 16:9 and full, 768 for 16:10, 640 for
	 * 4:3.
	 */
	private int videoWidth() {
		return view(R.id.videoGLSurfaceViewID).getLayoutParams().width;
	}

	@Test
	public void screenModeCyclesAndFollowsThePictureSize() throws Exception {
		start(Phone.DVBT_TUNER, false);
		scan(0, FREQ_842000);
		// Film4 is 16:9 and has no stored mode
		assertTrue(phone.waitFor(() -> imageOf(R.id.button_screenmode) == R.drawable.btn_screen_16_9, 3000));
		assertEquals(800, videoWidth());
		// 800 by 450 keeps 16:9, since 800 * 9 / 16 = 450.
		assertEquals(450, view(R.id.videoGLSurfaceViewID).getLayoutParams().height);
		// Each click steps the cycle from 16:9 to 16:10, then full, then 4:3, and every step is
		// checked.
		click(R.id.button_screenmode);
		assertEquals(R.drawable.btn_screen_16_10, imageOf(R.id.button_screenmode));
		assertEquals(768, videoWidth());
		click(R.id.button_screenmode);
		assertEquals(R.drawable.btn_screen_full, imageOf(R.id.button_screenmode));
		assertEquals(800, videoWidth());
		click(R.id.button_screenmode);
		assertEquals(R.drawable.btn_screen_4_3, imageOf(R.id.button_screenmode));
		assertEquals(640, videoWidth());

		// More4/+1 is 5:4: full screen; back on Film4 its stored 4:3 wins over the picture's 16:9
		swipe(100, 300, 400, 300);
		// The swipe changed channel, and the mode image is polled again because it follows the new
		// channel only after the switch.
		assertTrue(phone.waitFor(() -> imageOf(R.id.button_screenmode) == R.drawable.btn_screen_full, 3000));
		swipe(400, 300, 100, 300);
		// Waiting on the width and then checking the image shows that both follow the mode stored
		// for Film4.
		assertTrue(phone.waitFor(() -> videoWidth() == 640, 3000));
		assertEquals(R.drawable.btn_screen_4_3, imageOf(R.id.button_screenmode));
	}

	@Test
	public void pictureSizeToggleIsRemembered() throws Exception {
		start(Phone.DVBT_TUNER, false);
		tap();
		// No scan runs in this test, and a tap on the video brings up the bar first.
		assertEquals(R.drawable.btn_adjust_picture, drawableOf(view(R.id.button_adjust_picture)));
		click(R.id.button_adjust_picture);
		assertEquals(R.drawable.btn_adjust_picture_small, drawableOf(view(R.id.button_adjust_picture)));
		// restart ends only the activity and launches a new one in the same Phone, so the small
		// drawable afterwards must come from saved state.
		restart();
		assertEquals(R.drawable.btn_adjust_picture_small, drawableOf(view(R.id.button_adjust_picture)));
	}

	@Test
	public void audioButtonsOfferTheChannelsLanguagesAndSwitchTrack() throws Exception {
		start(Phone.DVBT_TUNER, false);
		// Position 2 picks 490000, where the first channel is ITV with at least four audio tracks.
		scan(0, FREQ_490000);
		assertEquals("ITV", text(R.id.text_channelname));
		click(R.id.button_audio);
		assertTrue(shown(R.id.layout_audio));
		assertEquals("eng", text(R.id.button_audio_track0));
		assertEquals("ita", text(R.id.button_audio_track3));
		click(R.id.button_audio_track2);
		assertFalse(shown(R.id.layout_audio));
		// Picking the third track sets the channel's Audio_pid to 304 while the channel name stays
		// ITV.
		assertEquals(304, activity.mDVBClient.get_channel_info(0).getInt("Audio_pid"));
		assertEquals("ITV", text(R.id.text_channelname));
	}

	@Test
	public void recordWritesTheStreamAndMediaListsPlaysAndDeletesIt() throws Exception {
		start(Phone.DVBT_TUNER, false);
		scan(0, FREQ_842000);
		swipe(100, 300, 400, 300);
		tap();
		click(R.id.button_record);
		assertTrue(shown(R.id.layout_record));
		assertEquals(R.drawable.btn_record_active, drawableOf(view(R.id.button_record)));
		// 2100 ms of runFor gives the record timer about two seconds, and the pattern accepts 2 to
		// 4 seconds of slack between the test's sleeps and the app's threads.
		phone.runFor(2100);
		assertTrue(text(R.id.text_record), text(R.id.text_record).matches("00:0[2-4]"));
		click(R.id.button_record);
		assertFalse(shown(R.id.layout_record));

		File[] files = new File(Environment.getExternalStorageDirectory(), "PADTV_HD_media").listFiles();
		assertEquals(1, files.length);
		File file = files[0];
		// The name is the channel name with its slash turned into an underscore, More4/+1 becoming
		// More4_+1, then the date and a six-digit time, ending .ts.
		assertTrue(file.getName(), file.getName().matches("More4_\\+1-\\d{4}-\\d\\d-\\d\\d-\\d{6}\\.ts"));
		// The file must hold whole 188-byte transport stream packets, the first starting with the
		// sync byte 0x47.
		assertTrue(file.length() > 0 && file.length() % 188 == 0);
		try (FileInputStream in = new FileInputStream(file)) {
			assertEquals(0x47, in.read());
		}

		click(R.id.button_media);
		ListView list = view(R.id.list_media);
		assertEquals(1, list.getAdapter().getCount());
		HashMap<?, ?> row = (HashMap<?, ?>) list.getAdapter().getItem(0);
		// Rows drop the .ts extension, and the duration field holds the file size in MB.
		assertEquals(file.getName().replace(".ts", ""), row.get("media_name"));
		assertTrue(row.get("media_duration").toString().endsWith("MB"));
		assertTrue(text(R.id.text_storage).matches("\\d+GB/\\d+GB"));
		pick(R.id.list_media, 0);
		// Playing hands the file to another activity through an ACTION_VIEW intent with the file
		// URI and the MPEG-TS MIME type, and the media panel closes.
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(file), play.getData());
		assertEquals("video/mp2ts", play.getType());
		assertFalse(shown(R.id.layout_media));

		// The panel closed on play, so the bar is shown again and the media button clicked before
		// the delete.
		tap();
		click(R.id.button_media);
		// Cancel must leave the file in place; OK then deletes it and empties the same list
		// fetched earlier.
		deleteFirstRow().findViewById(R.id.button_cancel).performClick();
		assertTrue(file.exists());
		deleteFirstRow().findViewById(R.id.button_ok).performClick();
		phone.run();
		assertFalse(file.exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void mediaListIsEmptyWhenItsFolderIsAFile() throws Exception {
		start(Phone.DVBT_TUNER, false);
		// A plain file stands where the media folder goes, so listing it yields no files, and the
		// panel must still open with zero rows.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "PADTV_HD_media").createNewFile());
		tap();
		click(R.id.button_media);
		assertTrue(shown(R.id.layout_media));
		assertEquals(0, ((ListView) view(R.id.list_media)).getAdapter().getCount());
	}

	/** Taps the delete icon of the first media row; returns the confirmation dialog's window. */
	private View deleteFirstRow() {
		ListView list = view(R.id.list_media);
		// getChildAt(0) is the first visible row, so the list must already be laid out with that
		// row on screen.
		list.getChildAt(0).findViewById(R.id.layout_media_delete).performClick();
		phone.run();
		// getLatestDialog returns the most recently shown dialog, here the delete confirmation.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	@Test
	public void batteryAndSignalIconsFollowTheirLevels() throws Exception {
		start(Phone.DVBT_TUNER, false);
		scan(0, FREQ_842000);
		// 30 out of a scale of 100 is 30 percent, which the assert expects to show the energy_25
		// icon.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 100));
		phone.run();
		assertEquals(R.drawable.energy_25, drawableOf(view(R.id.image_energy)));
		assertEquals(R.drawable.signal_02, drawableOf(view(R.id.image_signal)));
		swipe(400, 300, 100, 300);
		// After the swipe to another channel, the tap shows the bar again, and its signal icon now
		// reads level 05.
		tap();
		assertEquals(R.drawable.signal_05, drawableOf(view(R.id.image_signal)));
	}

	@Test
	public void backClosesPanelsHidesTheBarThenAsksToExit() throws Exception {
		start(Phone.DVBT_TUNER, false);
		scan(0, FREQ_842000);
		click(R.id.button_channellist);
		assertTrue(shown(R.id.layout_channel));
		// Back closes the innermost layer first: the channel panel, then the bar, then an exit
		// dialog.
		pressBack();
		assertFalse(shown(R.id.layout_channel));
		assertTrue(shown(R.id.control_bar));
		pressBack();
		assertFalse(shown(R.id.control_bar));
		pressBack();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button leaves the activity running, and a second back opens a new dialog
		// whose positive button finishes it.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		phone.run();
		assertFalse(activity.isFinishing());
		pressBack();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unpluggingStopsAndPluggingInReopensTheTuner() throws Exception {
		start(Phone.DVBT_TUNER, false);
		scan(0, FREQ_842000);
		// The removal and the detach broadcast empty the channel list and show the no-device
		// layout.
		phone.unplugTuner();
		assertTrue(shown(R.id.layout_no_device));
		assertEquals(0, activity.mDVBClient.getChannelSize());
		phone.plugTuner(true);
		assertFalse(shown(R.id.layout_no_device));
		assertTrue(shown(R.id.control_bar));
		// Replugging with permission brings back the three channels scanned at 842000 without a
		// new scan.
		assertEquals(3, activity.mDVBClient.getChannelSize());
	}

	@Test
	public void withoutPermissionTheAppAsksAndConnectsWhenGranted() {
		phone = new Phone(Phone.DVBT_TUNER);
		// This replaces the grant made in Phone's constructor, so the app starts with the device
		// present but not permitted.
		shadowOf(phone.usbManager).addOrUpdateUsbDevice(phone.tuner, false);
		activity = phone.launch();
		assertFalse(shown(R.id.layout_guide));
		assertEquals(0, activity.mDVBClient.getChannelSize());
		shadowOf(phone.usbManager).addOrUpdateUsbDevice(phone.tuner, true);
		// The shadow grant is set before the broadcast so that it already holds when the app
		// handles the permission result.
		activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		phone.run();
		assertTrue(shown(R.id.layout_guide));
	}
}
