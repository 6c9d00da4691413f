/*
 * Finds the first attached USB device whose vendor and product IDs match a fixed table, then
 * offers interface claiming, bulk and queued transfers, and closing through Android's UsbManager.
 * The device search runs once in the constructor. UsbDrv_SelectInterface must be called before any
 * transfer, because it opens the connection and fills mEndpointlist, which maps endpoint addresses
 * to endpoints. UsbDrv_Close releases that state again. Most methods return 0 when no device or
 * connection exists.
 */
package com.Syvorix.util;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

public class UsbDRV {

	private String TAG = "UsbDRV PadTV";
	private Context m_context;
	private UsbDevice mUsbdevice;
	private UsbManager mUsbManager;
	private UsbInterface mUsbInterface;
	private UsbDeviceConnection mUsbconnect;
	private SparseArray<UsbEndpoint> mEndpointlist;
	private boolean mbUsbFound = false;

	/**
	 * Parallel arrays: entry i of vendorId pairs with entry i of productId.
	 */
	int vendorId[] = new int[12];
	int productId[] = new int[12];

	private final int IdInterface = 0;
	private UsbEndpoint mUsbEndpoint;

	public UsbDRV(Context cntx) {

		mUsbdevice = null;
		mUsbInterface = null;
		mUsbconnect = null;
		m_context = cntx;
		mUsbManager = (UsbManager) m_context
				.getSystemService(Context.USB_SERVICE);
		// Supported tuner vendor/product ID pairs
		vendorId[0] = 0x48D;
		productId[0] = 0x9006;

		vendorId[1] = 0x48D;
		productId[1] = 0x9135;

		vendorId[2] = 0x187F;
		productId[2] = 0x0600;

		vendorId[3] = 0x187F;
		productId[3] = 0x0600;

		vendorId[4] = 0x1F4D;
		productId[4] = 0xA270;

		vendorId[5] = 0x572;
		productId[5] = 0xC688;

		vendorId[6] = 0x572;
		productId[6] = 0xC689;

		vendorId[7] = 0x48D;
		productId[7] = 0x9175;

		vendorId[8] = 0x1F4D;
		productId[8] = 0xA115;

		vendorId[9] = 0x1F4D;
		productId[9] = 0xA681;
	
		vendorId[10] = 0x572;
		productId[10] = 0xD811;
		
		vendorId[11] = 0x572;
		productId[11] = 0xD812;
		
		// The search stops at the first match, so with several matching devices the choice follows
		// the iteration order of UsbManager's device map.
		for (UsbDevice device : mUsbManager.getDeviceList().values()) {
			Log.d(TAG, "#### usb device" + device.getVendorId() + "#"
					+ device.getProductId());
			for (int i = 0; i < vendorId.length; i++) {
				if (device.getVendorId() == vendorId[i]
						&& device.getProductId() == productId[i]) {
					mUsbdevice = device;
					mbUsbFound = true;
					break;
				}
			}

			if (mbUsbFound)
				break;
		}

		mEndpointlist = new SparseArray<UsbEndpoint>();

	}

	public int UsbDrv_Init() {
		Log.d(TAG, "##UsbDrv_Init##");
		return 0;

	}

	/**
	 * Returns the connection's file descriptor, or 0 when no device was found or openDevice fails.
	 * claimInterface with force set to true disconnects any kernel driver from the interface.
	 */
	public int UsbDrv_SelectInterface(int bNumber) {

		int ret = 0;
		if (mUsbdevice == null)
			return ret;
		mEndpointlist.clear();

		Log.d(TAG, "##UsbDrv_SelectInterface:" + bNumber);
		mUsbconnect = mUsbManager.openDevice(mUsbdevice);
		// null without permission for the device
		if (mUsbconnect == null)
			return ret;

		mUsbInterface = mUsbdevice.getInterface(bNumber);

		mUsbconnect.claimInterface(mUsbInterface, true);

		int n = mUsbInterface.getEndpointCount();

		// Index endpoints by their address for later lookup
		for (int j = 0; j < n; j++) {
			UsbEndpoint endpoint = mUsbInterface.getEndpoint(j);
			// The key is the endpoint address including the direction bit, so an IN endpoint 1 is
			// looked up as 0x81.
			mEndpointlist.append(endpoint.getAddress(), endpoint);

		}

		ret = mUsbconnect.getFileDescriptor();
		Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>:claimInterface <<");
		return ret;
	}

