/*
 * Stand-in for ShareSDK's share page: a plain page listing what would be shared, with the image
 * to share. It runs the AuthorizeAdapter registered for it in the manifest, as ShareSDK does.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class SharePage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle content = getIntent().getExtras();
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("Share");
		page.addView(title);
		for (String key : new String[] {"title", "titleUrl", "text", "url", "comment", "site", "siteUrl", "imagePath"}) {
			TextView line = new TextView(this);
			line.setText(key + ": " + content.getString(key, ""));
			page.addView(line);
		}
		ImageView image = new ImageView(this);
		image.setImageBitmap(BitmapFactory.decodeFile(content.getString("imagePath")));
		page.addView(image);
		setContentView(page);

		try {
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			String adapterName = info.metaData == null ? null : info.metaData.getString("AuthorizeAdapter");
			if (adapterName != null) {
				AuthorizeAdapter adapter = (AuthorizeAdapter) Class.forName(adapterName).newInstance();
				adapter.setTitleLayout(title);
				adapter.onCreate();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
