/*
 * Sends a byte payload to a device on a background thread, either over a Bluetooth RFCOMM socket
 * or through USB bulk transfers. Each constructor fixes kind and stores its transport objects in
 * target and param, which run casts back according to kind. Every path through run posts exactly
 * one notifier to the activity's UI thread with the callback and a code: 0 for Bluetooth success
 * or failure, 1 for USB success, 2 for USB failure.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.example.multistorebilling.MainActivity;

import java.io.OutputStream;
import java.util.Arrays;

public final class DeviceSendTask implements Runnable {

    /**
     * 0 selects the Bluetooth path; any other value takes the USB path in run.
     */
    public final int kind;
    /**
     * Holds a BluetoothAdapter when kind is 0 and a UsbDevice otherwise; param holds the MAC
     * string or the UsbManager. The constructors keep these types matched to kind, and the casts
     * in run sit outside the try blocks.
     */
    public final Object target;
    public final Object param;
    public final byte[] payload;
    public final UiCallback callback;
    public final MainActivity activity;

    public DeviceSendTask(BluetoothAdapter adapter, String mac,
                          MainActivity activity, byte[] payload, UiCallback callback) {
        this.kind = 0;
        this.target = adapter;
        this.param = mac;
        this.activity = activity;
        this.payload = payload;
        this.callback = callback;
    }

    public DeviceSendTask(UiCallback callback, UsbDevice device, UsbManager usbManager,
                          MainActivity activity, byte[] payload) {
        this.kind = 1;
        this.target = device;
        this.param = usbManager;
        this.payload = payload;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BluetoothAdapter adapter = (BluetoothAdapter) this.target;
                String mac = (String) this.param;
                BluetoothDevice device;
                BluetoothSocket socket = null;
                OutputStream out;
                try {
                    device = adapter.getRemoteDevice(mac);
                    // Discovery is stopped before connecting because an ongoing scan slows down
                    // RFCOMM connections.
                    adapter.cancelDiscovery();
                    socket = device.createRfcommSocketToServiceRecord(this.activity.SPP_UUID);
                    socket.connect();
                    out = socket.getOutputStream();
                    // Send in 1 KiB chunks with a short pause so the receiver can keep up
                    int off = 0;
                    while (off < this.payload.length) {
                        // For a 2500-byte payload this writes 1024, 1024 and 452 bytes, with each
                        // chunk flushed and followed by a 15 ms pause.
                        int len = Math.min(1024, this.payload.length - off);
                        out.write(this.payload, off, len);
                        out.flush();
                        off += len;
                        Thread.sleep(15L);
                    }
                    // Waits before reporting success so the last bytes have time to leave before
                    // the finally block closes the socket.
                    Thread.sleep(300L);
                    this.activity.runOnUiThread(new SuccessNotifier(this.callback, 0));
                } catch (Exception e) {
                    // Any failure from lookup to write ends here with code 0, the same code the
                    // success path uses.
                    this.activity.runOnUiThread(new ErrorNotifier(this.callback, e, 0));
                } finally {
                    if (socket != null)
                        try { socket.close(); } catch (Exception ignored) { }
                }
                return;
            }
            default: {
                UsbDevice device = (UsbDevice) this.target;
                UsbManager usb = (UsbManager) this.param;
                UsbInterface printerIf;
                UsbEndpoint out;
                try {
                    int idx;
                    // Interface 0 is the fallback when no printer-class interface exists; a device
                    // with no interfaces throws here and is reported with code 2.
                    printerIf = device.getInterface(0);
                    int ifCount = device.getInterfaceCount();
                    // Prefer an interface of the USB printer class
                    for (idx = 0; idx < ifCount; idx++) {
                        if (device.getInterface(idx).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                            printerIf = device.getInterface(idx);
                            break;
                        }
                    }
                    // Endpoint 0 is likewise the fallback when no bulk OUT endpoint is found.
                    out = printerIf.getEndpoint(0);
                    int epCount = printerIf.getEndpointCount();
                    // Prefer a bulk endpoint going host-to-device
                    for (idx = 0; idx < epCount; idx++) {
                        UsbEndpoint ep = printerIf.getEndpoint(idx);
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                                && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            out = ep;
                            break;
                        }
                    }
                    UsbDeviceConnection conn = usb.openDevice(device);
                    if (conn == null)
                        throw new IllegalStateException("Cannot open USB device");
                    try {
                        // Passing true forces any kernel driver off the interface so this
                        // connection can use it.
                        conn.claimInterface(printerIf, true);
                        int off = 0;
                        while (off < this.payload.length) {
                            // For a 10000-byte payload this sends slices of 4096, 4096 and 1808
                            // bytes.
                            int len = Math.min(4096, this.payload.length - off);
                            int end = off + len;
                            // bulkTransfer here always reads from index 0 of its buffer, so each
                            // chunk is copied into its own array.
                            byte[] slice = Arrays.copyOfRange(this.payload, off, end);
                            // Each transfer waits at most 5000 ms; a negative result aborts the
                            // loop, and the connection is still closed by the finally block.
                            int sent = conn.bulkTransfer(out, slice, len, 5000);
                            if (sent < 0)
                                throw new IllegalStateException("USB transfer failed");
                            off = end;
                        }
                        conn.releaseInterface(printerIf);
                    } finally {
                        conn.close();
                    }
                    this.activity.runOnUiThread(new SuccessNotifier(this.callback, 1));
                } catch (Exception e) {
                    this.activity.runOnUiThread(new ErrorNotifier(this.callback, e, 2));
                }
                return;
            }
        }
    }
}
