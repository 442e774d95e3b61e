/*
 * Serves as a Cordova plugin whose execute method routes JavaScript action names to four jobs:
 * reporting a directory tree's byte size, either formatted or raw; encrypting or decrypting a file
 * with AES using the password bytes as key; cancelling Bluetooth discovery; and opening an RFCOMM
 * connection to a device address. Incoming URLs are first remapped through the Cordova resource
 * API to local file paths. Every outcome is reported through the CallbackContext rather than
 * through return values. The two Bluetooth methods share one lazily fetched adapter in BA, so
 * whichever of them runs first initialises it.
 */
package com.velvilix;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.json.JSONArray;
import org.json.JSONException;

public class FileEncryption extends CordovaPlugin {

    /**
     * Default Bluetooth adapter, fetched on first use by connect or stopDiscovery and reused
     * afterwards. It stays null on a device with no Bluetooth, and both methods then report an
     * error.
     */
    BluetoothAdapter BA = null;
    private Context CONTEXT;

    /**
     * Action names that execute compares against; any other name makes execute return false.
     */
    public static final String ENCRYPT_ACTION = "encrypt";
    public static final String DECRYPT_ACTION = "decrypt";
    public static final String FOLDER_SIZE_ACTION = "getfoldersize";
    public static final String CHECK_SECURE_ANDROID = "checkSecureAndroid";
    public static final String BLUETOOTH_STOP_DISCOVERY = "bluetoothStopDiscovery";
    public static final String BLUETOOTH_CONNECT = "bluetoothConnect";

    private static final String TAG = "FileEncryptionTinBiscuit";
    private static final UUID MY_UUID = UUID
            .fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");

    private static void dirSize(String path, CallbackContext callbackContext) {

        String temp = "";

        File dir = new File(path);
        if (dir.exists()) {
            long bytes = getFolderSize(dir);
            if (bytes < 1024)
                temp = (bytes + " B");
            else {
                // exp is the largest power of 1024 not above bytes, found with a base-1024
                // logarithm. For 1536 bytes it is 1, so charAt(0) picks K and the text becomes
                // "1.5 KB". Because bytes is at least 1024 here, exp is at least 1 and charAt
                // never receives -1.
                int exp = (int) (Math.log(bytes) / Math.log(1024));
                temp = "" + "KMGTPE".charAt(exp - 1);
                temp = String.format("%.1f %sB", bytes / Math.pow(1024, exp), temp);
            }
            callbackContext.success(temp);
        } else
            callbackContext.error("Size Not Calculated");

    }

    @SuppressLint("LongLogTag")
    private static void secureDir(String path, CallbackContext callbackContext) {
        File dir = new File(path);
        if (dir.exists()) {
            long bytes = getFolderSize(dir);
            Log.d(TAG, "bytes in folder: " + bytes);
            // Unlike dirSize, sends the unformatted total with a ":B" suffix, e.g. "1536:B".
            String temp = bytes + ":B";
            callbackContext.success(temp);
        } else
            callbackContext.error("Size Not Calculated");
    }