	/**
	 * Queues one request of exactly one max packet and blocks in requestWait. If the completed
	 * request is this one, PacketSize bytes are copied to the start of buffer's backing array and
	 * PacketSize is returned; otherwise the result is 0.
	 */
	public int UsbDrv_QueueRead(int pipe, ByteBuffer buffer, int numBytes) {
		int res = 0;

		if (mUsbconnect == null)
			return 0;

		UsbEndpoint usbEndpoint = mEndpointlist.get(pipe);
		int PacketSize = usbEndpoint.getMaxPacketSize();
		ByteBuffer tmp = ByteBuffer.allocate(PacketSize);

		UsbRequest usbRequest = new UsbRequest();

		usbRequest.setClientData(this);

		usbRequest.initialize(mUsbconnect, usbEndpoint);

		usbRequest.queue(tmp, PacketSize);

		if (mUsbconnect.requestWait() == usbRequest) {
			System.arraycopy(tmp.array(), 0, buffer.array(), res, PacketSize);
			res = PacketSize;
			usbRequest.close();

		} else {
			usbRequest.close();
		}

		return res;
	}

	/**
	 * pipe is an endpoint address. With is_in 1, size bytes are read and put into buffer at its
	 * position. Otherwise size bytes are taken from buffer and sent. The result is bulkTransfer's
	 * byte count or negative status, or 0 when the address is unknown.
	 */
	public int UsbDrv_BulkTransfer(int pipe, ByteBuffer buffer, int size,
			int timeout, int is_in) {
		int res = 0;

		if (mUsbconnect == null)
			return 0;

		UsbEndpoint usbEndpoint = mEndpointlist.get(pipe);

		if (usbEndpoint != null) {
			if (is_in == 1) {
				byte[] src = new byte[size];

				res = mUsbconnect.bulkTransfer(usbEndpoint, src, size, timeout);
				buffer.put(src, 0, size);

			} else {

				byte[] dst = new byte[size];

				// get advances buffer's position and throws BufferUnderflowException if fewer than
				// size bytes remain.
				buffer.get(dst, 0, size);

				res = mUsbconnect.bulkTransfer(usbEndpoint, dst, size, timeout);

			}
		}

		return res;
	}

	public int UsbDrv_GetVendorId() {
		if (mUsbdevice == null) {
			return 0;
		}
		int vid = mUsbdevice.getVendorId();
		Log.d(TAG, "#### usb UsbDrv_GetVendorId:" + Integer.toHexString(vid));
		return vid;
	}

	public int UsbDrv_GetProductId() {
		if (mUsbdevice == null) {
			return 0;
		}
		int pid = mUsbdevice.getProductId();
		Log.d(TAG, "#### usb UsbDrv_GetProductId:" + Integer.toHexString(pid));
		return pid;
	}

	public int UsbDrv_GetInterfaceCount() {
		if (mUsbdevice == null)
			return 0;

		return mUsbdevice.getInterfaceCount();
	}

	public int UsbDrv_GetEpCount() {
		if (mUsbdevice == null)
			return 0;
		return mUsbInterface.getEndpointCount();

	}

	/**
	 * Returns 0 without a connection, 512 for an unknown endpoint address, and otherwise the
	 * endpoint's own maximum.
	 */
	public int UsbDrv_getMaxPacketSize(int ep) {
		int size = 512;
		if (mUsbconnect == null)
			return 0;

		UsbEndpoint usbEndpoint = mEndpointlist.get(ep);
		if (usbEndpoint != null) {
			size = usbEndpoint.getMaxPacketSize();

		}
		return size;

	}

	public int UsbDrv_Close() {
		if (mUsbconnect == null)
			return 0;

		mEndpointlist.clear();
		mUsbconnect.releaseInterface(mUsbInterface);
		mUsbconnect.close();

		// Nulling the connection makes later calls return 0. The device stays selected, so
		// UsbDrv_SelectInterface can open it again.
		mUsbconnect = null;
		return 0;

	}

	/**
	 * Null when the constructor found no matching device.
	 */
	public UsbDevice UsbDrv_getDevice() {
		return mUsbdevice;
	}

}
