/*
 * Tests the printing methods against fakes: UsbHost replaces the system USB service so a test
 * controls attached devices, permission and bulk transfers, and Robolectric's Bluetooth shadows
 * supply an RFCOMM socket whose output is a SocketSink. USB tests cover listing printers, slicing
 * a payload onto the printer interface's bulk OUT endpoint, a missing device, the permission
 * broadcast and a failed transfer. Bluetooth tests cover chunked writes, the BUSY guard shared
 * with the file dialogs, the runtime permission request and a failed connect.
 */
package com.example.multistorebilling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.example.multistorebilling.RecordingCallback.call;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;


@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    static final String PRINTER = "/dev/bus/usb/001/004";
    static final String MAC = "00:11:22:AA:BB:CC";
    /**
     * Requested at runtime with request code 7104 when not already granted.
     */
    static final String[] BLUETOOTH_CONNECT = {"android.permission.BLUETOOTH_CONNECT"};

    /** The USB host: attached devices, the permission state, and connections that record bulk transfers. */
    static final class UsbHost extends UsbManager {
        final HashMap<String, UsbDevice> devices = new HashMap<>();
        /**
         * True lets printUsb send straight away; false makes it request permission, and the
         * PendingIntent is kept so the test can answer it.
         */
        boolean permitted = true;
        /**
         * When set, every bulkTransfer returns -1, the failure value for a USB transfer.
         */
        boolean failing;
        PendingIntent permissionRequest;
        UsbEndpoint endpoint;
        final List<Integer> transfers = new ArrayList<>();
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();

        UsbHost(Context context) {
            // The underlying service is null; the overridden methods answer from the fields
            // instead.
            super(context, null);
        }

        @Override
        public HashMap<String, UsbDevice> getDeviceList() {
            return devices;
        }

        @Override
        public boolean hasPermission(UsbDevice device) {
            return permitted;
        }

        @Override
        public void requestPermission(UsbDevice device, PendingIntent pi) {
            permissionRequest = pi;
        }

        @Override
        public UsbDeviceConnection openDevice(UsbDevice device) {
            return new UsbDeviceConnection(device) {
                @Override
                public int bulkTransfer(UsbEndpoint to, byte[] buffer, int length, int timeout) {
                    if (failing) return -1;
                    endpoint = to;
                    transfers.add(length);
                    sent.write(buffer, 0, length);
                    return length;
                }
            };
        }
    }

    /** The printer's end of an RFCOMM socket: records each write. */
    static final class SocketSink extends PipedOutputStream {
        final List<Integer> writes = new ArrayList<>();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            writes.add(len);
            bytes.write(b, off, len);
        }
    }

    MainActivity activity;
    UsbHost usb;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Installs the fake on the activity's base context so the activity's lookups of
        // USB_SERVICE return it.
        usb = new UsbHost(activity);
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).setSystemService(Context.USB_SERVICE, usb);
    }

    /** A device with one interface per class, each with a bulk IN endpoint and then a bulk OUT one. */
    static UsbDevice device(String name, String product, int... interfaceClasses) {
        Parcelable[] interfaces = new Parcelable[interfaceClasses.length];
        for (int i = 0; i < interfaces.length; i++) {
            UsbInterface intf = new UsbInterface(i, 0, null, interfaceClasses[i], 0, 0);
            // 0x81 + i has the IN direction bit set, 1 + i is the OUT address, type 2 is bulk and
            // 64 the packet size; with classes (3, 7) the printer interface is index 1 and its OUT
            // address is 2.
            intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81 + i, 2, 64, 0), new UsbEndpoint(1 + i, 2, 64, 0)});
            interfaces[i] = intf;
        }
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(interfaces);
        // The vendor and product ids set here are the ones listUsbPrinters is expected to report.
        return new UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "Shop", product, "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    static byte[] payload(int size) {
        byte[] bytes = new byte[size];
        // Each byte differs from its neighbours so a misplaced slice is caught; i * 7 wraps past
        // 255, e.g. i = 40 gives 280, stored as 24.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 7);
        return bytes;
    }

    @Test
    public void listsOnlyPrinters() {
        // Interface class 7 is the USB printer class and 3 is HID, so only the first device is
        // listed.
        usb.devices.put(PRINTER, device(PRINTER, "TM-T20", 7));
        usb.devices.put("/dev/bus/usb/001/005", device("/dev/bus/usb/001/005", "Keyboard", 3));
        assertEquals(List.of(Map.of("deviceName", PRINTER, "name", "TM-T20", "vendorId", 0x0416, "productId", 0x5011)),
                call(activity, "listUsbPrinters", null).value);

        // With a null product name the entry's name falls back to the device name, and a device
        // with two printer interfaces is still listed once.
        usb.devices.put(PRINTER, device(PRINTER, null, 7, 7));
        assertEquals(List.of(Map.of("deviceName", PRINTER, "name", PRINTER, "vendorId", 0x0416, "productId", 0x5011)),
                call(activity, "listUsbPrinters", null).value);
    }

    @Test
    public void printUsbSendsSlicesToThePrinterInterfacesBulkOutEndpoint() throws Exception {
        // The printer interface comes second, so using the first interface would show up as
        // address 1 instead of 2.
        usb.devices.put(PRINTER, device(PRINTER, "TM-T20", 3, 7));
        byte[] bytes = payload(10000);
        assertEquals(true, call(activity, "printUsb", Map.of("deviceName", PRINTER, "bytes", bytes)).await().value);
        // Transfers are at most 4096 bytes: 10000 = 4096 + 4096 + 1808.
        assertEquals(List.of(4096, 4096, 1808), usb.transfers);
        assertArrayEquals(bytes, usb.sent.toByteArray());
        assertEquals(2, usb.endpoint.getAddress());
    }

    @Test
    public void printUsbBranches() throws Exception {
        // With no device attached the call answers USB_NOT_FOUND at once, without waiting.
        assertEquals("USB_NOT_FOUND", call(activity, "printUsb", Map.of("deviceName", PRINTER, "bytes", payload(3))).code);

        usb.devices.put(PRINTER, device(PRINTER, "TM-T20", 7));
        // Without permission printUsb requests it, and UsbHost keeps the PendingIntent.
        usb.permitted = false;
        for (boolean granted : new boolean[]{true, false}) {
            RecordingCallback print = call(activity, "printUsb", Map.of("deviceName", PRINTER, "bytes", payload(3)));
            // Sending the PendingIntent with EXTRA_PERMISSION_GRANTED filled in reaches
            // UsbPermissionReceiver, which unregisters itself and then either sends or answers
            // USB_PERMISSION_DENIED.
            usb.permissionRequest.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            print.await();
            assertEquals(granted ? "success" : "USB_PERMISSION_DENIED", granted ? print.kind : print.code);
            // No receiver is left registered after either answer.
            assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        }
        // Only the granted round sent its 3 bytes.
        assertEquals(3, usb.sent.size());

        usb.permitted = true;
        usb.failing = true;
        // A -1 transfer result is answered as USB_PRINT_FAILED.
        assertEquals("USB_PRINT_FAILED", call(activity, "printUsb", Map.of("deviceName", PRINTER, "bytes", payload(3))).await().code);
    }

    /**
     * Built from the same MAC and activity.SPP_UUID the print uses, so its shadow can be given an
     * output stream or a connect exception before printing.
     */
    BluetoothSocket socket() throws IOException {
        return activity.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice(MAC).createRfcommSocketToServiceRecord(activity.SPP_UUID);
    }

    @Test
    public void printBluetoothSendsChunksOverRfcomm() throws Exception {
        // Granted beforehand so no permission request interrupts the print.
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_CONNECT);
        SocketSink sink = new SocketSink();
        shadowOf(socket()).setOutputStream(sink);
        byte[] bytes = payload(2500);
        assertEquals(true, call(activity, "printBluetooth", Map.of("mac", MAC, "bytes", bytes)).await().value);
        // Writes are at most 1024 bytes: 2500 = 1024 + 1024 + 452.
        assertEquals(List.of(1024, 1024, 452), sink.writes);
        assertArrayEquals(bytes, sink.bytes.toByteArray());
    }

    /** The system's answer to the BLUETOOTH_CONNECT request. */
    void answerPermission(int result) {
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, BLUETOOTH_CONNECT)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // Dispatches through the who-string Activity uses for permission results, so
        // onRequestPermissionsResult runs for request code 7104.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 7104, Activity.RESULT_OK, data);
    }

    @Test
    public void printBluetoothPermissionAndConnectBranches() throws Exception {
        RecordingCallback pick = call(activity, "openFilePicker", Map.of("mimeTypes", List.of("application/pdf")));
        // While a file dialog is open a print request is refused with BUSY, so one guard covers
        // both kinds of request.
        assertEquals("BUSY", call(activity, "printBluetooth", Map.of("mac", MAC, "bytes", payload(3))).code);
        // Cancelling the picker frees the guard and answers the pick.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("success", pick.kind);

        RecordingCallback denied = call(activity, "printBluetooth", Map.of("mac", MAC, "bytes", payload(3)));
        assertEquals(7104, shadowOf(activity).getLastRequestedPermission().requestCode);
        // While the permission answer is pending, another print is also refused with BUSY.
        assertEquals("BUSY", call(activity, "printBluetooth", Map.of("mac", MAC, "bytes", payload(3))).code);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("PERMISSION_DENIED", denied.code);

        RecordingCallback granted = call(activity, "printBluetooth", Map.of("mac", MAC, "bytes", payload(3)));
        // Granted in the shadow before the answer arrives, so the permission is really held when
        // the print resumes.
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_CONNECT);
        SocketSink sink = new SocketSink();
        shadowOf(socket()).setOutputStream(sink);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(true, granted.await().value);
        assertEquals(3, sink.bytes.size());

        // A failed connect is answered as BT_PRINT_FAILED.
        shadowOf(socket()).setConnectException(new IOException("refused"));
        assertEquals("BT_PRINT_FAILED", call(activity, "printBluetooth", Map.of("mac", MAC, "bytes", payload(3))).await().code);
    }
}
