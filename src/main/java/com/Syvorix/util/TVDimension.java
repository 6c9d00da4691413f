package com.Syvorix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One rating dimension of a region (region 1: the US TV parental guidelines) with the lock state
 * of each of its ratings: 1 locked, 0 allowed, -1 not valid. States are kept in preferences.
 */
public class TVDimension {
	/**
	 * This is the same preferences file the app's "first_run" flag is kept in.
	 * SHARE_PARENT_CONTROL is the on/off switch in it.
	 */
	private static final String SHARE_FILE = "config";
	private static final String SHARE_PARENT_CONTROL = "parent_control";
	/**
	 * Lock states are kept in their own preferences file, apart from the switch.
	 */
	private static final String SHARE_DIMENSION = "tv_dimension";

	/** Dimensions of region 1, in the column order of the parental control grid. */
	private static final String[] US_DIMENSIONS = {"All", "Fantasy violence", "Violence", "Sex", "Language", "Dialogue"};
	/** Ratings of region 1; a VChipRating value is an index into this list. */
	private static final String[] US_RATINGS = {"TV-Y", "TV-Y7", "TV-G", "TV-PG", "TV-14", "TV-MA"};
	/** Default lock states per dimension and rating, as ParentControlFragment declares them. */
	private static final int[][] US_DEFAULTS = {
		{1, 1, 1, 1, 1, 1},
		{-1, 1, -1, -1, -1, -1},
		{-1, -1, -1, 1, 1, 1},
		{-1, -1, -1, 1, 1, 1},
		{-1, -1, -1, 1, 1, 1},
		{-1, -1, -1, 1, 1, -1},
	};

	private Context mContext;
	private int mRegion;
	/**
	 * This indexes both US_DIMENSIONS and the rows of US_DEFAULTS.
	 */
	private int mIndex;

	/** A rating carried by a program: region, dimension index and rating value. */
	public class VChipRating {
		private int mRegion;
		private int mDimension;
		private int mValue;

		public VChipRating(int region, int dimension, int value) {
			mRegion = region;
			mDimension = dimension;
			mValue = value;
		}
	}

	/**
	 * This leaves mContext null. Only instances from selectByName or isBlocked can read or write
	 * lock states.
	 */
	public TVDimension() {
	}

	private TVDimension(Context context, int region, int index) {
		mContext = context;
		mRegion = region;
		mIndex = index;
	}

	/** Returns the dimension of that name in the region, or null when the region has none. */
	public static TVDimension selectByName(Context context, int region, String name) {
		// Only region 1 has dimensions; any other region yields null.
		if (region != 1) {
			return null;
		}
		for (int i = 0; i < US_DIMENSIONS.length; i++) {
			if (US_DIMENSIONS[i].equals(name)) {
				return new TVDimension(context, region, i);
			}
		}
		return null;
	}

	private String key(String abbrev) {
		// For example, region 1, "Violence" and "TV-14" give "1_Violence_TV-14". Renaming an entry
		// of US_DIMENSIONS leaves its stored states unread.
		return mRegion + "_" + US_DIMENSIONS[mIndex] + "_" + abbrev;
	}

	private int defaultStatus(String abbrev) {
		for (int i = 0; i < US_RATINGS.length; i++) {
			if (US_RATINGS[i].equals(abbrev)) {
				return US_DEFAULTS[mIndex][i];
			}
		}
		// An abbreviation outside US_RATINGS is treated as not valid.
		return -1;
	}

	public int[] getLockStatus(String[] abbrevs) {
		SharedPreferences sp = mContext.getSharedPreferences(SHARE_DIMENSION, Context.MODE_PRIVATE);
		int[] status = new int[abbrevs.length];
		for (int i = 0; i < abbrevs.length; i++) {
			// A stored state wins over the default. For example, with nothing stored, Sex and
			// TV-PG read as 1, locked.
			status[i] = sp.getInt(key(abbrevs[i]), defaultStatus(abbrevs[i]));
		}
		return status;
	}

	/**
	 * status must be at least as long as abbrevs.
	 */
	public void setLockStatus(String[] abbrevs, int[] status) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences(SHARE_DIMENSION, Context.MODE_PRIVATE).edit();
		for (int i = 0; i < abbrevs.length; i++) {
			editor.putInt(key(abbrevs[i]), status[i]);
		}
		// commit writes synchronously, so a read straight after sees the new states.
		editor.commit();
	}

	/** True only when parental control is switched on and the rating is locked. */
	public static boolean isBlocked(Context context, VChipRating rating) {
		// With no rating, or with the switch unset (read as false), nothing is blocked.
		if (rating == null || !context.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE).getBoolean(SHARE_PARENT_CONTROL, false)) {
			return false;
		}
		// Out-of-range dimensions or values are let through rather than indexing past the arrays.
		if (rating.mRegion != 1 || rating.mDimension < 0 || rating.mDimension >= US_DIMENSIONS.length
				|| rating.mValue < 0 || rating.mValue >= US_RATINGS.length) {
			return false;
		}
		TVDimension dimension = new TVDimension(context, rating.mRegion, rating.mDimension);
		// Only 1 blocks; 0 and -1 both pass. For example, Violence with value 0 (TV-Y) defaults to
		// -1 and plays.
		return dimension.getLockStatus(new String[] {US_RATINGS[rating.mValue]})[0] == 1;
	}
}
