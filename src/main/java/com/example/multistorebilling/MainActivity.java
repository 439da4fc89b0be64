/*
 * Turns method-channel calls from the UI layer into Android actions: document pickers, saving,
 * sharing and viewing files through a FileProvider, USB printer discovery and printing, Bluetooth
 * permission gating, and switching LanKeepAliveService on or off. One callback slot,
 * pendingResult, holds the caller waiting on either a picker or a Bluetooth permission result. The
 * slot is cleared before it is answered, so each callback gets one answer. Request codes send each
 * activity result to the right handler. Document copies and USB transfers run on new threads, and
 * the task objects answer the callback they were given.
 */
package com.example.multistorebilling;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import unnamed.ChannelCall;
import unnamed.CreatedFileTask;
import unnamed.DeviceSendTask;
import unnamed.HostActivity;
import unnamed.OpenedFileTask;
import unnamed.TreeFileTask;
import unnamed.UiCallback;
import unnamed.UsbPermissionReceiver;

public final class MainActivity extends HostActivity {

    public final String CHANNEL_NAME = "multistore/native";

    /**
     * These codes are matched in onActivityResult to decide how the returned Uri is handled; the
     * Bluetooth code is matched in onRequestPermissionsResult.
     */
    public final int OPEN_FILE_REQUEST_CODE = 7101;
    public final int CREATE_FILE_REQUEST_CODE = 7102;
    public final int OPEN_TREE_REQUEST_CODE = 7103;
    public final int BLUETOOTH_PERMISSION_REQUEST_CODE = 7104;

    public final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * This slot is shared by the file dialogs and the Bluetooth permission request; a non-null
     * value means a reply is still owed.
     */
    public UiCallback pendingResult;
    /**
     * createFile sets this, and it is consumed and cleared when the create-document result
     * arrives.
     */
    public String pendingSourcePath;
    /**
     * Runs after BLUETOOTH_CONNECT is granted; it is cleared in every permission result.
     */
    public Runnable pendingPermissionCallback;

    /**
     * Claims the single callback slot. If it is already taken, the new caller gets BUSY and false,
     * so it must not launch a dialog; the earlier callback stays pending.
     */
    public final boolean beginFileDialog(UiCallback result) {
        if (pendingResult != null) {
            result.error("BUSY", "Another file dialog is already open", null);
            return false;
        }
        pendingResult = result;
        return true;
    }

    /**
     * The authority is the package name plus ".fileprovider". FileProvider throws if the path is
     * not under a directory the provider shares, and this happens before any result is sent.
     */
    public final Uri getFileUri(String path) {
        return FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                new File(path)
        );
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes leave pendingResult untouched.
        if (requestCode != OPEN_FILE_REQUEST_CODE
                && requestCode != CREATE_FILE_REQUEST_CODE
                && requestCode != OPEN_TREE_REQUEST_CODE) {
            return;
        }

        UiCallback result = pendingResult;
        if (result == null) return;
        // The slot is freed before the background work starts, so a new dialog can open while a
        // copy is still running.
        pendingResult = null;

        Uri uri = data != null ? data.getData() : null;
        // A cancelled or empty pick is answered with success(null), not an error, so the caller
        // sees "nothing chosen".
        if (resultCode != RESULT_OK || uri == null) {
            result.success(null);
            return;
        }

        if (requestCode == OPEN_FILE_REQUEST_CODE) {
            // The picked document is processed off the main thread, and the task answers the
            // callback.
            new Thread(new OpenedFileTask(this, uri, result)).start();
            return;
        }

        if (requestCode == CREATE_FILE_REQUEST_CODE) {
            // The path is taken and cleared here, so each create dialog uses the path given with
            // its own call.
            String sourcePath = pendingSourcePath;
            pendingSourcePath = null;
            new Thread(new CreatedFileTask(this, uri, sourcePath, result)).start();
            return;
        }

