/*
 * Robolectric tests of the app's bundled data and stores, run on the bare application with no
 * activity. AssetsUtil's parsed country and frequency lists are checked against the
 * country_name_array resource. Event and channel rows go through the content resolver on
 * DVBClient's tables by insert, query, update and delete. TVDimension's stored lock states and its
 * isBlocked check are tested against the "parent_control" preference.
 */
package com.Syvorix.hdapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.Syvorix.tvservice.DVBClient;
import com.Syvorix.util.AssetsUtil;
import com.Syvorix.util.TVDimension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

/** The shipped data and the stores the app relies on: country list, DVB provider, rating locks. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
	/**
	 * Robolectric gives each test method its own application, so a preference or row written in
	 * one test does not carry into another.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void countryListParsesIntoTheCountriesWithTheirFrequencies() {
		AssetsUtil assets = new AssetsUtil(app, app.getFilesDir().getAbsolutePath());
		// getCountryList and getFreqList return what initCountryList parsed, so it must run first.
		assets.initCountryList();
		String[] names = app.getResources().getStringArray(R.array.country_name_array);
		ArrayList<HashMap<String, Object>> countries = assets.getCountryList();
		assertEquals(names.length, countries.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], countries.get(i).get("country_name"));
			// Countries are matched to frequency tables by country_index equal to freq_index, not
			// by list position.
			int index = (Integer) countries.get(i).get("country_index");
			ArrayList<?> freqs = null;
			for (HashMap<String, Object> list : assets.getFreqList()) {
				// The loop does not break, so if two tables shared an index the later one would
				// win.
				if ((Integer) list.get("freq_index") == index) {
					freqs = (ArrayList<?>) list.get("freq_list");
				}
			}
			// The message argument names the failing country, so a short or missing table is easy
			// to find.
			assertTrue(names[i], freqs != null && freqs.size() > 10);
		}
		// Entry 0 is the first parsed table; its first and last items bound the expected range,
		// 474000 up to 850000.
		ArrayList<?> uk = (ArrayList<?>) assets.getFreqList().get(0).get("freq_list");
		assertEquals(474000, ((HashMap<?, ?>) uk.get(0)).get("freq_item"));
		assertEquals(850000, ((HashMap<?, ?>) uk.get(uk.size() - 1)).get("freq_item"));
	}

	@Test
	public void providerStoresAndReturnsEventsAndChannels() {
		ContentResolver resolver = app.getContentResolver();
		for (int i = 0; i < 3; i++) {
			ContentValues cv = new ContentValues();
			cv.put("db_ts_id", 1);
			cv.put("db_srv_id", 7);
			cv.put("event_id", i);
			cv.put("name", "event " + i);
			// Start times fall as i rises: i=0 gives 3000, i=1 gives 2000, i=2 gives 1000, each
			// ending 999 later, so insertion order is the reverse of time order.
			cv.put("start", 1000 * (3 - i));
			cv.put("end", 1000 * (3 - i) + 999);
			resolver.insert(DVBClient.TABLE_EVENT, cv);
		}
		// "limit 1" rides in the sort argument, so the earliest start wins: the row with start
		// 1000, which is "event 2".
		Cursor cur = resolver.query(DVBClient.TABLE_EVENT, null, "db_srv_id=7 and db_ts_id=1", null, "start limit 1");
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		assertEquals("event 2", cur.getString(cur.getColumnIndex("name")));
		cur.close();

		ContentValues ch = new ContentValues();
		ch.put("db_srv_id", 4165);
		ch.put("name", "BBC ONE");
		resolver.insert(DVBClient.TABLE_CHANNEL, ch);
		ContentValues fav = new ContentValues();
		fav.put("favorite", 1);
		// update returns the number of rows changed, and exactly one channel has db_srv_id 4165.
		assertEquals(1, resolver.update(DVBClient.TABLE_CHANNEL, fav, "db_srv_id=4165", null));
		cur = resolver.query(DVBClient.TABLE_CHANNEL, new String[] {"name", "favorite"}, "db_srv_id=4165", null, null);
		cur.moveToFirst();
		assertEquals("BBC ONE", cur.getString(0));
		assertEquals(1, cur.getInt(1));
		cur.close();
		// A null selection deletes every event row, and the count must equal the three inserted
		// above.
		assertEquals(3, resolver.delete(DVBClient.TABLE_EVENT, null, null));
	}

	@Test
	public void ratingLocksPersistAndBlockOnlyWhenSwitchedOn() {
		String[] abb = {"TV-Y", "TV-Y7", "TV-G", "TV-PG", "TV-14", "TV-MA"};
		TVDimension violence = TVDimension.selectByName(app, 1, "Violence");
		// The six values are the stored defaults, read in the order of abb.
		assertArrayEquals(new int[] {-1, -1, -1, 1, 1, 1}, violence.getLockStatus(abb));
		violence.setLockStatus(abb, new int[] {-1, -1, -1, 0, 1, 1});
		// A fresh selectByName must see the change, so it came from storage rather than the object
		// that was edited.
		assertArrayEquals(new int[] {-1, -1, -1, 0, 1, 1}, TVDimension.selectByName(app, 1, "Violence").getLockStatus(abb));

		TVDimension dimension = new TVDimension();
		// The two ratings differ only in the last argument; after the update above, TV-14's lock
		// is 1 and TV-PG's is 0, which is why only the first is blocked below.
		TVDimension.VChipRating tv14 = dimension.new VChipRating(1, 2, 4);
		TVDimension.VChipRating tvpg = dimension.new VChipRating(1, 2, 3);
		// With parent_control never set, even a rating whose lock is 1 is not blocked.
		assertFalse(TVDimension.isBlocked(app, tv14));
		// commit() writes synchronously, so the next isBlocked call reads the new value.
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("parent_control", true).commit();
		assertTrue(TVDimension.isBlocked(app, tv14));
		assertFalse(TVDimension.isBlocked(app, tvpg));
		// A null rating is never blocked, even with the switch on.
		assertFalse(TVDimension.isBlocked(app, null));
	}
}
