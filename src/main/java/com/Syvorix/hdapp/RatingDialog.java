/*
 * Prompts for the parental-control password in a dialog that cannot be cancelled, checking the
 * entry against the same "config" preference key ParentControlFragment writes, with "0000" when
 * none is stored. On a match it calls onRatingPwdInput on the host activity; on a mismatch it
 * empties the field so the user can retry.
 */
package com.Syvorix.hdapp;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class RatingDialog extends DialogFragment{
	private final String SHARE_FILE = "config";
	private final String SHARE_PARENT_CONTROL = "parent_control";
	private final String SHARE_PARENT_PWD = "parent_control_pwd";
    private Button mBtnOK;
    private EditText mEditPwd;

    public RatingDialog() {
    }

    /**
     * The hosting activity must implement this, since the OK handler casts getActivity() to it.
     */
    public static interface RatingDialogListener {
        void onRatingPwdInput();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	// The back key and touches outside the dialog do not dismiss it.
    	setCancelable(false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.rating_dialog, container);
        mBtnOK = (Button) view.findViewById(R.id.btn_rating_ok);
        mBtnOK.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			String strPwd;
    			SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
    			strPwd = sp.getString(SHARE_PARENT_PWD, "0000");
    			if(mEditPwd.getText().toString().equals(strPwd)) {
    				// Throws ClassCastException if the host activity does not implement
    				// RatingDialogListener; the dialog does not dismiss itself here.
    				RatingDialogListener activity = (RatingDialogListener) getActivity();
    	            activity.onRatingPwdInput();
    			} else {
    				//clear pwd input
    				mEditPwd.setText("");
    			}
    		}
    	});
        mEditPwd = (EditText) view.findViewById(R.id.edit_pwd);
        mEditPwd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditPwd.setBackgroundResource(R.drawable.edit_pg_bg);
				return false;
			}
		});
        SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
		String strPwd = sp.getString(SHARE_PARENT_PWD, "0000");
		// The hint shows "0000" only while the stored password is still the default.
		if(strPwd.equals("0000"))
			mEditPwd.setHint("0000");
        return view;
    }
}
