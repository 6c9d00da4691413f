/*
 * Runs the upgrade page against a local JDK HttpServer on a free port. serve() zips one APK entry,
 * serves update.txt from updateTxt, the zip, and a path that always answers 404, then points the
 * "update_url" preference at the server. publish writes the JSON record the version check reads.
 * The tests then check the version text, notifications, unzipped APK and install intent, MD5
 * failure, lack of free space, a failed download and retry, no newer version, an unreachable
 * server, no network, and the About version.
 */
package com.Syvorix.hdapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ProgressBar;

import com.rensatia.upgrade.UpgradeService;
import com.rensatia.upgrade.Utils.MD5;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Settings > Upgrade against an update server served on this machine, and About. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends AppTestBase {
	/**
	 * Positions handed to openSetting for the Upgrade and About pages.
	 */
	private static final int SETTING_UPGRADE = 1, SETTING_ABOUT = 2;
	/**
	 * The APK's expected bytes, compared with the file the app extracts from the zip.
	 */
	private static final byte[] APK = "new PadTV apk".getBytes(StandardCharsets.UTF_8);

	private HttpServer server;
	private byte[] zip;
	/**
	 * volatile because the server's handler threads read it while the test thread rewrites it
	 * through publish.
	 */
	private volatile String updateTxt;
	/**
	 * Request counters let tests prove whether a download was attempted, retried, or skipped.
	 */
	private final AtomicInteger zipRequests = new AtomicInteger(), missingRequests = new AtomicInteger();

	@Before
	public void serve() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("padtv-1.0.2.apk"));
			out.write(APK);
		}
		zip = bytes.toByteArray();
		// Port 0 lets the system pick a free port; url() reads back the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update.txt", x -> reply(x, updateTxt.getBytes(StandardCharsets.UTF_8)));
		server.createContext("/padtv.zip", x -> {
			zipRequests.incrementAndGet();
			reply(x, zip);
		});
		server.createContext("/missing.zip", x -> {
			missingRequests.incrementAndGet();
			// A length of -1 sends the 404 with no body.
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		server.start();
		// commit() stores the URL before any activity starts and reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString("update_url", url("/update.txt")).commit();
	}

	private static void reply(com.sun.net.httpserver.HttpExchange x, byte[] body) throws java.io.IOException {
		// The declared length matches the body, and closing the stream completes the exchange.
		x.sendResponseHeaders(200, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void publish(int verCode, long size, String md5, String zipPath) {
		// For verCode 2 this gives verName "1.0.2"; the entry name "padtv-1.0.2" stays fixed
		// whatever the version.
		updateTxt = "[{\"appname\":\"padtv\",\"verCode\":\"" + verCode + "\",\"verName\":\"1.0." + verCode + "\",\"size\":" + size
				+ ",\"apkname\":\"padtv-1.0.2\",\"downloadUrl\":\"" + url(zipPath) + "\",\"md5\":\"" + md5
				+ "\",\"desc\":\"Faster channel switching\"}]\n";
	}

	private void publishNewVersion() throws Exception {
		// md5sum takes a file path, so the zip is written to a temporary file just long enough to
		// hash it.
		File tmp = File.createTempFile("padtv", ".zip");
		Files.write(tmp.toPath(), zip);
		publish(2, zip.length, new MD5().md5sum(tmp.getPath()), "/padtv.zip");
		tmp.delete();
	}

	private boolean versionShows(int res, Object... args) throws Exception {
		// For example, upgrade_desc formatted with "1.0.1" and "1.0.2"; polling for up to 5 s
		// covers the check finishing after the page opens.
		String expected = String.format(activity.getString(res), args);
		return phone.waitFor(() -> text(R.id.text_version).equals(expected), 5000);
	}

	private Notification notification(int id) {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The shadow returns the notification posted under this id, or null if there is none.
		return shadowOf(nm).getNotification(id);
	}

	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void newVersionIsShownNotifiedDownloadedCheckedAndInstalled() throws Exception {
		publishNewVersion();
		start(Phone.DVBT_TUNER, false);
		openSetting(SETTING_UPGRADE);
		assertTrue(versionShows(R.string.upgrade_desc, "1.0.1", "1.0.2"));
		assertEquals("Faster channel switching", text(R.id.text_desc));
		assertTrue(shown(R.id.button_upgrade));
		assertEquals(activity.getString(R.string.download_new_version), shadowOf(notification(1)).getContentText());

		click(R.id.button_upgrade);
		File apk = new File(Environment.getExternalStorageDirectory(), "padtv-1.0.2.apk");
		// Waits for the extracted APK and the install intent together, allowing 10 s for download
		// and unzip.
		assertTrue(phone.waitFor(() -> apk.exists() && nextStartedIsInstallOf(apk), 10000));
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		// Only the extracted APK remains; the downloaded zip is removed.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "padtv-1.0.2.zip").exists());
		assertEquals(100, ((ProgressBar) view(R.id.progress_upgrade)).getProgress());
		// apk_ver records the verCode of the kept APK, which lets the next check reuse it.
		assertEquals(2, activity.getSharedPreferences("config", Context.MODE_PRIVATE).getLong("apk_ver", 0));

		// the next check installs the kept apk without downloading it again
		pressBack();
		openSetting(SETTING_UPGRADE);
		assertTrue(phone.waitFor(() -> nextStartedIsInstallOf(apk), 5000));
		// The counter is still 1, so the second install used the kept file.
		assertEquals(1, zipRequests.get());

		// a new-version broadcast whose message is still queued when the page goes
		activity.sendBroadcast(new Intent(UpgradeService.ACTION_UPDATE_NEW_VERSION).putExtra(UpgradeService.UPDATE_VERSION_NAME, "1.0.2"));
		pressBack();
		assertFalse(shown(R.id.text_version));
	}

	/**
	 * Kept across polls because getNextStartedActivity removes each intent as it returns it.
	 */
	private Intent install;

	private boolean nextStartedIsInstallOf(File apk) {
		Intent intent = nextStarted();
		if (intent != null) {
			install = intent;
		}
		return install != null && Intent.ACTION_VIEW.equals(install.getAction())
				&& "application/vnd.android.package-archive".equals(install.getType())
				&& ("file://" + apk.getPath()).equals(install.getDataString());
	}

	private boolean failureNotified() {
		// The notification must exist and carry the failure text.
		return notification(1) != null && activity.getString(R.string.downlaod_failed).equals(shadowOf(notification(1)).getContentText());
	}

	@Test
	public void downloadErrorsInstallNothing() throws Exception {
		start(Phone.DVBT_TUNER, false);
		// wrong MD5: the download is deleted and the failure reported
		publish(2, zip.length, "00000000000000000000000000000000", "/padtv.zip");
		openSetting(SETTING_UPGRADE);
		assertTrue(versionShows(R.string.upgrade_desc, "1.0.1", "1.0.2"));
		click(R.id.button_upgrade);
		assertTrue(phone.waitFor(() -> zipRequests.get() == 1 && failureNotified(), 10000));
		assertTrue(versionShows(R.string.downlaod_failed));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "padtv-1.0.2.zip").exists());
		assertNull(nextStarted());
		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
		pressBack();

		// not enough free space: says so and downloads nothing
		publish(2, 1L << 45, "00000000000000000000000000000000", "/padtv.zip");
		openSetting(SETTING_UPGRADE);
		assertTrue(versionShows(R.string.upgrade_desc, "1.0.1", "1.0.2"));
		click(R.id.button_upgrade);
		assertTrue(versionShows(R.string.no_free_space_msg));
		// Still 1, so no second download was attempted.
		assertEquals(1, zipRequests.get());
		pressBack();

		// a failed download posts the failure notification, and Upgrade tries again
		publish(2, zip.length, "00000000000000000000000000000000", "/missing.zip");
		openSetting(SETTING_UPGRADE);
		assertTrue(versionShows(R.string.upgrade_desc, "1.0.1", "1.0.2"));
		click(R.id.button_upgrade);
		assertTrue(phone.waitFor(() -> failureNotified(), 10000));
		assertTrue(versionShows(R.string.downlaod_failed));
		click(R.id.button_upgrade);
		// Reaching 2 shows that a second press of Upgrade made a fresh request.
		assertTrue(phone.waitFor(() -> missingRequests.get() == 2, 10000));
		assertNull(nextStarted());
	}

	@Test
	public void checkSaysLatestVersionConnectFailedOrNoNetwork() throws Exception {
		start(Phone.DVBT_TUNER, false);
		// verCode 1 is no newer than the installed 1.0.1, so the page reports it is up to date and
		// offers no button.
		publish(1, zip.length, "", "/padtv.zip");
		openSetting(SETTING_UPGRADE);
		assertTrue(versionShows(R.string.old_version));
		assertFalse(shown(R.id.button_upgrade));
		pressBack();

		// With the server stopped, the check cannot connect.
		server.stop(0);
		openSetting(SETTING_UPGRADE);
		assertTrue(versionShows(R.string.connect_service_fail));
		pressBack();

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		openSetting(SETTING_UPGRADE);
		// With no active network the message is there at once, so it is read without waiting.
		assertEquals(activity.getString(R.string.no_network), text(R.id.text_version));
	}

	@Test
	public void aboutShowsTheVersionName() {
		start(Phone.DVBT_TUNER, false);
		openSetting(SETTING_ABOUT);
		// About shows the same installed version that the upgrade checks compare against.
		assertEquals("1.0.1", text(R.id.text_about_version));
	}
}
