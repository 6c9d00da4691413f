/*
 * Shows a parental-control settings screen that first asks for a password kept in the "config"
 * shared preferences (default "0000"), can let the user change it, and then shows an on/off switch
 * and a 6×6 grid of rating locks. The grid is backed by mArrayPG, a flat list where index = row*6
 * + column; rows follow the rating order in abb and columns follow the six TVDimension entries in
 * dm. loadRatingData fills dm and the list, mPGClickListener edits the list by the rating rules,
 * and updateRatingData writes it back to the TVDimension objects. The static Rating_status_*
 * arrays carry the values between those two steps.
 */
package com.Syvorix.hdapp;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Syvorix.util.TVDimension;

import java.util.ArrayList;

public class ParentControlFragment extends Fragment {
	private static String TAG = "ParentControlFragment";
    /**
     * The preference file and keys are the same strings RatingDialog reads, so a password set here
     * is the one that dialog checks.
     */
    private final String SHARE_FILE = "config";
	private final String SHARE_PARENT_CONTROL = "parent_control";
	private final String SHARE_PARENT_PWD = "parent_control_pwd";
	
	//parent control view
	private RelativeLayout mLayoutPG;
	/**
	 * mLayoutPG is made visible only while the stored parent_control flag is on; the two
	 * LinearLayouts are the password panel and the change-password panel.
	 */
	private RelativeLayout mLayoutPGDialog;
	private LinearLayout mLayoutPGPwd;
	private LinearLayout mLayoutPGNewPwd;
	private TextView mTextPwdDesc;
	private EditText mEditPGPwd;
	private EditText mEditPGOldPwd;
	private EditText mEditPGNewPwd;
	private EditText mEditPGRetypePwd;
	private Button mBtnPGPwdOK;
	private Button mBtnPGChangePwd;
	private Button mBtnPGNewPwdOK;
	private Button mBtnPGSwitch;
	private GridView  mGridPG;
	
