/*
 * Tests DVBClient against the tvservice backend that Phone hosts. connect builds a Phone for a
 * tuner type, copies the assets, connects a client and waits for onConnected. Every DVBEvent is
 * recorded in events as "type:value:msg", and has() matches those strings by suffix. The tests
 * cover the no-device panel, client calls that reach the tuner, that a disconnected client gets no
 * events, and copying event rows into the filedb database.
 */
package com.Syvorix.hdapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.Syvorix.tvservice.DVBClient;
import com.Syvorix.tvservice.DVBDataProvider;
import com.Syvorix.tvservice.DVBEvent;
import com.Syvorix.tvservice.PadTVJni;
import com.Syvorix.util.AssetsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** DVBClient through tvservice's binder to PadTVJni and the tuner; the database sync. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends AppTestBase {
	/**
	 * Synchronized because the listener may add entries from another thread while the test reads
	 * them.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private DVBClient client;

	private DVBClient connect(String tuner) throws Exception {
		phone = new Phone(tuner);
		// the country list the tuner reads, copied as MainActivity does before it connects
		new AssetsUtil(phone.app, phone.app.getFilesDir().getAbsolutePath()).initAssetsResource();
		client = new DVBClient(RuntimeEnvironment.getApplication());
		// A one-element array lets the anonymous listener set a flag the enclosing method can
		// read.
		final boolean[] connected = {false};
		client.setEventListener(new DVBClient.OnEventListener() {
			public void onEvent(DVBClient c, DVBEvent e) {
				events.add(e.type + ":" + e.value + ":" + e.msg);
			}

			public void onConnected(DVBClient c) {
				connected[0] = true;
			}
		});
		// connect returns 0 at once, but the link is only up once onConnected fires, so waitFor
		// polls for up to 2000 ms.
		assertEquals(0, client.connect());
		assertTrue(phone.waitFor(() -> connected[0], 2000));
		return client;
	}

	private boolean has(String event) {
		synchronized (events) {
			// Streaming a synchronized list is not atomic, so the list's own lock is held for the
			// whole scan.
			return events.stream().anyMatch(e -> e.endsWith(event));
		}
	}

	@Test
	public void withoutATunerTheNoDevicePanelShows() throws Exception {
		start("none", true);
		assertTrue(shown(R.id.layout_no_device));
		// With the tuner "none", open_device returns 100 instead of 0.
		assertEquals(100, activity.mDVBClient.open_device());
	}

	@Test
	public void clientCallsReachTheServiceAndTheTuner() throws Exception {
		connect(Phone.DVBT_TUNER);
		assertEquals(0, client.open_device());
		assertEquals(0, client.getdvbInfo());
		client.setCountryIndex(0);
		assertEquals(0, client.getCountryIndex());
		assertEquals(0, client.scan_transponder(842000, 850000, 0, 0));
		// A message ending ";101" marks the scan as finished; ":842000;50" is a progress report
		// for the first frequency.
		assertTrue(phone.waitFor(() -> has(";101"), 5000));
		assertTrue(has(":842000;50"));
		assertTrue(has("3:2:Quest"));
		assertEquals(3, client.getChannelSize());
		assertEquals("More4/+1", client.getChannelName(1));

		Bundle info = client.get_channel_info(2);
		assertEquals(25472, info.getInt("ServiceId"));
		assertEquals(24576, info.getInt("ts_id"));
		assertEquals(2301, info.getInt("Video_pid"));
		assertArrayEquals(new String[] {"eng"}, info.getStringArray("aud_langArray"));
		assertEquals(25472, client.get_channel_serviceId(2));

		assertEquals(1, client.setChannelfavor(1, 1));
		assertEquals(1, client.getChannelfavor(1));
		assertEquals(0, client.getChannelfavor(2));
		assertEquals(3, client.SetChannelScreenMode(0, 1, 3));
		assertEquals(3, client.SetChannelScreenMode(0, 0, 0));
		assertEquals(0, client.SetChannelScreenMode(1, 0, 0));

		client.startPlay(2);
		assertEquals(2, client.getCurrentChannelIndex());
		assertEquals(100, client.getQuality());
		// epg_get_utc_time is in seconds, so the wall clock is divided by 1000 and allowed 5
		// seconds of drift.
		assertTrue(Math.abs(client.epg_get_utc_time() - System.currentTimeMillis() / 1000) < 5);
		// Starting play emits a type-4 event with value 1 and no message.
		assertTrue(has("4:1:null"));
		// timeshift readiness is its own event, not a signal report
		tuner().onTimeShiftingReady();
		assertTrue(has(DVBEvent.EVENT_TSHIFT_READY + ":0:null"));
		assertFalse(has("4:0:null"));
		client.setchannelUp();
		assertEquals(0, client.getCurrentChannelIndex());
		client.stopPlay();
		assertEquals(0, client.close_device());
	}

	private PadTVJni tuner() {
		// Reaches the service's PadTVJni by reflection so the test can fire tuner callbacks
		// directly.
		return ReflectionHelpers.getField(phone.tvService, "player");
	}

	@Test
	public void aDisconnectedClientGetsNoMoreEvents() throws Exception {
		connect(Phone.DVBT_TUNER);
		client.open_device();
		client.disconnect();
		// A callback fired after disconnect must not reach the listener, and channel queries then
		// return 0.
		tuner().onFoundSignal(1);
		assertFalse(has("4:1:null"));
		assertEquals(0, client.getChannelSize());
	}

	@Test
	public void playingFillsTheEventTableAndSyncCopiesEventsIntoFiledb() throws Exception {
		connect(Phone.DVBT_TUNER);
		client.open_device();
		client.scan_transponder(850000, 850000, 0, 0);
		// Both conditions are polled together: the one channel at 850000 is stored, and the
		// finished-scan message has arrived.
		assertTrue(phone.waitFor(() -> client.getChannelSize() == 1 && has(";101"), 5000));
		client.startPlay(0);
		// Starting play on service 25472 fills the event table with four rows, read here in start
		// order.
		Cursor cur = activityResolverQuery("db_srv_id=25472");
		assertEquals(4, cur.getCount());
		cur.moveToFirst();
		int first = cur.getInt(0);
		cur.moveToNext();
		int second = cur.getInt(0);
		cur.close();

		// Given a db_id, sync copies just that event, so filedb then holds only first.
		client.syncDatabase(DVBClient.TABLE_EVENT, first);
		assertEquals("[" + first + "]", filedbIds());
		ContentValues sub = new ContentValues();
		sub.put("sub_flag", 1);
		RuntimeEnvironment.getApplication().getContentResolver().update(DVBClient.TABLE_EVENT, sub, "db_id=" + second, null);
		// With -1, the row flagged by sub_flag is copied and the earlier copy of first is gone,
		// leaving only second.
		client.syncDatabase(DVBClient.TABLE_EVENT, -1);
		assertEquals("[" + second + "]", filedbIds());
	}

	private Cursor activityResolverQuery(String selection) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(DVBClient.TABLE_EVENT, new String[] {"db_id"}, selection, null, "start ASC");
	}

	private String filedbIds() {
		// filedb is reached by schema prefix on the provider's own database connection.
		Cursor cur = DVBDataProvider.getDatabase().getWritableDatabase().rawQuery("select db_id from filedb.evt_table", null);
		List<Integer> ids = new ArrayList<>();
		while (cur.moveToNext()) {
			ids.add(cur.getInt(0));
		}
		cur.close();
		return ids.toString();
	}
}
