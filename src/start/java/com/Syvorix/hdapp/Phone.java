package com.Syvorix.hdapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;

import com.Syvorix.tvservice.tvservice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does what the phone's system does for the app under Robolectric: mounts external storage with
 * free space, plugs in a USB tuner, serves tvservice's binder to bindService, runs the services
 * the app starts, and starts MainActivity through its lifecycle.
 */
public class Phone {
	/** The ATSC tuner; the default tuner is a DVB-T one from UsbDRV's list. */
	public static final String ATSC_TUNER = "1F4D:A681";
	public static final String DVBT_TUNER = "048D:9135";

	public final Application app = RuntimeEnvironment.getApplication();
	public final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
	public UsbDevice tuner;
	public ActivityController<MainActivity> activity;
	public final tvservice tvService;
	/**
	 * One controller is kept per service class. A second start reaches the running instance, as
	 * the system does.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * One counter serves all services, so start ids begin at 1 and keep rising across them.
	 */
	private int startId = 0;

	/** tuner: "vendor:product" in hex, or "none". */
	public Phone(String tuner) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This registers 4,000,000 blocks in total, 3,000,000 free and 3,000,000 available, so the
		// app sees room to record.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4000000, 3000000, 3000000);
		// "none" leaves tuner null, and the app sees no USB device.
		if (!"none".equals(tuner)) {
			String[] ids = tuner.split(":");
			// For example, "1F4D:A681" gives vendor 0x1F4D and product 0xA681. The parts are
			// parsed as hex, without a 0x prefix.
			this.tuner = new UsbDevice.Builder("/dev/bus/usb/001/002", Integer.parseInt(ids[0], 16), Integer.parseInt(ids[1], 16),
					0xff, 0, 0, "PadTV", "USB TV tuner", "1.0", new UsbConfiguration[0], null,
					false, false, false, false, false).build(new IUsbSerialReader.Stub() {
						@Override
						public String getSerial(String packageName) {
							return "0001";
						}
					});
			// true grants permission up front, so the app connects without asking.
			shadowOf(usbManager).addOrUpdateUsbDevice(this.tuner, true);
		}
		// tvservice is created before launch so that its binder can be registered below. Later
		// start commands reuse this controller.
		ServiceController<tvservice> tv = Robolectric.buildService(tvservice.class).create();
		services.put(tvservice.class, tv);
		tvService = tv.get();
		// A bindService call to this component receives this binder directly.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.Syvorix.hdapp", "com.Syvorix.tvservice.tvservice"), tv.get().onBind(new Intent()));
	}

	public MainActivity launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		run();
		return activity.get();
	}

	/** Runs what is due on the main looper and the services the app has started since. */
	@SuppressWarnings("unchecked")
	public void run() {
		// This idles first, so services started by work already queued are picked up in the loop.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> service = services.get(cls);
				if (service == null) {
					service = Robolectric.buildService(cls, intent).create();
					services.put(cls, service);
				}
				service.withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// This idles after each start, because a service's start command may start another
			// service.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the main looper and the clock run for that long, as the app's threads work. */
	public void runFor(long millis) {
		// Each 20 ms step sleeps in real time so the app's own threads progress, and moves the
		// looper clock by the same amount. For example, 2000 ms is 100 steps.
		for (long t = 0; t < millis; t += 20) {
			sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			run();
		}
	}

	/** Runs the main looper until the condition holds, for at most timeout milliseconds. */
	public boolean waitFor(Callable<Boolean> condition, long timeout) throws Exception {
		// The timeout is measured in real time, not by the looper clock.
		long end = System.nanoTime() + timeout * 1000000L;
		while (true) {
			run();
			if (condition.call()) {
				return true;
			}
			if (System.nanoTime() > end) {
				return false;
			}
			sleep(20);
		}
	}

	public void unplugTuner() {
		shadowOf(usbManager).removeUsbDevice(tuner);
		// The device is removed before the broadcast, so receivers that query usbManager already
		// find it gone.
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, tuner));
		run();
	}

	public void plugTuner(boolean permission) {
		shadowOf(usbManager).addOrUpdateUsbDevice(tuner, permission);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, tuner));
		run();
	}

	/** Ends the app as the system would: the activity, then the services. */
	public void shutdown() {
		if (activity != null) {
			// The activity ends first, so it unbinds before the services are destroyed.
			activity.pause().stop().destroy();
		}
		run();
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
