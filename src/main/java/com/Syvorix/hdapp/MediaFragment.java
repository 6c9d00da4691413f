/*
 * Shows a slide-in panel that lists the .ts recordings in one folder on external storage, shows
 * how much storage is free and used, plays a recording when it is tapped, and deletes a named
 * recording after the user confirms in a dialog. showMediaFragment rescans the folder into a list
 * of maps. That same list backs the adapter, so the scan, the delete handler and the handler
 * message all refresh the view with notifyDataSetChanged. onCreateView must run before
 * showMediaFragment, hideMediaFragment or showDialog, because it creates the list, the adapter and
 * the panel views.
 */
package com.Syvorix.hdapp;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaFragment extends Fragment {

	private static String TAG = "MediaFragment";

	private RelativeLayout mLayoutMedia;
	private ListView mListMedia;
	private ProgressBar mProgressStorage;
	private TextView mTextStorage;

	/**
	 * Each map holds media_path, media_icon, media_name, media_date and media_duration, but the
	 * adapter binds only icon, name and date to views.
	 */
	private ArrayList<HashMap<String, Object>> mArrayMeida;

	private MediaAdapter mAdapterMeida;

	private final int MSG_UPDATE_MEDIA_LIST = 0x000d;

	/**
	 * Folder name appended to the external storage root to form the directory that is scanned.
	 */
	private final String PATH_MEDIA = "PADTV_HD_media";

	/**
	 * Non-null only while a dialog is open. onDismiss clears it, and both button handlers check it
	 * before acting.
	 */
	AlertDialog popupDlg;
	/**
	 * Holds the display name to delete, which is the file name without ".ts". It is set only when
	 * the bundle type is 0.
	 */
	private String mDialogValue;
	private int mDialogType;
	private LayoutInflater mLayoutInflater = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.media, container, false);

		mLayoutMedia = (RelativeLayout) view.findViewById(R.id.layout_media);
		mListMedia = (ListView) view.findViewById(R.id.list_media);
		mProgressStorage = (ProgressBar) view
				.findViewById(R.id.progress_storage);
		mTextStorage = (TextView) view.findViewById(R.id.text_storage);

		mListMedia.setOnItemClickListener(mMediaClickListener);

		mArrayMeida = new ArrayList<HashMap<String, Object>>();
		// The adapter receives this same list instance, so in-place changes show up after
		// notifyDataSetChanged.
		mAdapterMeida = new MediaAdapter(getActivity(), mArrayMeida,
				R.layout.media_item, new String[] { "media_icon", "media_name",
						"media_date" }, new int[] { R.id.image_media,
						R.id.text_media_name, R.id.text_media_time });
		mListMedia.setAdapter(mAdapterMeida);

		// The panel stays hidden until showMediaFragment runs.
		mLayoutMedia.setVisibility(View.GONE);

		return view;
	}

	public void showMediaFragment() {
		Log.d(TAG, "showMediaFragment");

		// Scans on the calling thread. getMediaFiles clears the list first, so repeated calls
		// never duplicate entries.
		getMediaFiles(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + PATH_MEDIA);
		mAdapterMeida.notifyDataSetChanged();
		getStorageSpace();

		mLayoutMedia.setVisibility(View.VISIBLE);
		Animation animPopup = AnimationUtils.loadAnimation(getActivity(),
				R.anim.right_in);
		mLayoutMedia.startAnimation(animPopup);
	}

	public void hideMediaFragment() {
		Animation animPopup = AnimationUtils.loadAnimation(getActivity(),
				R.anim.right_out);
		mLayoutMedia.startAnimation(animPopup);
		// Visibility becomes GONE right after the out animation starts, not when it ends.
		mLayoutMedia.setVisibility(View.GONE);
	}

	AdapterView.OnItemClickListener mMediaClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			try {
				// The tapped position indexes the backing list directly, which is in listFiles
				// order. The file is passed to viewer apps as an MPEG transport stream.
				intent.setDataAndType(
						Uri.fromFile(new File(mArrayMeida.get(position).get("media_path")
								.toString())), "video/mp2ts");
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.d(TAG, "" + e);
				// If no app handles the intent, the method returns early and the panel stays
				// visible.
				return;
			}
			// The panel is hidden only after a viewer was launched.
			mLayoutMedia.setVisibility(View.GONE);
		}
	};

	public void showDialog(Bundle bundle) {
		// A missing type defaults to 0, the delete case. Only that case sets the target name and
		// the prompt text.
		mDialogType = bundle.getInt("type", 0);
		if (mDialogType == 0)
			mDialogValue = bundle.getString("media_name");

		popupDlg = new AlertDialog.Builder(getActivity()).create();
		popupDlg.show();
		if (mLayoutInflater == null)
			mLayoutInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(R.layout.custom_dialog, null);
		popupDlg.addContentView(view, new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView text_dialog = (TextView) view.findViewById(R.id.text_dialog);
		if (mDialogType == 0)
			text_dialog.setText(getActivity().getResources().getString(
					R.string.dialog_delete_text));
		Button btnOk = (Button) view.findViewById(R.id.button_ok);
		Button btnCancel = (Button) view.findViewById(R.id.button_cancel);

		if (btnOk != null) {
			btnOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (popupDlg != null) {
						// Compares each entry's display name with the stored name. If deleting one
						// match fails, the loop goes on to later matches. Either way the dialog
						// closes.
						for (int i = 0; i < mArrayMeida.size(); i++) {
							HashMap<String, Object> map = mArrayMeida.get(i);
							if (mDialogValue.equals(map.get("media_name")
									.toString())) {
								String path = mArrayMeida.get(i).get("media_path")
										.toString();
								File file = new File(path);
								if (file.exists()) {
									if (file.isFile() && file.delete()) {
										// The entry leaves the list only when the regular file
										// was deleted. The loop breaks right after the removal,
										// so it never skips an index.
										mArrayMeida.remove(i);
										mAdapterMeida.notifyDataSetChanged();
										break;
									}
								}
							}
						}
						popupDlg.dismiss();
					}
				}
			});
		}

		if (btnCancel != null) {
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (popupDlg != null) {
						popupDlg.dismiss();
					}
				}
			});
		}

		popupDlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the reference turns later clicks into no-ops until the next showDialog.
				popupDlg = null;
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void getStorageSpace() {
		String sdcard = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(sdcard)) {
			StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
					.getAbsolutePath());

			long bsize = statFs.getBlockSize();
			long bcount = statFs.getBlockCount();
			long availBolck = statFs.getAvailableBlocks();

			// Integer division truncates. For example, with 4096-byte blocks and 8,388,608 blocks
			// the total is 32, and 2,000,000 available blocks give 7, so the text reads "7GB/32GB"
			// and the progress is 700/32 = 21.
			int total = (int) (bsize * bcount / 1024 / 1024 / 1024);
			int availSize = (int) (availBolck * bsize / 1024 / 1024 / 1024);

			mTextStorage.setText(availSize + "GB/" + total + "GB");
			// storage below 1GB rounds total down to 0
			mProgressStorage.setProgress(total > 0 ? availSize * 100 / total : 0);
		}
	}

	private void getMediaFiles(String pmtPath) {
		mArrayMeida.clear();
		File dir = new File(pmtPath);
		if (dir.exists()) {
			// The filter also accepts directories, which is why the loop below skips them.
			File[] files = dir.listFiles(new TSFileFilter());
			// listFiles returns null when the path is not a readable directory.
			if (files != null && files.length > 0) {
				for (File f : files) {
					if (f.isDirectory()) {
						continue;
					}
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("media_path", f.getPath());
					Bitmap bitmap = getVideoThumbnail(f.getPath(), 160, 100,
							MediaStore.Images.Thumbnails.MICRO_KIND);
					map.put("media_icon", bitmap);
					// strip the ".ts" extension
					String name = f.getName();
					name = name.substring(0, name.length() - 3);
					map.put("media_name", name);

					Date dateTime = new Date(f.lastModified());
					final SimpleDateFormat format = new SimpleDateFormat(
							"yyyy/MM/dd HH:mm:ss");
					String str_date = format.format(dateTime);
					map.put("media_date", str_date);

					// Stores the size in mebibytes with two decimals, for example 5,767,168 bytes
					// becomes "5.50MB".
					double f_duration = (double) f.length() / 1024 / 1024;
					String s_duration = String.format("%.2fMB", f_duration);
					map.put("media_duration", s_duration);

					mArrayMeida.add(map);
					// Sends one message per added file. Each is handled later on the handler's
					// looper and refreshes the list again.
					mUpdateUIHandler.sendEmptyMessage(MSG_UPDATE_MEDIA_LIST);
				}
			}
		}
	}

	// no thumbnail is generated; always returns null
	private Bitmap getVideoThumbnail(String videoPath, int width, int height,
			int kind) {
		return null;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment.
	 */
	Handler mUpdateUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_MEDIA_LIST:
				mAdapterMeida.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	public class TSFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			// The suffix check is case-sensitive, so a name ending in ".TS" is not listed.
			return file.isDirectory() || file.getName().endsWith(".ts");
		}
	}
}
