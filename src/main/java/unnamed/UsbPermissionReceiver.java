/*
 * Waits for the answer to printUsb's USB permission request. On the first USB_PERMISSION_ACTION
 * broadcast it unregisters itself; if permission was granted it sends the bytes with a
 * DeviceSendTask on a new thread, which answers the callback, else it answers
 * USB_PERMISSION_DENIED.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.example.multistorebilling.MainActivity;

public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final UiCallback callback;
    public final UsbDevice device;
    public final UsbManager usbManager;
    public final MainActivity activity;
    public final byte[] payload;
    public boolean handled;

    public UsbPermissionReceiver(UiCallback callback, UsbDevice device, UsbManager usbManager,
                                 MainActivity activity, byte[] payload) {
        this.callback = callback;
        this.device = device;
        this.usbManager = usbManager;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!activity.USB_PERMISSION_ACTION.equals(intent.getAction()) || handled) return;
        handled = true;
        activity.unregisterReceiver(this);
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            new Thread(new DeviceSendTask(callback, device, usbManager, activity, payload)).start();
        } else {
            callback.error("USB_PERMISSION_DENIED", "USB permission was denied", null);
        }
    }
}
