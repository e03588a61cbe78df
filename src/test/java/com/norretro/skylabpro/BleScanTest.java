/*
 * Tests the BLE sensor pairing screen and the channel device protocol on Robolectric's Bluetooth
 * shadows. A test shows a QR code to the screen's camera view, which puts a MAC into a
 * SensorManager slot. An advertisement from that MAC then yields a ChannelBleDevice in the device
 * map. link() plays the sensor's side of GATT: it offers the service, sees the app write 0xcc,
 * sends a header carrying the sensor id, and sees the app answer 0xbb. The listener registered in
 * setUp records every info and reading SensorManager passes on, and the tests check these together
 * with the screen's list, toasts, scan timing and finish result.
 */
package com.norretro.skylabpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norretro.TestSupport;
import com.norretro.manager.SensorManager;
import com.norretro.sensor.ChannelBleDevice;
import com.norretro.sensor.SensorInfoChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleScanTest {
    private static final String MAC1 = "C8:FD:19:00:00:01";
    private static final String MAC2 = "C8:FD:19:00:00:02";
    /**
     * The screen's sensor list. Each entry has a display name, a DataS JSON string with an enname,
     * and a DataSId. The ids 0X0008 and 0X0046 match the ids 0008 and 0046 that link() sends in
     * its headers.
     */
    private static final String SENSOR_LIST = "[{\"name\":\"温度传感器\",\"DataS\":\"{\\\"enname\\\":\\\"temperature\\\"}\",\"DataSId\":\"0X0008\"},"
            + "{\"name\":\"三维磁传感器\",\"DataS\":\"{\\\"enname\\\":\\\"magnetic\\\"}\",\"DataSId\":\"0X0046\"}]";

    private Application app;
    /**
     * Every info event and every reading delivered to the listener, in arrival order.
     */
    private final List<JSONObject> infos = new ArrayList<>();
    private final List<JSONObject> readings = new ArrayList<>();

    @Before
    public void setUp() {
        app = TestSupport.freshApp();
        // Grants location and Bluetooth permissions, turns the adapter on and enables the GPS
        // provider before any screen is opened.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter().enable();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorInfoChangeListener listener = new SensorInfoChangeListener() {
            @Override
            public void OnSensorReceiveInfo(JSONObject info) {
                infos.add(info);
            }

            @Override
            public void OnSensorReceiveData(JSONObject data) {
                readings.add(data);
            }
        };
        // The same listener is registered in both slots, so events sent through either one land in
        // the lists.
        SensorManager.getInstance().registerSensorInfoChangeListener1(listener);
        SensorManager.getInstance().registerSensorInfoChangeListener2(listener);
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private ActivityController<BleScanActivity> openScreen() {
        // Passes SENSOR_LIST as the sensorlist extra; the refusal test shows that an id missing
        // from it is rejected.
        Intent intent = new Intent(app, BleScanActivity.class).putExtra("sensorlist", SENSOR_LIST);
        return Robolectric.buildActivity(BleScanActivity.class, intent).setup();
    }

    /** The camera sees the code printed on the sensor. */
    private void showCode(BleScanActivity activity, String text) throws Exception {
        // Renders the text as a 200x200 QR matrix into a bitmap (black modules on white) and hands
        // it to the camera view as one frame. Idling the main looper then runs any work posted
        // from the decode.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                frame.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        activity.remoteView.onFrame(frame);
        ShadowLooper.idleMainLooper();
    }

    /** The sensor advertises; the scan callback gets its result. */
    private ChannelBleDevice advertise(String mac, int slot) {
        // Builds a scan result for the MAC with an RSSI of -50 and delivers it to every registered
        // scan callback. The device for the slot is then read from SensorManager's map.
        ScanResult result = new ScanResult(adapter().getRemoteDevice(mac), null, -50, 0);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, result);
        }
        return SensorManager.getInstance().getDeviceMap().get(slot);
    }

    /** The sensor accepts GATT, offers ffe0/ffe1 and sends its header frame with id. */
    static BluetoothGattCharacteristic link(ChannelBleDevice device, String id) {
        // Registers the ffe0 service with a writable, notifying ffe1 characteristic, then reports
        // a successful connection.
        BluetoothGatt gatt = device.bluetoothGatt;
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        assertEquals("cc", hex(shadowOf(gatt).getLatestWrittenBytes()));
        // The header is 160 bytes of 0x11, then aa02, the 2-byte id, 30000001 and 52 bytes of
        // 0x01. That is 220 bytes in all, sent as 11 notifications of 20 bytes each.
        notify(device, characteristic, "11".repeat(160) + "aa02" + id + "30000001" + "01".repeat(52));
        assertEquals("bb", hex(shadowOf(gatt).getLatestWrittenBytes()));
        return characteristic;
    }

    /** Notifications of 20 bytes at most, as the sensor sends them. */
    static void notify(ChannelBleDevice device, BluetoothGattCharacteristic characteristic, String hex) {
        // Cuts the hex into 40-character pieces of 20 bytes each, with the last piece shorter; for
        // example, c0000001 is a single 4-byte packet. Each piece is parsed two digits per byte
        // and delivered as a characteristic change.
        for (int i = 0; i < hex.length(); i += 40) {
            String packet = hex.substring(i, Math.min(hex.length(), i + 40));
            byte[] value = new byte[packet.length() / 2];
            for (int j = 0; j < value.length; j++) {
                value[j] = (byte) Integer.parseInt(packet.substring(j * 2, j * 2 + 2), 16);
            }
            characteristic.setValue(value);
            shadowOf(device.bluetoothGatt).getGattCallback().onCharacteristicChanged(device.bluetoothGatt, characteristic);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a Byte prints its unsigned value, so the byte -52 gives cc.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The code is scanned into the slot, the sensor advertises and links with id. */
    private ChannelBleDevice scanAndLink(BleScanActivity activity, String code, String mac, int slot, String id)
            throws Exception {
        // Shows the code, checks that the slot got the MAC, advertises, links, and then idles the
        // looper so posted UI updates run.
        showCode(activity, code);
        assertEquals(mac, SensorManager.getInstance().getScanNameList().get(slot));
        ChannelBleDevice device = advertise(mac, slot);
        link(device, id);
        ShadowLooper.idleMainLooper();
        return device;
    }

    @Test
    public void scannedSensorsConnectAndTheScreenFinishes() throws Exception {
        BleScanActivity activity = openScreen().get();
        scanAndLink(activity, MAC1, MAC1, 0, "0008");
        // The first info reports the link along with the sensor id taken from the matching
        // DataSId.
        assertEquals("link", infos.get(0).getString("sensor_state"));
        assertEquals("0X0008", infos.get(0).getString("sensorid"));
        TextView state = ((android.widget.ListView) activity.findViewById(R.id.scan_list)).getAdapter()
                .getView(0, null, null).findViewById(R.id.sensor_state);
        // The list row for slot 0 shows the connected text.
        assertEquals("已连接", state.getText().toString());
        assertTrue(!activity.isFinishing());

        // A longer code with the MAC embedded between other characters still fills slot 1 with
        // MAC2.
        scanAndLink(activity, "SN:0123456789ABCDEFGHI" + MAC2 + "XYZ", MAC2, 1, "0046");
        assertTrue(!activity.isFinishing());
        // Once both listed sensors are linked, the screen finishes one second later with result
        // code 1004.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        assertEquals(1004, shadowOf(activity).getResultCode());
    }

    @Test
    public void aSensorNotInTheListIsRefused() throws Exception {
        BleScanActivity activity = openScreen().get();
        ChannelBleDevice device = scanAndLink(activity, MAC1, MAC1, 0, "0099");
        // An id that is not in the list causes a toast, the slot is cleared and the GATT is
        // closed, while the screen stays open.
        assertEquals("非本次实验所需传感器！", ShadowToast.getTextOfLatestToast());
        assertNull(SensorManager.getInstance().getScanNameList().get(0));
        assertTrue(shadowOf(device.bluetoothGatt).isClosed());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void aSensorThatDropsIsShownUnconnectedAndItsSlotFreed() throws Exception {
        BleScanActivity activity = openScreen().get();
        ChannelBleDevice device = scanAndLink(activity, MAC1, MAC1, 0, "0008");
        assertTrue(activity.scanInfos.get(0).connected);
        // The sensor side drops the connection.
        shadowOf(device.bluetoothGatt).getGattCallback().onConnectionStateChange(device.bluetoothGatt,
                BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        // The second info is remove. The row turns unconnected, the slot is freed, and a toast
        // whose custom view holds the device_disconnect text is shown.
        assertEquals("remove", infos.get(1).getString("sensor_state"));
        assertTrue(!activity.scanInfos.get(0).connected);
        assertNull(SensorManager.getInstance().getScanNameList().get(0));
        TextView tip = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(activity.getString(R.string.device_disconnect), tip.getText().toString());
    }

    @Test
    public void theScansAfterTheLocationGrantHaveSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BleScanActivity activity = openScreen().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location was denied at launch, so scanning waits for this grant, delivered with request
        // code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertScansHaveSettings(1);   // started once, for the location grant
        ShadowLooper.idleMainLooper(8500, TimeUnit.MILLISECONDS);   // the scan cycle stops and starts again
        assertScansHaveSettings(1);
    }

    @Test
    public void bluetoothTurnedOnAtLaunchAsksForLocationBeforeScanning() {
        // Bluetooth is off at launch, so the screen asks to enable it. After RESULT_OK it requests
        // location with request code 1 and does not scan yet.
        adapter().disable();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BleScanActivity activity = openScreen().get();
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        adapter().enable();
        shadowOf(activity).receiveResult(enable, android.app.Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().size());
    }

    private void assertScansHaveSettings(int scans) {
        // Checks the number of active scans and that each one was started with ScanSettings.
        List<ShadowBluetoothLeScanner.ScanParams> active = shadowOf(adapter().getBluetoothLeScanner()).getActiveScans();
        assertEquals(scans, active.size());
        for (ShadowBluetoothLeScanner.ScanParams scan : active) {
            assertNotNull(scan.scanSettings());
        }
    }

    @Test
    public void aCodeWithNoSensorAnsweringFreesItsSlotAfterTheTimeout() throws Exception {
        BleScanActivity activity = openScreen().get();
        scanAndLink(activity, MAC1, MAC1, 0, "0008");
        // MAC2 is scanned into slot 1 but never advertises.
        showCode(activity, MAC2);
        assertEquals(MAC2, SensorManager.getInstance().getScanNameList().get(1));
        // The slot is still held at 9 s and freed by 10 s, with a sensor_unconnected toast, while
        // slot 0 stays linked.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(MAC2, SensorManager.getInstance().getScanNameList().get(1));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(SensorManager.getInstance().getScanNameList().get(1));
        TextView tip = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
        assertEquals(activity.getString(R.string.sensor_unconnected), tip.getText().toString());
        assertEquals(MAC1, SensorManager.getInstance().getScanNameList().get(0));
        assertTrue(activity.scanInfos.get(0).connected);
    }

    @Test
    public void readingsReachTheChannelListener() throws Exception {
        // Fills the slots by name and builds the devices directly, so no screen is involved. The
        // channel in each reading equals the slot passed to the constructor.
        SensorManager.getInstance().addScanName(MAC1);
        SensorManager.getInstance().addScanName(MAC2);
        ChannelBleDevice single = new ChannelBleDevice(adapter(), 0, MAC1, app);
        BluetoothGattCharacteristic c1 = link(single, "0008");
        for (int i = 0; i < 4; i++) {
            notify(single, c1, "c0000001");   // the first packets after the link are skipped
        }
        // Each data frame is 4 bytes: a marker byte followed by six hex digits read as a decimal
        // number. With marker c0 the value is positive and with e0 it is negative: c0123456 gives
        // 123456, e0004321 gives -4321, and c0123400, split across two notifications, gives
        // 123400.
        notify(single, c1, "c0123456e0004321c012");
        notify(single, c1, "3400");
        assertEquals(3, readings.size());
        assertEquals(123456, readings.get(0).getJSONObject("data").getInt("comvalue"));
        assertEquals(-4321, readings.get(1).getJSONObject("data").getInt("comvalue"));
        assertEquals(123400, readings.get(2).getJSONObject("data").getInt("comvalue"));
        assertEquals(0, readings.get(0).getInt("channel"));

        readings.clear();
        ChannelBleDevice multi = new ChannelBleDevice(adapter(), 1, MAC2, app);
        BluetoothGattCharacteristic c2 = link(multi, "0046");
        // Nine warm-up packets are sent to this sensor before any data.
        for (int i = 0; i < 9; i++) {
            notify(multi, c2, "c0000001");
        }
        // Markers c0 to c4 carry channels 1 to 5, with e2 making channel 3 negative. Two copies of
        // the 20-byte frame give one reading here.
        notify(multi, c2, "c0001234c1000056e2000078c3000001c4000002".repeat(2));
        assertEquals(1, readings.size());
        JSONObject data = readings.get(0).getJSONObject("data");
        assertEquals(1, readings.get(0).getInt("channel"));
        assertEquals(1234, data.getInt("mulit_1"));
        assertEquals(56, data.getInt("mulit_2"));
        assertEquals(-78, data.getInt("mulit_3"));
        assertEquals(1, data.getInt("mulit_4"));
        assertEquals(2, data.getInt("mulit_5"));

        // The value ffffffff from the single-channel sensor makes dis_link the latest info.
        notify(single, c1, "ffffffff");
        assertEquals("dis_link", infos.get(infos.size() - 1).getString("sensor_state"));
    }

    @Test
    public void aMultiChannelFrameWhoseMarkerComesLateIsReadWhenComplete() throws Exception {
        SensorManager.getInstance().addScanName(MAC1);
        ChannelBleDevice multi = new ChannelBleDevice(adapter(), 0, MAC1, app);
        // Id 00cc links without any screen list and is read as a five-channel sensor.
        BluetoothGattCharacteristic c = link(multi, "00cc");
        for (int i = 0; i < 9; i++) {
            notify(multi, c, "c0000001");
        }
        String frame = "c0561234c1000056e2000078c3000001c4000002";
        // Sends 50 bytes without a marker, then the frame's first 5 bytes: 55 bytes in
        // notifications of 20, 20 and 15 bytes.
        notify(multi, c, "12".repeat(50) + frame.substring(0, 10));   // no marker, then one 10 from the end
        // No reading is produced until the frame is complete.
        assertEquals(0, readings.size());
        // The rest of the frame plus one more full copy yields exactly one reading.
        notify(multi, c, frame.substring(10) + frame);
        assertEquals(1, readings.size());
        JSONObject data = readings.get(0).getJSONObject("data");
        assertEquals(1234, data.getInt("mulit_1"));   // this sensor reads the last four digits only
        assertEquals(56, data.getInt("mulit_2"));
    }
}