    public static long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read. A plain file then
        // counts its own length and anything else counts as zero, which also lets getFolderSize
        // accept a file path.
        if (files == null)
            return dir.isFile() ? dir.length() : 0;
        // Subdirectories are summed by recursion, so the total covers the whole tree below dir.
        for (File file : files) {
            if (file.isFile())
                size += file.length();
            else
                size += getFolderSize(file);
        }
        return size;
    }

    @SuppressLint("LongLogTag")
    private BluetoothSocket createBluetoothSocket(BluetoothDevice device, UUID CONNECT_UUID) throws IOException {
        // Prefer an insecure RFCOMM socket; fall back to the secure one if reflection fails
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                // The insecure variant is looked up by reflection. Any failure, whether a missing
                // method or an exception from the call, is logged and falls through to the secure
                // socket below.
                final Method m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
                return (BluetoothSocket) m.invoke(device, CONNECT_UUID);
            } catch (Exception e) {
                Log.d(TAG, "Could not create Insecure RFComm Connection" + e.getMessage());
            }
        }
        return device.createRfcommSocketToServiceRecord(CONNECT_UUID);
    }

    @SuppressLint("LongLogTag")
    public String connect(String deviceAddress, CallbackContext callbackContext) throws IOException {

        // 如果BA 为空，则初始化BA
        if (BA == null) {
            BA = BluetoothAdapter.getDefaultAdapter();
            Log.d(TAG, "BA IS NULL So Successfully Created The BlueToothAdapter: " + BA);
        } else {
            Log.d(TAG, "Not Required to Create BA as previously Successfully Created The BlueToothAdapter: " + BA);
        }

        // 如果 蓝牙本身不是可用状态，则加载失败，退出功能
        if (BA == null || !BA.isEnabled()) {
            callbackContext.error("Bluetooth is not available");
            // The returned string is always "Success" and execute ignores it; the real result
            // travels only through callbackContext.
            return "Success";
        }

        // "?" is treated as a placeholder meaning no device was chosen and gets an error reply.
        if (!"?".equals(deviceAddress)) {

            BluetoothDevice device = BA.getRemoteDevice(deviceAddress);
            UUID CONNECTION_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

            BluetoothSocket mbtSocket = null;
            try {
                mbtSocket = createBluetoothSocket(device, CONNECTION_UUID);
            } catch (Exception e) {
                Log.d(TAG, "Failure Reason On socket" + e.getMessage());
                callbackContext.error("Error while creating socket");
                return "Success";
            }

            try {

                // connect blocks the calling thread until the link is up or fails.
                mbtSocket.connect();
                callbackContext.success("Connected Successfully");
            } catch (IOException e) {
                Log.d(TAG, "Failure Reason one " + e.getMessage());
                // Retry through the hidden createRfcommSocket on channel 2
                try {
                    // The failed socket is closed first so it does not stay open beside the retry.
                    // Any failure in the retry, including reflection errors, ends in a single
                    // "Connection Failure" error.
                    mbtSocket.close();
                    mbtSocket = (BluetoothSocket) device.getClass()
                            .getMethod("createRfcommSocket", int.class)
                            .invoke(device, 2);
                    mbtSocket.connect();
                    callbackContext.success("Connection Successfully");
                } catch (Exception e2) {
                    Log.d(TAG, "Failure Reason two " + e2.getMessage());
                    callbackContext.error("Connection Failure");
                }
            }
        } else {
            callbackContext.error("Device address is not valid");
        }
        return "Success";
    }

    @SuppressLint("LongLogTag")
    public String stopDiscovery(String deviceAddress, CallbackContext callbackContext) throws IOException {

        // 如果BA 为空，则初始化BA
        if (BA == null) {
            BA = BluetoothAdapter.getDefaultAdapter();
            Log.d(TAG, "BA IS NULL So Successfully Created The BlueToothAdapter: " + BA);
        } else {
            Log.d(TAG, "Not Required to Create BA as previously Successfully Created The BlueToothAdapter: " + BA);
        }

        // 如果 蓝牙本身不是可用状态，则加载失败，退出功能
        if (BA == null || !BA.isEnabled()) {
            callbackContext.error("Bluetooth is not available");
            return "Success";
        }

        // deviceAddress is only checked against "?". cancelDiscovery acts on the whole adapter,
        // not on that device.
        if (!"?".equals(deviceAddress)) {
            try {
                Log.d(TAG, "Inside Discovery Stop");
                BA.cancelDiscovery();
                callbackContext.success("Discovery stopped for classic");
            } catch (Exception e) {
                callbackContext.error("Error while stopping discovery");
            }
        } else {
            callbackContext.error("Device address is not valid");
        }
        return "Success";
    }

    @Override
    @SuppressLint("LongLogTag")
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {

        if (action.equals(FOLDER_SIZE_ACTION)) {
            CordovaResourceApi resourceApi = webView.getResourceApi();
            // remapUri turns the Cordova URL into a local Uri whose path is handed on. A missing
            // first argument makes getString throw JSONException out of execute.
            Uri inputUri = resourceApi.remapUri(Uri.parse(args.getString(0)));
            String input = inputUri.getPath().toString();

            dirSize(input, callbackContext);
            return true;
        } else if (action.equals(CHECK_SECURE_ANDROID)) {
            Uri inputUri = webView.getResourceApi().remapUri(Uri.parse(args.getString(0)));
            secureDir(inputUri.getPath().toString(), callbackContext);
            return true;
        } else if (action.equals(BLUETOOTH_STOP_DISCOVERY)) {
            // The Bluetooth methods declare IOException; if one is thrown, it is turned into an
            // error callback carrying its message.
            try {
                stopDiscovery(args.getString(0), callbackContext);
            } catch (IOException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
            return true;
        } else if (action.equals(BLUETOOTH_CONNECT)) {
            try {
                connect(args.getString(0), callbackContext);
            } catch (IOException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
            return true;
        } else if (action.equals(ENCRYPT_ACTION) || action.equals(DECRYPT_ACTION)) {
            CordovaResourceApi resourceApi = webView.getResourceApi();

            // Arguments are positional: source URL, password, destination URL.
            String srcURL = args.getString(0);
            String password = args.getString(1);
            String destUrl = args.getString(2);

            Uri srcUri = resourceApi.remapUri(Uri.parse(srcURL));
            Uri destUri = resourceApi.remapUri(Uri.parse(destUrl));

            String src = srcUri.getPath().toString();
            String dest = destUri.getPath().toString();

            cryptOperation(src, dest, password, action, callbackContext);
            return true;
        }

        // Returning false tells Cordova the action is unknown, so the JavaScript call fails with
        // an invalid-action error.
        return false;

    }

    /**
     * Both branches do the same streaming copy and differ only in cipher mode and success message.
     * An action other than the two names does nothing and sends no callback, though execute only
     * ever passes one of them.
     */
    public void cryptOperation(String src, String dest, String password, String action, CallbackContext callbackContext) {

        if (action.equals(ENCRYPT_ACTION)) {
            try {
                // The UTF-8 password bytes become the raw AES key, so they must be 16, 24 or 32
                // bytes long. A password such as "secret1" (7 bytes) makes init throw
                // InvalidKeyException, which is caught below as GeneralSecurityException.
                SecretKeySpec key = new SecretKeySpec(password.getBytes("UTF-8"), "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, key);

                File enc = new File(src);
                // FileOutputStream creates or truncates dest as soon as it opens, so an error
                // during the copy leaves a partial file behind.
                File result = new File(dest);

                try (FileInputStream fis = new FileInputStream(enc);
                     FileOutputStream fos = new FileOutputStream(result)) {
                    byte[] buffer = new byte[4096];

                    // CipherInputStream transforms the data as it is read in chunks of up to 4096
                    // bytes. The final padded block is produced only when the file reaches end of
                    // stream, so the loop must run until -1.
                    CipherInputStream cis = new CipherInputStream(fis, cipher);

                    int read = 0;
                    while ((read = cis.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                    }
                    // Closing cis also closes fis. try-with-resources then closes both file
                    // streams again on exit, and a second close has no further effect on file
                    // streams.
                    fos.close();
                    cis.close();
                }
                callbackContext.success("Encryption Successfull");
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
        } else if (action.equals(DECRYPT_ACTION)) {
            try {
                SecretKeySpec key = new SecretKeySpec(password.getBytes("UTF-8"), "AES");
                Cipher cipher = Cipher.getInstance("AES");
                // Uses the same key derivation as encryption, so only the same password bytes
                // reverse a file produced by the encrypt branch.
                cipher.init(Cipher.DECRYPT_MODE, key);

                File file = new File(src);
                File out = new File(dest);

                try (FileInputStream fis = new FileInputStream(file);
                     FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buffer = new byte[4096];

                    CipherInputStream cis = new CipherInputStream(fis, cipher);
                    int read = 0;
                    while ((read = cis.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                    }
                    fos.close();
                    cis.close();
                }
                callbackContext.success("Decryption Successfull");
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
        }
    }
}
