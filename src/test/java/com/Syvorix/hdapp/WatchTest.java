/*
 * Robolectric tests drive the TV app through a simulated phone with a DVB-T tuner, covering the
 * first-run guide, channel scanning, the playback bar, swipe channel switching and volume, the
 * channel list with favourites, and the seven-day EPG. Each test starts the app, most scan from a
 * UK start frequency, then tap views by id and compare shown text, drawables and the DVBClient
 * channel state. A scan from 474000 yields eight channels and one from 842000 yields three.
 * Asynchronous results are awaited with phone.waitFor and a time limit. epgNames joins the EPG
 * list's event titles so a test can check which events the chosen day shows.
 */
package com.Syvorix.hdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.ListView;

import com.Syvorix.tvservice.DVBClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/** Watching TV: first run, scan, play, switch, channel list and favourites, EPG. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest extends AppTestBase {
	/** UK list positions: 474000 is the first, 842000 the 47th. */
	private static final int UK = 0, USA = 3, FREQ_474000 = 0, FREQ_842000 = 46;

	@Test
	public void firstRunShowsTheGuideWhoseButtonOpensTheScanPage() {
		// Only this test passes true and only it expects the first-run guide; the others pass
		// false and land on the player.
		start(Phone.DVBT_TUNER, true);
		assertTrue(shown(R.id.layout_guide));
		click(R.id.button_guide);
		assertFalse(shown(R.id.layout_guide));
		// The guide's button leads to the scan page, preset to the United Kingdom and its first
		// frequency.
		assertEquals("United Kingdom", text(R.id.text_country_name));
		assertEquals("474000", text(R.id.button_freq));
	}

	@Test
	public void scanFindsTheChannelsOnAirInItsRangeAndPlaysTheFirst() throws Exception {
		start(Phone.DVBT_TUNER, false);
		assertTrue(shown(R.id.layout_no_signal));
		// Setting 0 is the scan page, as the country, frequency and scan views used below show.
		openSetting(0);
		// a new country shows its flag and name and resets the start frequency to its first
		click(R.id.layout_country);
		pick(R.id.list_country, USA);
		assertEquals("USA", text(R.id.text_country_name));
		// Picking USA replaces the UK start frequency with USA's first, 473000.
		assertEquals("473000", text(R.id.button_freq));
		click(R.id.layout_country);
		pick(R.id.list_country, UK);
		click(R.id.button_freq);
		// Index 46 is 842000, the 47th UK entry, so the scan covers only the top of the range.
		pick(R.id.list_freq, FREQ_842000);
		assertEquals("842000", text(R.id.button_freq));
		click(R.id.button_scan);
		assertTrue(shown(R.id.progress_scan));
		// The scan runs in the background, so this polls up to 20000 ms for the finish state.
		assertTrue(phone.waitFor(() -> text(R.id.text_scan_state).equals(activity.getString(R.string.scan_state_finish)), 20000));
		assertEquals(String.format(activity.getString(R.string.scan_channel), 3), text(R.id.text_scan_number));
		// a finished scan lets the country and start frequency be picked again
		assertTrue(view(R.id.layout_country).isClickable());
		assertTrue(view(R.id.button_freq).isClickable());

		// Rows are ordered by db_id, so the first row is the first stored channel, the one the
		// player starts on at index 0.
		Cursor cur = activity.getContentResolver().query(DVBClient.TABLE_CHANNEL, new String[] {"name"}, null, null, "db_id");
		assertEquals(3, cur.getCount());
		cur.moveToFirst();
		assertEquals("Film4", cur.getString(0));
		cur.close();
		assertEquals("Film4", text(R.id.text_channelname));
		assertEquals(0, activity.mDVBClient.getCurrentChannelIndex());
	}

	@Test
	public void stopAndBackEndAScanAndOtherSettingsWaitForIt() throws Exception {
		start(Phone.DVBT_TUNER, false);
		openSetting(0);
		click(R.id.button_scan);
		// Picking setting 2 during a scan must leave the scan running, which the progress check
		// below proves.
		pick(R.id.list_setting, 2);
		assertTrue(shown(R.id.progress_scan));
		// A second press of the scan button stops the scan and restores its start label.
		click(R.id.button_scan);
		assertFalse(shown(R.id.progress_scan));
		assertEquals(activity.getString(R.string.scan_start), text(R.id.button_scan));
		int found = activity.mDVBClient.getChannelSize();
		// The count must not grow over 400 ms, showing the scan really stopped rather than only
		// hiding its progress.
		phone.runFor(400);
		assertEquals(found, activity.mDVBClient.getChannelSize());

		click(R.id.button_scan);
		// Back also ends a running scan, checked the same way.
		pressBack();
		assertFalse(shown(R.id.progress_scan));
		found = activity.mDVBClient.getChannelSize();
		phone.runFor(400);
		assertEquals(found, activity.mDVBClient.getChannelSize());
	}

	@Test
	public void playShowsTheBarAndAnotherStartPlaysTheSameChannel() throws Exception {
		start(Phone.DVBT_TUNER, false);
		scan(UK, FREQ_474000);
		assertEquals("BBC ONE", text(R.id.text_channelname));
		assertEquals(R.drawable.logo_bbcone, drawableOf(view(R.id.image_channelImage)));
		assertFalse(shown(R.id.image_favorite));
		assertFalse(shown(R.id.image_radio));
		// Both EPG lines read start--end times in HH:mm followed by the event title.
		assertTrue(text(R.id.text_firstepg).matches("\\d\\d:\\d\\d--\\d\\d:\\d\\d BBC News at One"));
		assertTrue(text(R.id.text_secondepg).matches("\\d\\d:\\d\\d--\\d\\d:\\d\\d Doctors"));
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(R.id.text_time));
		assertEquals(R.drawable.signal_04, drawableOf(view(R.id.image_signal)));

		// Each left-to-right swipe moves to the next channel, so two swipes reach index 2, a radio
		// channel with the generic image and radio icon.
		swipe(100, 300, 400, 300);
		swipe(100, 300, 400, 300);
		assertEquals("BBC Radio 4", text(R.id.text_channelname));
		assertEquals(R.drawable.image_channel, drawableOf(view(R.id.image_channelImage)));
		assertTrue(shown(R.id.image_radio));

		// After a restart the last channel watched plays again.
		restart();
		assertEquals("BBC Radio 4", text(R.id.text_channelname));
	}

	@Test
	public void swipesSwitchChannelsWithWrapAndChangeTheVolume() throws Exception {
		start(Phone.DVBT_TUNER, false);
		scan(UK, FREQ_842000);
		// The 842000 scan stores Film4, More4/+1, Quest; rightward swipes go forward and leftward
		// back, both wrapping, so Film4 back twice reaches Quest and Quest forward reaches Film4.
		swipe(100, 300, 400, 300);
		assertEquals("More4/+1", text(R.id.text_channelname));
		swipe(400, 300, 100, 300);
		swipe(400, 300, 100, 300);
		assertEquals("Quest", text(R.id.text_channelname));
		swipe(100, 300, 400, 300);
		assertEquals("Film4", text(R.id.text_channelname));

		// An upward vertical swipe shows the volume overlay, given in percent.
		swipe(300, 400, 300, 100);
		assertTrue(shown(R.id.layout_volume));
		assertTrue(text(R.id.text_volume).endsWith("%"));
	}

	@Test
	public void channelListPlaysPicksAndKeepsFavourites() throws Exception {
		start(Phone.DVBT_TUNER, false);
		scan(UK, FREQ_474000);
		click(R.id.button_channellist);
		ListView list = view(R.id.list_channel);
		assertEquals(8, list.getAdapter().getCount());
		// Picking row 3 plays ITV and opens the expansion bar whose button marks the favourite.
		pick(R.id.list_channel, 3);
		assertEquals("ITV", text(R.id.text_channelname));
		assertTrue(shown(R.id.layout_expasion));
		click(R.id.button_ex_fav);
		assertEquals(1, activity.mDVBClient.getChannelfavor(3));

		// The favourites filter lists only ITV; the TV button restores the full list, where row 3
		// carries the flag.
		click(R.id.button_fav);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("ITV", ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("channel_name"));
		click(R.id.button_tv);
		assertEquals(1, ((HashMap<?, ?>) list.getAdapter().getItem(3)).get("channel_fav"));

		// Row 4 is Channel 4; its EPG button swaps the channel page for that channel's EPG page.
		pick(R.id.list_channel, 4);
		click(R.id.button_ex_epg);
		assertFalse(shown(R.id.layout_channel));
		assertTrue(shown(R.id.layout_epg));
		assertEquals("Channel 4", text(R.id.text_ch_name));
	}

	@Test
	public void epgNamesSevenDaysAndListsTheDaysEvents() throws Exception {
		start(Phone.DVBT_TUNER, false);
		scan(UK, FREQ_474000);
		click(R.id.button_epg);
		Calendar day = Calendar.getInstance();
		int[] buttons = {R.id.button_day1, R.id.button_day2, R.id.button_day3, R.id.button_day4, R.id.button_day5, R.id.button_day6, R.id.button_day7};
		for (int button : buttons) {
			// Buttons are labelled with upper-case short weekdays starting today.
			assertEquals(new SimpleDateFormat("EE").format(day.getTime()).toUpperCase(), text(button));
			day.add(Calendar.DATE, 1);
		}
		assertTrue(phone.waitFor(() -> epgNames().contains("BBC News at One"), 5000));
		assertFalse(epgNames().contains("Bargain Hunt"));

		// the event 2940 minutes from now is listed on the day it falls on
		Calendar event = Calendar.getInstance();
		// 2940 minutes is 49 hours, so the event falls two or three days ahead: at 10:00 it is
		// 11:00 two days on (button index 2); at 23:30 it is 00:30 three days on (index 3), both
		// within the seven buttons.
		event.add(Calendar.MINUTE, 2940);
		Calendar today = Calendar.getInstance();
		int days = 0;
		// Comparing day of year works across year end because today rolls over too.
		while (today.get(Calendar.DAY_OF_YEAR) != event.get(Calendar.DAY_OF_YEAR)) {
			today.add(Calendar.DATE, 1);
			days++;
		}
		click(buttons[days]);
		assertTrue(phone.waitFor(() -> epgNames().contains("Bargain Hunt"), 5000));
		assertFalse(epgNames().contains("BBC News at One"));
	}

	/**
	 * Rows are joined with newlines so contains finds a title anywhere in the shown day's list.
	 */
	private String epgNames() {
		ListView list = view(R.id.list_epg);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.append(((HashMap<?, ?>) list.getAdapter().getItem(i)).get("epg_content")).append('\n');
		}
		return names.toString();
	}
}
