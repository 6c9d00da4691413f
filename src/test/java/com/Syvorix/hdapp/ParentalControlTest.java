/*
 * UI tests of the parental control settings page with the ATSC tuner, driven through AppTestBase's
 * start, openSetting, click, pick and view helpers. A password gate opens the on/off switch, which
 * is stored as "parent_control" and shows or hides the rating grid. The password can be changed,
 * and the grid's lock values, read from its adapter, cascade between cells by fixed rules and
 * survive reopening the page. During play, a locked current rating raises the "rating dialog" and
 * halts the video until the right password is typed.
 */
package com.Syvorix.hdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Context;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Parental control with the ATSC tuner: password, switch, rating grid, program blocking. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlTest extends AppTestBase {
	/**
	 * SETTING_PARENT_CONTROL is passed to openSetting; USA and FREQ_521000 are passed to scan as
	 * the country and frequency it uses.
	 */
	private static final int SETTING_PARENT_CONTROL = 1, USA = 3, FREQ_521000 = 8;

	private void enter(int editId, String text) {
		((EditText) view(editId)).setText(text);
	}

	/**
	 * Reads values from the adapter rather than from the cell views, so it works whether or not
	 * the grid has been laid out.
	 */
	private String grid() {
		GridView grid = view(R.id.grid_parentcontrol);
		Integer[] cells = new Integer[grid.getAdapter().getCount()];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = (Integer) grid.getAdapter().getItem(i);
		}
		// Six rows of six give 36 values flattened row by row, with cell index = row * 6 + column.
		return Arrays.toString(cells);
	}

	/**
	 * Builds the same text as Arrays.toString on the flat grid, so each expectation can be written
	 * one row per argument.
	 */
	private static String rows(String... rows) {
		return "[" + String.join(", ", rows) + "]";
	}

	@Test
	public void passwordOpensTheSwitchWhichShowsTheGridAndIsRemembered() {
		start(Phone.ATSC_TUNER, false);
		openSetting(SETTING_PARENT_CONTROL);
		// The hint shows the default password, which is also the one accepted below.
		assertEquals("0000", ((EditText) view(R.id.edit_pwd)).getHint().toString());
		assertFalse(shown(R.id.button_pg_switch));
		enter(R.id.edit_pwd, "1234");
		click(R.id.btn_pg_pwd_ok);
		assertTrue(shown(R.id.text_pwd_desc));
		// A wrong password leaves the gate open and swaps the field's background to the error
		// drawable.
		assertEquals(R.drawable.edit_pg_bg_error, drawableOf(view(R.id.edit_pwd)));
		enter(R.id.edit_pwd, "0000");
		click(R.id.btn_pg_pwd_ok);
		assertTrue(shown(R.id.button_pg_switch));
		// The right password reveals the switch, but the grid stays hidden until the switch is
		// turned on.
		assertFalse(shown(R.id.layout_pg));
		click(R.id.button_pg_switch);
		assertTrue(shown(R.id.layout_pg));
		assertEquals(R.drawable.btn_pg_on, drawableOf(view(R.id.button_pg_switch)));
		// Each press of the switch writes the preference at once, with no separate save step.
		assertTrue(activity.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("parent_control", false));
		click(R.id.button_pg_switch);
		assertFalse(shown(R.id.layout_pg));
		assertFalse(activity.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("parent_control", true));
	}

	@Test
	public void changedPasswordIsTheOneAskedFor() {
		start(Phone.ATSC_TUNER, false);
		openSetting(SETTING_PARENT_CONTROL);
		click(R.id.btn_pg_change_pwd);
		enter(R.id.edit_old_pwd, "9999");
		click(R.id.btn_pg_change_ok);
		assertTrue(shown(R.id.text_pwd_desc));
		assertEquals(R.drawable.edit_pg_bg_error, drawableOf(view(R.id.edit_old_pwd)));
		enter(R.id.edit_old_pwd, "0000");
		enter(R.id.edit_new_pwd, "1111");
		enter(R.id.edit_retype_pwd, "2222");
		click(R.id.btn_pg_change_ok);
		// The new password and its retype differ, so the retype field is marked and nothing
		// changes.
		assertEquals(R.drawable.edit_pg_bg_error, drawableOf(view(R.id.edit_retype_pwd)));
		enter(R.id.edit_retype_pwd, "1111");
		click(R.id.btn_pg_change_ok);
		// A successful change closes the change layout and returns to the password prompt.
		assertFalse(shown(R.id.layout_pg_new_pwd));
		assertTrue(shown(R.id.layout_pg_pwd));
		enter(R.id.edit_pwd, "0000");
		click(R.id.btn_pg_pwd_ok);
		// The old password is now refused; only the new one opens the switch.
		assertFalse(shown(R.id.button_pg_switch));
		enter(R.id.edit_pwd, "1111");
		click(R.id.btn_pg_pwd_ok);
		assertTrue(shown(R.id.button_pg_switch));
	}

	@Test
	public void ratingGridFollowsTheLockRulesAndIsStored() {
		start(Phone.ATSC_TUNER, false);
		openSetting(SETTING_PARENT_CONTROL);
		enter(R.id.edit_pwd, "0000");
		click(R.id.btn_pg_pwd_ok);
		click(R.id.button_pg_switch);
		// rows TV-Y..TV-MA, columns All, FV, V, S, L, D
		String start = rows("1, -1, -1, -1, -1, -1", "1, 1, -1, -1, -1, -1", "1, -1, -1, -1, -1, -1",
				"1, -1, 1, 1, 1, 1", "1, -1, 1, 1, 1, 1", "1, -1, 1, 1, 1, -1");
		// Cells holding -1 take no lock; the others start locked with 1.
		assertEquals(start, grid());
		// Cell 1 is row 0, column 1, which holds -1, so picking it changes nothing.
		pick(R.id.grid_parentcontrol, 1);
		assertEquals(start, grid());
		// All, TV-Y: unlocks TV-Y only; All, TV-Y7: unlocks TV-Y, TV-Y7 and TV-Y7 FV; locking TV-Y locks them again
		pick(R.id.grid_parentcontrol, 0);
		assertEquals(rows("0, -1, -1, -1, -1, -1", "1, 1, -1, -1, -1, -1", "1, -1, -1, -1, -1, -1",
				"1, -1, 1, 1, 1, 1", "1, -1, 1, 1, 1, 1", "1, -1, 1, 1, 1, -1"), grid());
		// Cell 6 is row 1, column 0: All for TV-Y7.
		pick(R.id.grid_parentcontrol, 6);
		assertEquals(rows("0, -1, -1, -1, -1, -1", "0, 0, -1, -1, -1, -1", "1, -1, -1, -1, -1, -1",
				"1, -1, 1, 1, 1, 1", "1, -1, 1, 1, 1, 1", "1, -1, 1, 1, 1, -1"), grid());
		pick(R.id.grid_parentcontrol, 0);
		assertEquals(start, grid());
		// All, TV-14 unlocks every column from TV-G to TV-14; All, TV-PG locks every column from TV-PG on
		pick(R.id.grid_parentcontrol, 24);
		assertEquals(rows("1, -1, -1, -1, -1, -1", "1, 1, -1, -1, -1, -1", "0, -1, -1, -1, -1, -1",
				"0, -1, 0, 0, 0, 0", "0, -1, 0, 0, 0, 0", "1, -1, 1, 1, 1, -1"), grid());
		// Cell 18 is row 3, column 0: All for TV-PG.
		pick(R.id.grid_parentcontrol, 18);
		assertEquals(rows("1, -1, -1, -1, -1, -1", "1, 1, -1, -1, -1, -1", "0, -1, -1, -1, -1, -1",
				"1, -1, 1, 1, 1, 1", "1, -1, 1, 1, 1, 1", "1, -1, 1, 1, 1, -1"), grid());
		// FV, TV-Y7 unlocks All up to TV-Y7; Violence, TV-14 unlocks V up to TV-14 and All from TV-PG to TV-14
		pick(R.id.grid_parentcontrol, 7);
		pick(R.id.grid_parentcontrol, 26);
		String last = rows("0, -1, -1, -1, -1, -1", "0, 0, -1, -1, -1, -1", "0, -1, -1, -1, -1, -1",
				"0, -1, 0, 1, 1, 1", "0, -1, 0, 1, 1, 1", "1, -1, 1, 1, 1, -1");
		assertEquals(last, grid());

		// Leaving and reopening reloads the grid, so matching last proves the picks were stored,
		// and the switch stayed on.
		pressBack();
		openSetting(SETTING_PARENT_CONTROL);
		enter(R.id.edit_pwd, "0000");
		click(R.id.btn_pg_pwd_ok);
		assertEquals(last, grid());
	}

	/**
	 * Returns null when no rating dialog is attached, which is how the tests check that none was
	 * raised.
	 */
	private DialogFragment ratingDialog() {
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag("rating dialog");
	}

	/**
	 * Reads the activity's private play flag by reflection.
	 */
	private boolean playing() {
		return ReflectionHelpers.getField(activity, "mVideoGLSurfaceViewIsPlaying");
	}

	@Test
	public void aLockedRatingStopsPlayUntilThePasswordIsGiven() throws Exception {
		start(Phone.ATSC_TUNER, false);
		scan(USA, FREQ_521000);
		assertEquals("KQED-HD", text(R.id.text_channelname));
		// Gives the app 2500 ms to act on the channel's current event before the dialog and play
		// state are checked.
		phone.runFor(2500);
		// With the switch still off, the channel's rating raises no dialog.
		assertNull(ratingDialog());
		assertTrue(playing());

		openSetting(SETTING_PARENT_CONTROL);
		enter(R.id.edit_pwd, "0000");
		click(R.id.btn_pg_pwd_ok);
		click(R.id.button_pg_switch);
		// Back leaves settings with the switch on, and the same channel is checked again.
		pressBack();
		phone.runFor(2500);
		assertTrue(ratingDialog().getDialog().isShowing());
		assertFalse(playing());
		EditText pwd = ratingDialog().getDialog().findViewById(R.id.edit_pwd);
		pwd.setText("1234");
		ratingDialog().getDialog().findViewById(R.id.btn_rating_ok).performClick();
		phone.run();
		// A wrong password clears the field and the dialog stays up with play stopped.
		assertEquals("", pwd.getText().toString());
		pwd.setText("0000");
		ratingDialog().getDialog().findViewById(R.id.btn_rating_ok).performClick();
		phone.run();
		// The right password removes the dialog and play resumes.
		assertNull(ratingDialog());
		assertTrue(playing());

		// KTVU's current rating is malformed, KRON has no current event, KPIX's has no rating: none is blocked
		swipe(100, 300, 400, 300);
		phone.runFor(2500);
		assertEquals("KTVU", text(R.id.text_channelname));
		assertNull(ratingDialog());
		swipe(100, 300, 400, 300);
		phone.runFor(2500);
		assertEquals("KRON", text(R.id.text_channelname));
		assertNull(ratingDialog());
		swipe(100, 300, 400, 300);
		phone.runFor(2500);
		assertEquals("KPIX", text(R.id.text_channelname));
		assertNull(ratingDialog());
		assertTrue(playing());
	}
}
