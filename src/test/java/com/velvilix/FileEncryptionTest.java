package com.velvilix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.bluetooth.BluetoothAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class FileEncryptionTest {

    /**
     * Sixteen characters give a sixteen-byte key, one of the lengths AES accepts.
     */
    private static final String KEY = "0123456789abcdef";
    private static final String DEVICE = "00:11:22:AA:BB:CC";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CordovaHost host;

    @Before
    public void startPlugin() throws Exception {
        host = new CordovaHost();
        // Bluetooth tests expect the radio on unless they switch it off themselves.
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    private static String url(File file) {
        return "file://" + file.getAbsolutePath();
    }

    private static void assertResult(PluginResult.Status status, String message, PluginResult result) {
        // getStatus returns an int, so the expected enum is compared through its ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private File write(String name, int bytes) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // Creates missing parent folders so nested names such as docs/inner/b.txt work.
        file.getParentFile().mkdirs();
        byte[] data = new byte[bytes];
        Arrays.fill(data, (byte) 'x');
        Files.write(file.toPath(), data);
        return file;
    }

    private File folderOf1536Bytes() throws Exception {
        // 1000 + 536 = 1536 bytes, spread over a nested folder so that recursion is needed to
        // reach the full total.
        write("docs/a.txt", 1000);
        write("docs/inner/b.txt", 536);
        return new File(tmp.getRoot(), "docs");
    }

    @Test
    public void encryptWritesCipherText() throws Exception {
        File plain = write("plain.txt", 100);
        File enc = new File(tmp.getRoot(), "plain.enc");

        assertResult(PluginResult.Status.OK, "Encryption Successfull", host.exec("encrypt", url(plain), KEY, url(enc)));
        // Only checks that the output differs from the input; the round trip is checked in the
        // decrypt test.
        assertFalse(Arrays.equals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(enc.toPath())));
    }

    @Test
    public void decryptGivesBackThePlainText() throws Exception {
        File plain = write("plain.txt", 100);
        File enc = new File(tmp.getRoot(), "plain.enc");
        File dec = new File(tmp.getRoot(), "plain.dec");
        host.exec("encrypt", url(plain), KEY, url(enc));

        assertResult(PluginResult.Status.OK, "Decryption Successfull", host.exec("decrypt", url(enc), KEY, url(dec)));
        assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(dec.toPath()));
    }

    @Test
    public void getFolderSizeIsReadable() throws Exception {
        // 1536 / 1024 = 1.5, shown with one decimal and the KB unit.
        assertResult(PluginResult.Status.OK, "1.5 KB", host.exec("getfoldersize", url(folderOf1536Bytes())));
    }

    @Test
    public void checkSecureAndroidCountsEveryByte() throws Exception {
        // The same 1536 bytes come back as a raw count and the unit, separated by a colon.
        assertResult(PluginResult.Status.OK, "1536:B", host.exec("checkSecureAndroid", url(folderOf1536Bytes())));
    }

    @Test
    public void bluetoothConnectConnects() {
        assertResult(PluginResult.Status.OK, "Connected Successfully", host.exec("bluetoothConnect", DEVICE));
    }

    @Test
    public void bluetoothStopDiscoveryStops() {
        assertResult(PluginResult.Status.OK, "Discovery stopped for classic", host.exec("bluetoothStopDiscovery", DEVICE));
    }

    @Test
    public void cryptErrorsComeBackAsErrors() throws Exception {
        File plain = write("plain.txt", 100);
        File missing = new File(tmp.getRoot(), "missing.txt");
        File out = new File(tmp.getRoot(), "out");

        // "short" has five characters, so the key is five bytes long and the cipher's own message
        // is returned as the error.
        assertResult(PluginResult.Status.ERROR, "Invalid AES key length: 5 bytes",
                host.exec("encrypt", url(plain), "short", url(out)));
        assertResult(PluginResult.Status.ERROR, missing.getPath() + " (No such file or directory)",
                host.exec("decrypt", url(missing), KEY, url(out)));
    }

    @Test
    public void sizeBranches() throws Exception {
        write("small/a.txt", 700);
        // 700 bytes is below 1024, so it stays in B with no decimal.
        assertResult(PluginResult.Status.OK, "700 B", host.exec("getfoldersize", url(new File(tmp.getRoot(), "small"))));

        String missing = url(new File(tmp.getRoot(), "nowhere"));
        // A missing folder makes both size actions report the same error.
        assertResult(PluginResult.Status.ERROR, "Size Not Calculated", host.exec("getfoldersize", missing));
        assertResult(PluginResult.Status.ERROR, "Size Not Calculated", host.exec("checkSecureAndroid", missing));
    }

    @Test
    public void bluetoothRefusesUnknownAddress() {
        assertResult(PluginResult.Status.ERROR, "Device address is not valid", host.exec("bluetoothConnect", "?"));
        assertResult(PluginResult.Status.ERROR, "Device address is not valid", host.exec("bluetoothStopDiscovery", "?"));
    }

    @Test
    public void bluetoothFailuresComeBackAsErrors() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertResult(PluginResult.Status.ERROR, "Bluetooth is not available", host.exec("bluetoothConnect", DEVICE));
        // Support is switched back on so the next check fails because the adapter is disabled, not
        // because Bluetooth is unsupported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        assertResult(PluginResult.Status.ERROR, "Bluetooth is not available", host.exec("bluetoothStopDiscovery", DEVICE));

        // the radio goes away after the check, and the connect permission is not granted: no socket can be made
        adapter.enable();
        ((ShadowBluetoothDevice) Shadow.extract(adapter.getRemoteDevice(DEVICE))).setShouldThrowSecurityExceptions(true);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertResult(PluginResult.Status.ERROR, "Error while creating socket", host.exec("bluetoothConnect", DEVICE));
    }

    @Test
    public void unknownActionIsInvalid() {
        // Only the status is checked, since an unknown action carries no message to compare.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.exec("shred").getStatus());
    }
}