        // Only folder picks reach this point. A persisted grant keeps the tree Uri usable across
        // restarts; if it fails, the Uri is still returned.
        try {
            getContentResolver().takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
        } catch (Exception ignored) {
        }
        result.success(uri.toString());
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The notification request that setPcAccess sends with code 7105 is not handled here.
        if (requestCode != BLUETOOTH_PERMISSION_REQUEST_CODE) return;

        Runnable action = pendingPermissionCallback;
        UiCallback result = pendingResult;
        // Both slots are cleared before anything runs, so a new request can be made from inside
        // the action.
        pendingPermissionCallback = null;
        pendingResult = null;

        // An empty result array, which means the request was interrupted, counts as a denial. Only
        // the first entry is checked because only one permission is requested.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (result != null) {
                result.error("PERMISSION_DENIED", "Bluetooth permission was denied", null);
            }
        } else if (action != null) {
            action.run();
        }
    }

    /**
     * The channel's entry point: the UI layer calls this for each call on CHANNEL_NAME. An
     * exception thrown by a method reaches the caller unanswered.
     */
    public final void onMethodCall(ChannelCall call, UiCallback result) {
        switch (call.method) {
            case "setPcAccess": setPcAccess(call, result); break;
            case "openFilePicker": openFilePicker(call, result); break;
            case "openTreePicker": openTreePicker(result); break;
            case "createFile": createFile(call, result); break;
            case "saveToTree": saveToTree(call, result); break;
            case "shareFile": shareFile(call, result); break;
            case "openPdf": openPdf(call, result); break;
            case "listUsbPrinters": listUsbPrinters(result); break;
            case "printUsb": printUsb(call, result); break;
            case "printBluetooth": printBluetooth(call, result); break;
            default: result.notImplemented();
        }
    }

    public final void setPcAccess(ChannelCall call, UiCallback result) {
        Boolean onNullable = (Boolean) call.argument("on");
        // A missing or null "on" argument means off.
        boolean on = onNullable != null && onNullable;

        Intent intent = new Intent(this, LanKeepAliveService.class);
        if (on) {
            int sdk = Build.VERSION.SDK_INT;
            // The service is started in this same call whatever the user answers to this
            // notification request.
            if (sdk >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7105);
            }
            String text = (String) call.argument("text");
            // A null text is sent as "", which the service shows as-is rather than using its
            // default.
            intent.putExtra("text", text == null ? "" : text);
            // API 26 and later need startForegroundService, and the service then calls
            // startForeground itself; ContextCompat falls back to startService below API 26.
            ContextCompat.startForegroundService(this, intent);
        } else {
            stopService(intent);
        }
        // Success is reported right away, without waiting for the service to start or stop.
        result.success(null);
    }

    public final void openFilePicker(ChannelCall call, UiCallback result) {
        if (!beginFileDialog(result)) return;

        List<String> mimeTypes = (List<String>) call.argument("mimeTypes");
        if (mimeTypes == null) mimeTypes = CollectionsKt.listOf("*/*");

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes.size() == 1 ? mimeTypes.get(0) : "*/*");

        if (mimeTypes.size() > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }

        startActivityForResult(intent, OPEN_FILE_REQUEST_CODE);
    }

    public final void openTreePicker(UiCallback result) {
        if (!beginFileDialog(result)) return;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, OPEN_TREE_REQUEST_CODE);
    }

    public final void createFile(ChannelCall call, UiCallback result) {
        if (!beginFileDialog(result)) return;

        // Saved before the dialog opens; it may be null, and CreatedFileTask receives it as given.
        pendingSourcePath = (String) call.argument("sourcePath");

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String mimeType = (String) call.argument("mimeType");
        intent.setType(mimeType == null ? "application/octet-stream" : mimeType);

        String fileName = (String) call.argument("fileName");
        intent.putExtra(Intent.EXTRA_TITLE, fileName == null ? "file" : fileName);

        startActivityForResult(intent, CREATE_FILE_REQUEST_CODE);
    }

    /**
     * A missing treeUri, fileName or sourcePath throws on the calling thread before the callback
     * is answered.
     */
    public final void saveToTree(ChannelCall call, UiCallback result) {
        Uri treeUri = Uri.parse(
                (String) Objects.requireNonNull(call.argument("treeUri"))
        );

        String fileName = (String) Objects.requireNonNull(call.argument("fileName"));
        String mimeType = (String) call.argument("mimeType");
        if (mimeType == null) mimeType = "application/octet-stream";

        String sourcePath = (String) Objects.requireNonNull(call.argument("sourcePath"));

        new Thread(new TreeFileTask(treeUri, this, mimeType, fileName, sourcePath, result)).start();
    }

    public final void shareFile(ChannelCall call, UiCallback result) {
        String path = (String) Objects.requireNonNull(call.argument("path"));

        String mimeType = (String) call.argument("mimeType");
        if (mimeType == null) mimeType = "application/octet-stream";

        String subject = (String) call.argument("subject");
        String text = (String) call.argument("text");

        List<String> emails = (List<String>) call.argument("emails");

        Boolean emailOnlyNullable = (Boolean) call.argument("emailOnly");
        boolean emailOnly = emailOnlyNullable != null && emailOnlyNullable;

        // The file must be reachable through the FileProvider, or this throws before any result is
        // sent.
        Uri fileUri = getFileUri(path);

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeType);
        send.putExtra(Intent.EXTRA_STREAM, fileUri);

        if (subject != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (text != null) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }

        if (emails != null && !emails.isEmpty()) {
            send.putExtra(
                    Intent.EXTRA_EMAIL,
                    emails.toArray(new String[0])
            );
        }

        // Read access is granted on both the send intent and the chooser so the chosen app can
        // open the content Uri.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The mailto: selector limits the candidates to email apps while the ACTION_SEND intent
        // still carries the attachment.
        if (emailOnly) {
            Intent mailOnly = new Intent(Intent.ACTION_SENDTO);
            mailOnly.setData(Uri.parse("mailto:"));
            send.setSelector(mailOnly);
        }

        Intent chooser = Intent.createChooser(
                send,
                emailOnly ? "Send email" : "Share"
        );
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            startActivity(chooser);
            result.success(true);
        } catch (Exception e) {
            // When no email app resolves, the selector is removed and a general share chooser is
            // tried. An exception from this second attempt is not caught here.
            if (emailOnly) {
                send.setSelector(null);
                startActivity(Intent.createChooser(send, "Share"));
                result.success(true);
            } else {
                result.error("SHARE_FAILED", e.getMessage(), null);
            }
        }
    }

    public final void openPdf(ChannelCall call, UiCallback result) {
        String path = (String) Objects.requireNonNull(call.argument("path"));

        String mimeType = (String) call.argument("mimeType");
        if (mimeType == null) {
            mimeType = "application/pdf";
        }

        Uri uri = getFileUri(path);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // NEW_TASK opens the viewer in its own task.
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_ACTIVITY_NEW_TASK
        );

        try {
            startActivity(intent);
            result.success(true);
        } catch (Exception e) {
            result.error(
                    "NO_VIEWER",
                    "No app installed that can open this file",
                    null
            );
        }
    }

    public final void printUsb(ChannelCall call, UiCallback result) {
        String deviceName = (String) Objects.requireNonNull(call.argument("deviceName"));
        byte[] bytes = (byte[]) Objects.requireNonNull(call.argument("bytes"));

        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        // The key is the device path that listUsbPrinters returns as "deviceName".
        UsbDevice device = usbManager.getDeviceList().get(deviceName);
        if (device == null) {
            result.error("USB_NOT_FOUND", "USB printer is not connected", null);
            return;
        }

        // With permission already granted, the bytes are sent on a new thread and the task answers
        // the callback.
        if (usbManager.hasPermission(device)) {
            new Thread(new DeviceSendTask(result, device, usbManager, this, bytes)).start();
            return;
        }

        // Ask for USB permission; the receiver sends the bytes once it is granted
        int sdk = Build.VERSION.SDK_INT;
        // From API 31 on, the PendingIntent must be mutable because the system adds the device and
        // grant result to the broadcast.
        int flags = sdk >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent permissionIntent = PendingIntent.getBroadcast(
                this,
                0,
                new Intent(USB_PERMISSION_ACTION).setPackage(getPackageName()),
                flags
        );
        UsbPermissionReceiver receiver = new UsbPermissionReceiver(result, device, usbManager, this, bytes);
        // API 33 and later register through ContextCompat as not exported; older versions call
        // registerReceiver directly.
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(this, receiver, new IntentFilter(USB_PERMISSION_ACTION),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter(USB_PERMISSION_ACTION));
        }
        // The receiver answers the callback after the user responds to the permission prompt.
        usbManager.requestPermission(device, permissionIntent);
    }

    public final void printBluetooth(ChannelCall call, UiCallback result) {
        String mac = (String) Objects.requireNonNull(call.argument("mac"));
        byte[] bytes = (byte[]) Objects.requireNonNull(call.argument("bytes"));

        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // The send runs on a new thread once BLUETOOTH_CONNECT is granted; the task answers the
        // callback.
        ensureBluetoothPermission(result,
                () -> new Thread(new DeviceSendTask(adapter, mac, this, bytes, result)).start());
    }

    public final void listUsbPrinters(UiCallback result) {
        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        Collection<UsbDevice> devices = usbManager.getDeviceList().values();

        // Keep only devices that expose a printer-class interface
        ArrayList<UsbDevice> printers = new ArrayList<>();
        for (UsbDevice device : devices) {
            int interfaceCount = device.getInterfaceCount();
            for (int i = 0; i < interfaceCount; i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    printers.add(device);
                    // A device with several printer interfaces is still added only once.
                    break;
                }
            }
        }

        ArrayList<Object> printerInfos = new ArrayList<>(printers.size());
        for (UsbDevice device : printers) {
            Pair<String, String> deviceNameEntry = new Pair<>("deviceName", device.getDeviceName());
            String name = device.getProductName();
            // Falls back to the device path when no product name is available.
            if (name == null) {
                name = device.getDeviceName();
            }
            // Each printer becomes a map with deviceName (the key printUsb expects), name,
            // vendorId and productId.
            printerInfos.add(MapsKt.mapOf(new Pair[]{
                    deviceNameEntry,
                    new Pair<>("name", name),
                    new Pair<>("vendorId", device.getVendorId()),
                    new Pair<>("productId", device.getProductId())
            }));
        }
        result.success(printerInfos);
    }

    public final void ensureBluetoothPermission(UiCallback result, Runnable action) {
        // Below API 31, or when permission is already granted, the action runs at once on the
        // calling thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            // A pending Bluetooth action or file dialog holds the shared slot, so this request is
            // answered with BUSY.
            if (pendingPermissionCallback != null || pendingResult != null) {
                result.error("BUSY", "Bluetooth permission request already in progress", null);
                return;
            }
            pendingPermissionCallback = action;
            // On denial, onRequestPermissionsResult answers this callback with PERMISSION_DENIED;
            // on grant, only the action is run.
            pendingResult = result;
            requestPermissions(
                    new String[]{"android.permission.BLUETOOTH_CONNECT"},
                    BLUETOOTH_PERMISSION_REQUEST_CODE
            );
            return;
        }
        action.run();
    }

    /**
     * The same action string is used for the PendingIntent and the receiver filter in printUsb. It
     * is initialized when the activity is constructed, before any method can use it.
     */
    public final String USB_PERMISSION_ACTION =
            "com.example.multistorebilling.USB_PERMISSION";
}