	// parental rating
	private static int[] Rating_status_ALL = {1,1,1,1,1,1}; //{TV-Y, TV-Y7, TV-G, TV-PG, TV-14, TV-MA}, status:0--allow, 1--lock, -1--disable
	private static int[] Rating_status_FV = {-1,1,-1,-1,-1,-1};
	private static int[] Rating_status_V = {-1,-1,-1,1,1,1};
	private static int[] Rating_status_S = {-1,-1,-1,1,1,1};
	private static int[] Rating_status_L = {-1,-1,-1,1,1,1};
	private static int[] Rating_status_D = {-1,-1,-1,1,1,-1};
	/**
	 * Flat 36-entry grid where entry row*6+column holds a status, e.g. index 21 is row 3 (TV-PG)
	 * of column 3 (Rating_status_S).
	 */
	private ArrayList<Integer> mArrayPG;
	private ParentControlAdapter mAdapaterPG;
	/**
	 * dm[k] is the TVDimension behind grid column k; filled by loadRatingData and required by
	 * updateRatingData.
	 */
	private TVDimension[] dm = new TVDimension[6];
	/**
	 * Rating names passed to getLockStatus and setLockStatus; their order fixes the grid row
	 * order.
	 */
	private final String[] abb = {"TV-Y","TV-Y7","TV-G","TV-PG","TV-14","TV-MA"};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_parent_control, container, false);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		mLayoutPG = (RelativeLayout) v.findViewById(R.id.layout_pg);
		mLayoutPGDialog = (RelativeLayout) v.findViewById(R.id.layout_pg_dialog);
		mLayoutPGPwd = (LinearLayout) v.findViewById(R.id.layout_pg_pwd);
		mLayoutPGNewPwd = (LinearLayout) v.findViewById(R.id.layout_pg_new_pwd);
		mTextPwdDesc = (TextView) v.findViewById(R.id.text_pwd_desc);
		mEditPGPwd = (EditText) v.findViewById(R.id.edit_pwd);
		mEditPGOldPwd = (EditText) v.findViewById(R.id.edit_old_pwd);
		mEditPGNewPwd = (EditText) v.findViewById(R.id.edit_new_pwd);
		mEditPGRetypePwd = (EditText) v.findViewById(R.id.edit_retype_pwd);
		mBtnPGPwdOK = (Button) v.findViewById(R.id.btn_pg_pwd_ok);
		mBtnPGChangePwd = (Button) v.findViewById(R.id.btn_pg_change_pwd);
		mBtnPGNewPwdOK = (Button) v.findViewById(R.id.btn_pg_change_ok);
		mBtnPGSwitch = (Button) v.findViewById(R.id.button_pg_switch);
		mGridPG = (GridView) v.findViewById(R.id.grid_parentcontrol);
		
		// Only the password panel is wired up here; the grid is not loaded until the password is
		// accepted.
		ShowPwdDialog();

		return v;
	}
	
	/**
	 * Makes the password panel visible and attaches its handlers; the hint shows "0000" only while
	 * the stored password is still the default and is cleared otherwise.
	 */
	private void ShowPwdDialog() {
		mLayoutPGDialog.setVisibility(View.VISIBLE);
		mLayoutPGPwd.setVisibility(View.VISIBLE);
		mBtnPGPwdOK.setOnClickListener(mClickListener);
		mBtnPGChangePwd.setOnClickListener(mClickListener);
		mEditPGPwd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the EditText still handle the touch; this only clears the
				// error background set after a wrong entry.
				mEditPGPwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
		});
		SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
		String strPwd = sp.getString(SHARE_PARENT_PWD, "0000");
		mEditPGPwd.setHint(strPwd.equals("0000") ? "0000" : null);
	}
	
	/**
	 * mLayoutPGDialog itself stays visible; INVISIBLE keeps the message's space in the layout.
	 */
	private void HidePwdDialog() {
		mLayoutPGPwd.setVisibility(View.GONE);
		// hide pwd desc
		mTextPwdDesc.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Swaps the password panel for the change-password panel; each field's touch handler clears
	 * the error background a failed check in btn_pg_change_ok sets.
	 */
	private void ShowNewPwdDialog() {
		mLayoutPGPwd.setVisibility(View.GONE);
		mLayoutPGNewPwd.setVisibility(View.VISIBLE);
		mBtnPGNewPwdOK.setOnClickListener(mClickListener);
		// reset pwd field backgrounds on touch
		mEditPGOldPwd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditPGOldPwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
		});
		mEditPGNewPwd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditPGNewPwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
		});
		mEditPGRetypePwd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditPGRetypePwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
		});
	}
	
	private void HideNewPwdDialog() {
		mLayoutPGNewPwd.setVisibility(View.GONE);
		// hide pwd desc
		mTextPwdDesc.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Runs only after a correct password: loads the grid, binds it to a new adapter, and sets the
	 * switch image and grid visibility from the stored parent_control flag (default false).
	 */
	private void ShowRatingView() {
		mBtnPGSwitch.setVisibility(View.VISIBLE);
		mBtnPGSwitch.setOnClickListener(mClickListener);
		mGridPG.setOnItemClickListener(mPGClickListener);
		// load rating data
		loadRatingData();
        mAdapaterPG = new ParentControlAdapter(getActivity(), mArrayPG,
        		R.layout.pg_item, 
        		new String[] { "pg_item" }, 
        		new int[] { R.id.image_pg });
        mGridPG.setAdapter(mAdapaterPG);
        mAdapaterPG.notifyDataSetChanged();
		
		SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE,
				Context.MODE_PRIVATE);
		Boolean isOn = sp.getBoolean(SHARE_PARENT_CONTROL, false);
		if (isOn) {
			mBtnPGSwitch
					.setBackgroundResource(R.drawable.btn_pg_on);
			mLayoutPG.setVisibility(View.VISIBLE);
		} else {
			mBtnPGSwitch
					.setBackgroundResource(R.drawable.btn_pg_off);
			mLayoutPG.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Handles a grid tap: value 0 means allowed, so the tap locks; value 1 means locked, so the
	 * tap unlocks; -1 cells are ignored. Locking spreads to stricter ratings below the cell and
	 * unlocking to milder ratings above it, with the All column (column 0) adjusted along with it.
	 */
	private AdapterView.OnItemClickListener mPGClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int value, column, row;

			value = mArrayPG.get(position);
			if(value == -1) // ignore if status is disabled
				return;
			// Example: position 26 gives column 2 (Rating_status_V) and row 4 (TV-14).
			column = position%6;
			row = position/6;
			Log.d(TAG, "mPGClickListener value="+value+"column="+column+",row="+row);
			switch(column) {
			case 0:
				// Rows 0 and 1 (TV-Y, TV-Y7) of the All column are handled apart from later rows,
				// and row 1 is linked to the FV cell at index 7.
				if(row <= 1) {
					if(value == 0) { // all lock
						// Example: tapping index 0 while allowed locks indices 0 and 6, and index
						// 7 if it is 0.
						for(int i=position; i < mArrayPG.size(); i++) {
							if(i%6 == 0 && i/6 < 2)
								mArrayPG.set(i, 1);
							if(i%6 == 1 && i/6 == 1 && mArrayPG.get(i) == 0) //lock range:{TV-Y,TV-Y7,TV-Y7-FV}
								mArrayPG.set(i, 1);
						}
					} else { // all unlock
						// Example: tapping index 6 while locked sets indices 0 and 6 to 0 unless
						// they are -1, and unlocks index 7 if it is 1.
						for(int i=0; i < mArrayPG.size(); i++) {
							if(i%6 == 0 && i <= position) {
								if(mArrayPG.get(i) < 0) // disable status
									continue;
								mArrayPG.set(i, 0);
							}
							if(i%6 == 1 && i/6 == 1 && row == 1 && mArrayPG.get(i) == 1)
								mArrayPG.set(i, 0);
						}
					}
				} else { // column=0,rows>1
					if(value == 0) { // all lock
						// Locks every non-disabled cell from the tapped one onward, that is the
						// rest of this row and all stricter rows in every column.
						for(int i=position; i < mArrayPG.size(); i++) {
							if(mArrayPG.get(i) != -1) // ignore disable status
								mArrayPG.set(i, 1);
						}
					} else {
						// Unlocks locked cells from row 2 up to the tapped row in all columns;
						// e.g. tapping index 18 (TV-PG) turns 1s into 0s across indices 12 through
						// 23.
						for(int i=0; i < mArrayPG.size(); i++) {
							if(i/6 > 1) { // ignore rows 0 and 1
								if(i/6 > position/6)  // stop after the clicked row
									break;
								if(mArrayPG.get(i) == 1)
									mArrayPG.set(i, 0);
							}
						}
					}
				}
				break;
			case 1:
				// Locking the FV column locks all its non-disabled cells, not only those from the
				// tapped row down.
				if(value == 0) { // all lock
					for(int i=0; i < mArrayPG.size(); i++) {
						if(i%6 == 1 && mArrayPG.get(i) >= 0)
							mArrayPG.set(i, 1);
					}
				} else { // unlock this column and column 0 up to the clicked row
					// Since i never passes position, the row test on column 0 always holds, so
					// column 0 is set to 0 in every row up to the tapped one.
					for(int i=0; i <= position; i++) {
						if(i%6 == 1 && mArrayPG.get(i) >= 0)
							mArrayPG.set(i, 0);
						if(i%6 == 0 && i/6 <= position/6)
							mArrayPG.set(i, 0);
					}
				}
				break;
			// Columns 2 to 5 share one pattern: lock this column from the tapped row down to
			// TV-MA, or unlock it from TV-Y up to the tapped row.
			case 2:
				if(value == 0) { // all lock
					for(int i=position; i < mArrayPG.size(); i++) {
						if(i%6 == 2 && mArrayPG.get(i) >= 0)
							mArrayPG.set(i, 1);
					}
				} else { // unlock this column up to the clicked row, and column 0 from TV-PG
					// Example: unlocking position 26 (V, TV-14) sets indices 2, 8, 14, 20 and 26
					// to 0 where not -1, plus column-0 indices 18 and 24; column-0 rows above
					// TV-PG are left as they are.
					for(int i=0; i <= position; i++) {
						if(i%6 == 2 && mArrayPG.get(i) >= 0)
							mArrayPG.set(i, 0);
						if(i%6 == 0 && i/6 <= position/6 && i/6 >= 3)
							mArrayPG.set(i, 0);
					}
				}
				break;
			case 3:
				if(value == 0) { // all lock
					for(int i=position; i < mArrayPG.size(); i++) {
						if(i%6 == 3 && mArrayPG.get(i) >= 0)
							mArrayPG.set(i, 1);
					}
				} else { // unlock this column up to the clicked row, and column 0 from TV-PG
					for(int i=0; i <= position; i++) {
						if(i%6 == 3 && mArrayPG.get(i) >= 0)
							mArrayPG.set(i, 0);
						if(i%6 == 0 && i/6 <= position/6 && i/6 >= 3)
							mArrayPG.set(i, 0);
					}
				}
				break;
			case 4:
				if(value == 0) { // all lock
					for(int i=position; i < mArrayPG.size(); i++) {
						if(i%6 == 4 && mArrayPG.get(i) >= 0)
							mArrayPG.set(i, 1);
					}
				} else { // unlock this column up to the clicked row, and column 0 from TV-PG
					for(int i=0; i <= position; i++) {
						if(i%6 == 4 && mArrayPG.get(i) >= 0)
							mArrayPG.set(i, 0);
						if(i%6 == 0 && i/6 <= position/6 && i/6 >= 3)
							mArrayPG.set(i, 0);
					}
				}
				break;
			case 5:
				if(value == 0) { // all lock
					for(int i=position; i < mArrayPG.size(); i++) {
						if(i%6 == 5 && mArrayPG.get(i) >= 0)
							mArrayPG.set(i, 1);
					}
				} else { // unlock this column up to the clicked row, and column 0 from TV-PG
					for(int i=0; i <= position; i++) {
						if(i%6 == 5 && mArrayPG.get(i) >= 0)
							mArrayPG.set(i, 0);
						if(i%6 == 0 && i/6 <= position/6 && i/6 >= 3)
							mArrayPG.set(i, 0);
					}
				}
				break;
			}
			// The grid is redrawn before the write-back, so the view shows mArrayPG whatever the
			// store does.
			mAdapaterPG.notifyDataSetChanged();
			updateRatingData();
			
		}
	};
	
	/**
	 * Dispatches all four buttons by view id; each password check rereads the stored password,
	 * using "0000" when none is saved.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			String strPwd;

			switch (view.getId()) {
			case R.id.button_pg_switch:
				SharedPreferences sp = getActivity().getSharedPreferences(
						SHARE_FILE, Context.MODE_PRIVATE);
				// Flips the stored flag and sets the switch image and mLayoutPG visibility to
				// match the new value; commit writes it synchronously.
				Boolean isOn = sp.getBoolean(SHARE_PARENT_CONTROL, false);
				SharedPreferences.Editor editor = sp.edit();
				if (isOn) {
					mLayoutPG.setVisibility(View.INVISIBLE);
					mBtnPGSwitch
							.setBackgroundResource(R.drawable.btn_pg_off);
					editor.putBoolean(SHARE_PARENT_CONTROL, false);
				} else {
					mLayoutPG.setVisibility(View.VISIBLE);
					mBtnPGSwitch
							.setBackgroundResource(R.drawable.btn_pg_on);
					editor.putBoolean(SHARE_PARENT_CONTROL, true);
				}
				editor.commit();
				break;
				
			case R.id.btn_pg_pwd_ok:
				SharedPreferences sp1 = getActivity().getSharedPreferences(
						SHARE_FILE, Context.MODE_PRIVATE);
				strPwd = sp1.getString(SHARE_PARENT_PWD, "0000");
				if (mEditPGPwd.getText().toString().equals(strPwd)) {
					// input pwd is right,next show rating 
					HidePwdDialog();
					ShowRatingView();
				} else {
					// pwd is wrong,reinput pwd 
					mTextPwdDesc.setVisibility(View.VISIBLE);
					mEditPGPwd.setBackgroundResource(R.drawable.edit_pg_bg_error);
				}
				break;
				
			case R.id.btn_pg_change_pwd:
				HidePwdDialog();
				ShowNewPwdDialog();
				break;
				
			case R.id.btn_pg_change_ok:
				SharedPreferences sp2 = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
				strPwd = sp2.getString(SHARE_PARENT_PWD, "0000");
				// The new password is saved only when the old one matches and both new-password
				// fields agree; the user is then sent back to the password panel to enter it.
				if(mEditPGOldPwd.getText().toString().equals(strPwd)) {
			    	//old pwd is right, check the retyped new pwd
					String strNewPwd = mEditPGNewPwd.getText().toString();
					if(mEditPGRetypePwd.getText().toString().equals(strNewPwd)) {
						// new pwd is ok, back to pwd dialog
						HideNewPwdDialog();
						SharedPreferences.Editor editorNewPwd = sp2.edit();
						editorNewPwd.putString(SHARE_PARENT_PWD, strNewPwd);
						editorNewPwd.commit();
						ShowPwdDialog();
					} else {
						mTextPwdDesc.setVisibility(View.VISIBLE);
						mEditPGNewPwd.setBackgroundResource(R.drawable.edit_pg_bg_error);
						mEditPGRetypePwd.setBackgroundResource(R.drawable.edit_pg_bg_error);
					}
				} else {
					//old pwd is wrong, reinput pwd 
					mTextPwdDesc.setVisibility(View.VISIBLE);
					mEditPGOldPwd.setBackgroundResource(R.drawable.edit_pg_bg_error);
				}
				break;
			}
		}
	};
	
	/**
	 * Reads the six dimensions by name with the rating names in abb, then interleaves them row by
	 * row into a fresh mArrayPG; each returned array must have at least six entries, or the loop
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private void loadRatingData() {
		dm[0] = TVDimension.selectByName(getActivity(), 1, "All");
		Rating_status_ALL = dm[0].getLockStatus(abb);
		dm[1] = TVDimension.selectByName(getActivity(), 1, "Fantasy violence");
		Rating_status_FV = dm[1].getLockStatus(abb);
		dm[2] = TVDimension.selectByName(getActivity(), 1, "Violence");
		Rating_status_V = dm[2].getLockStatus(abb);
		dm[3] = TVDimension.selectByName(getActivity(), 1, "Sex");
		Rating_status_S = dm[3].getLockStatus(abb);
		dm[4] = TVDimension.selectByName(getActivity(), 1, "Language");
		Rating_status_L = dm[4].getLockStatus(abb);
		dm[5] = TVDimension.selectByName(getActivity(), 1, "Dialogue");
		Rating_status_D = dm[5].getLockStatus(abb);

		mArrayPG = new ArrayList<Integer>();
		for(int index=0; index < 6; index++) { // row
	        mArrayPG.add(Rating_status_ALL[index]);
	        mArrayPG.add(Rating_status_FV[index]);
	        mArrayPG.add(Rating_status_V[index]);
	        mArrayPG.add(Rating_status_S[index]);
	        mArrayPG.add(Rating_status_L[index]);
	        mArrayPG.add(Rating_status_D[index]);
	    }
	}
	
	/**
	 * Splits mArrayPG back into the six column arrays (index%6 picks the array, index/6 the
	 * rating) and stores each through the dm entry it came from, so loadRatingData must have run
	 * first.
	 */
	private void updateRatingData() {
		int i,j;

		Log.d(TAG, "mArrayPG.size()="+mArrayPG.size()); 
		for(int index=0; index < mArrayPG.size() ; index++ ) {
			i=index%6;
			j=index/6;
			Log.d(TAG,String.format("index=%d,column=%d,row=%d ",index,i,j));
			switch(i) {
			case 0:
				Rating_status_ALL[j] = mArrayPG.get(index);
				break;
			case 1:
				Rating_status_FV[j] = mArrayPG.get(index);
				break;
			case 2:
				Rating_status_V[j] = mArrayPG.get(index);
				break;
			case 3:
				Rating_status_S[j] = mArrayPG.get(index);
				break;
			case 4:
				Rating_status_L[j] = mArrayPG.get(index);
				break;
			case 5:
				Rating_status_D[j] = mArrayPG.get(index);
				break;
			default:
				break;
			}
		}
		dm[0].setLockStatus(abb, Rating_status_ALL);
		dm[1].setLockStatus(abb, Rating_status_FV);
		dm[2].setLockStatus(abb, Rating_status_V);
		dm[3].setLockStatus(abb, Rating_status_S);
		dm[4].setLockStatus(abb, Rating_status_L);
		dm[5].setLockStatus(abb, Rating_status_D);
	}

}
