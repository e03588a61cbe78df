/*
 * Connects to one Bluetooth LE sensor by MAC address and turns its notification stream into JSON
 * events for the SensorManager listener registered under this object's channel number. After
 * service discovery the code enables notifications and sends "cc". Incoming packets are
 * hex-encoded and buffered until an "aa02" header frame yields the sensor ID and gear. It then
 * sends "bb" and sets dataFlag, after which packets go to parseDataNew or, for the IDs
 * CheckMultiSensor lists, through mulSb to parseNewMutiData. Marker packets and any connection
 * error reset the shared buffers and counters and report "dis_link" or "remove".
 */
package com.norretro.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.norretro.manager.HexUtil;
import com.norretro.manager.SensorManager;
import com.norretro.skylabpro.ALog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one GATT connection plus all parsing state for one channel. Every buffer and counter below
 * is reset when the link drops or when a new header frame switches the device into data mode.
 */
public class ChannelBleDevice {
    /**
     * Set in the constructor and nulled by every teardown branch of onConnectionStateChange.
     */
    public BluetoothDevice bluetoothDevice;
    /**
     * Non-null from connectGatt until a teardown branch closes it; disconnect() does nothing once
     * it is null.
     */
    public BluetoothGatt bluetoothGatt;
    /**
     * Found by initServiceAndChara after discovery; while it is null, writeData returns without
     * writing anything.
     */
    public BluetoothGattService bluetoothGattService;
    /**
     * Filled by initServiceAndChara. Only notify_UUID_chara is read back, in onServicesDiscovered;
     * writeData looks up its own fixed characteristic instead.
     */
    public UUID write_UUID_service, write_UUID_chara, notify_UUID_service, notify_UUID_chara;
    /**
     * Key into the SensorManager listener and device maps. Every event does
     * getListenerMap().get(channelNum), so a listener must be registered for this number before
     * the connection produces events.
     */
    public int channelNum;
    /**
     * True once getRemoteDevice has returned a device object; false only when it returned null.
     */
    public boolean success = false;
    /**
     * False while searching for the "aa02" header frame in data_string; true once "bb" has been
     * sent and packets are parsed as readings.
     */
    boolean dataFlag = false;
    /**
     * "0X" plus four uppercase hex digits from frame bytes 2 and 3, empty until the first header
     * frame. It selects the parser and is sent with every event.
     */
    String sensorIDHex = "";
    /**
     * Taken from frame[7]. The signed byte widens with its sign, so 0x85 is stored as -123.
     */
    int currentGear = 0;
    /**
     * High nibble of frame[4], so always 0 to 15.
     */
    int precision = 0;
    /**
     * Accumulates hex text while dataFlag is false, until the header frame can be cut out of it.
     */
    StringBuffer data_string = new StringBuffer();
    String multiplyString = "";
    /**
     * Counts the multi-channel packets discarded after each entry into data mode; the sixth and
     * later packets are buffered in mulSb.
     */
    int multiplyCnt = 0;
    StringBuffer sb = new StringBuffer();
    /**
     * Offset that parseDataNew subtracts from every single-channel value; at 0 readings pass
     * through unchanged.
     */
    private int item0Zero = 0; // 输入0的数值
    private int item1Zero = 0; // 输入0的数值
    private int item2Zero = 0; // 输入0的数值
    /**
     * Hex buffer for multi-channel packets. 40-character frames are cut from it starting at a "c0"
     * or "e0" marker.
     */
    StringBuffer mulSb = new StringBuffer();
    /**
     * Packets dropped since the last switch into data mode. With SKIP_NUM at 4, the fifth packet
     * after "bb" is the first one examined.
     */
    private int skipBleNum = 0;
    private final int SKIP_NUM = 4;
    public String mac;

    /**
     * Field initializers run before this body, so mGattCallback is already set when connectGatt
     * receives it. autoConnect is false, so the connection attempt is direct and its result
     * arrives in onConnectionStateChange.
     */
    public ChannelBleDevice(BluetoothAdapter adapter, int num, String mac, Context context) {
        channelNum = num;
        ALog.i("添加传感器" + channelNum);
        bluetoothDevice = adapter.getRemoteDevice(mac);
        // Set before the null check, so only a null device turns it back to false.
        success = true;
        ALog.i("bluetooth device=" + bluetoothDevice);
        this.mac =mac;
        if (bluetoothDevice != null) {
            // From API 23 the LE transport is requested explicitly; older versions use the
            // overload without a transport argument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (bluetoothGatt == null) {
                    bluetoothGatt = bluetoothDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                }
            } else {
                if (bluetoothGatt == null) {
                    bluetoothGatt = bluetoothDevice.connectGatt(context, false, mGattCallback);
                }
            }
        } else {
            ALog.i("onItemClick: 没有该设备1");
            success = false;
        }
    }

    /**
     * Builds lowercase hex with two characters per byte, keeping leading zeros. For example {0x0F,
     * (byte) 0xC1} becomes "0fc1", and (byte) 0xFF gives "ff".
     */
    String bytes2hex(byte[] bytes) {
        return HexUtil.encodeHexStr(bytes);
    }

    /**
     * Looks up the fixed service and classifies each of its characteristics by property bits. A
     * later match overwrites an earlier one, so the last writable and the last notifying
     * characteristic win. If the service is absent, the UUID fields stay as they were and
     * bluetoothGattService stays null.
     */
    private void initServiceAndChara() {
        bluetoothGattService = bluetoothGatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
        if (bluetoothGattService != null) {
            List<BluetoothGattCharacteristic> characteristics = bluetoothGattService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                int charaProp = characteristic.getProperties();
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    write_UUID_chara = characteristic.getUuid();
                    write_UUID_service = bluetoothGattService.getUuid();
                    ALog.i("devices" + " write_chara=" + write_UUID_chara + "----write_service=" + write_UUID_service);
                }
                // A characteristic that has both write properties passes both checks and stores
                // the same UUIDs twice.
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    write_UUID_chara = characteristic.getUuid();
                    write_UUID_service = bluetoothGattService.getUuid();
                    ALog.i("devices" + " write_chara=" + write_UUID_chara + "----write_service=" + write_UUID_service);
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    notify_UUID_chara = characteristic.getUuid();
                    notify_UUID_service = bluetoothGattService.getUuid();
                    ALog.i("devices" + " notify_chara=" + notify_UUID_chara + "----notify_service=" + notify_UUID_service);
                }
            }
        }
    }

    /**
     * Runs both the connection lifecycle and the packet parser. Every callback reads and writes
     * the instance fields declared above.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            ALog.i("status=" + status + "newState=" + newState);
            // GATT_SUCCESS covers both a new connection and a clean disconnect. Connecting and
            // disconnecting states under this status fall through both checks with no action.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // success!
                    gatt.discoverServices();
                    ALog.i("devices" + channelNum + "connected!");
                    // The sensor count is raised only here. Each teardown branch lowers it,
                    // including branches reached when no connection was ever made.
                    SensorManager.getInstance().sensorCntInc();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    ALog.i("devices" + channelNum + "unconnected!");
                    // 更新状态
                    dataFlag = false;
                    skipBleNum = 0;
                    gatt.disconnect();
                    gatt.close();
                    bluetoothDevice = null;
                    bluetoothGatt = null;
                    bluetoothGattService = null;
                    SensorManager.getInstance().deviceMapRemove(channelNum);
                    SensorManager.getInstance().sensorCntdec();
                    SensorManager.getInstance().setScanNameitem(channelNum);
                    // Carries the last known sensorIDHex and currentGear, which are "" and 0 when
                    // no header frame was seen on this connection.
                    JSONObject sensor_remove = new JSONObject();
                    try {
                        sensor_remove.put("channelId", channelNum);
                        sensor_remove.put("sensorid", sensorIDHex);
                        sensor_remove.put("sensor_state", "remove");
                        sensor_remove.put("gear_id", currentGear);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (sensor_remove.toString() != null) {
                        // The channel listener receives the JSONObject directly; senConnectChanged
                        // then receives its string form.
                        SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveInfo(sensor_remove);
                    }
                    SensorManager.getInstance().senConnectChanged(sensor_remove.toString());
                }
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                // failure!
                ALog.i("devices" + channelNum + " connected  fail!");
                dataFlag = false;
                skipBleNum = 0;
                gatt.disconnect();
                gatt.close();
                bluetoothDevice = null;
                bluetoothGatt = null;
                bluetoothGattService = null;
                SensorManager.getInstance().deviceMapRemove(channelNum);
                SensorManager.getInstance().sensorCntdec();
                SensorManager.getInstance().setScanNameitem(channelNum);
                JSONObject sensor_remove = new JSONObject();
                try {
                    sensor_remove.put("channelId", channelNum);
                    sensor_remove.put("sensorid", sensorIDHex);
                    sensor_remove.put("sensor_state", "remove");
                    sensor_remove.put("gear_id", currentGear);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (sensor_remove.toString() != null) {
                    SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveInfo(sensor_remove);
                }
                SensorManager.getInstance().senConnectChanged(sensor_remove.toString());
            } else if (status == 8) {
                // timeout!
                gatt.disconnect();
                gatt.close();
                dataFlag = false;
                skipBleNum = 0;
                bluetoothDevice = null;
                bluetoothGatt = null;
                bluetoothGattService = null;
                SensorManager.getInstance().deviceMapRemove(channelNum);
                SensorManager.getInstance().sensorCntdec();
                SensorManager.getInstance().setScanNameitem(channelNum);
                ALog.i("devices" + channelNum + "connect device failed 8");
                JSONObject sensor_remove = new JSONObject();
                try {
                    sensor_remove.put("channelId", channelNum);
                    sensor_remove.put("sensorid", sensorIDHex);
                    sensor_remove.put("sensor_state", "remove");
                    sensor_remove.put("gear_id", currentGear);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (sensor_remove.toString() != null) {
                    SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveInfo(sensor_remove);
                }
                SensorManager.getInstance().senConnectChanged(sensor_remove.toString());
            } else {
                // 其他连接失败的情况
                gatt.disconnect();
                gatt.close();
                dataFlag = false;
                skipBleNum = 0;
                bluetoothDevice = null;
                bluetoothGatt = null;
                bluetoothGattService = null;
                SensorManager.getInstance().deviceMapRemove(channelNum);
                SensorManager.getInstance().sensorCntdec();
                SensorManager.getInstance().setScanNameitem(channelNum);
                ALog.i("devices" + channelNum + "connect device failed 8");
                JSONObject sensor_remove = new JSONObject();
                try {
                    sensor_remove.put("channelId", channelNum);
                    sensor_remove.put("sensorid", sensorIDHex);
                    sensor_remove.put("sensor_state", "remove");
                    sensor_remove.put("gear_id", currentGear);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (sensor_remove.toString() != null) {
                    SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveInfo(sensor_remove);
                }
                SensorManager.getInstance().senConnectChanged(sensor_remove.toString());
            }
        }


        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            // Enables local notification delivery for the notify characteristic and then sends
            // "cc", which starts the header search handled in onCharacteristicChanged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ALog.i("devices onServicesDiscovered:status:" + status);
                initServiceAndChara();
                if (bluetoothGattService != null) {
                    bluetoothGatt.setCharacteristicNotification(
                            bluetoothGattService
                                    .getCharacteristic(notify_UUID_chara), true);
                }
                // Runs even when the service was not found; writeData then returns without
                // writing.
                writeData("cc");
            } else {
                ALog.i("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only GATT_FAILURE triggers a retry; the characteristic is written again with
            // whatever value it holds now.
            if (status == BluetoothGatt.GATT_FAILURE) {
                ALog.i("write again");
                gatt.writeCharacteristic(characteristic);
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Lowercase hex, two characters per byte, so all the marker comparisons below are done
            // in lowercase.
            String data = bytes2hex(characteristic.getValue());
            ALog.i("parseMutiData data str=" + data);
            // A packet that is exactly the single byte 0xdd is ignored in both modes.
            if (data.equals("dd")) {
                return;
            }
            if (dataFlag) {
                // 连接后先跳过最初的几包数据
                if (skipBleNum < SKIP_NUM) {
                    skipBleNum++;
                    return;
                }
                // Any packet containing four 0xff bytes ends data mode. The code sends "cc",
                // clears dataFlag and the skip count, and reports "dis_link", so the next packets
                // feed the header search again.
                if (data.indexOf("ffffffff") != -1 && dataFlag) {
                    writeData("cc");
                    dataFlag = false;
                    skipBleNum = 0;
                    if (data_string.length() > 0) {
                        data_string.delete(0, data_string.length() - 1);//断开之前要清空 防止 数据和端口不对应
                    }
                    JSONObject sensor_disconnect = new JSONObject();
                    try {
                        sensor_disconnect.put("channelId", channelNum);
                        sensor_disconnect.put("sensorid", sensorIDHex);
                        sensor_disconnect.put("sensor_state", "dis_link");
                        sensor_disconnect.put("gear_id", currentGear);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (sensor_disconnect.toString() != null) {
                        SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveInfo(sensor_disconnect);
                    }
                    SensorManager.getInstance().senConnectChanged(sensor_disconnect.toString());
                } else if (data.indexOf("00000000") != -1 || data.indexOf("bbbbbbbb") != -1) {
                    writeData("cc");
                    dataFlag = false;
                    skipBleNum = 0;
                    if (data_string.length() > 0) {
                        data_string.delete(0, data_string.length() - 1);
                    }
                    JSONObject sensor_disconnect = new JSONObject();
                    try {
                        sensor_disconnect.put("channelId", channelNum);
                        sensor_disconnect.put("sensorid", sensorIDHex);
                        sensor_disconnect.put("sensor_state", "dis_link");
                        sensor_disconnect.put("gear_id", currentGear);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (sensor_disconnect.toString() != null) {
                        SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveInfo(sensor_disconnect);
                    }
                    SensorManager.getInstance().senConnectChanged(sensor_disconnect.toString());
                } else {
                    // The parser depends on the sensorIDHex taken from the last header frame; any
                    // ID that CheckMultiSensor does not list is parsed as a single channel.
                    if (CheckMultiSensor(sensorIDHex)) {
                        // 多通道传感器: 攒够数据后从 c0 或 e0 开头取一组40位的数据解析
                        if (multiplyCnt < 5) {
                            multiplyCnt++;
                            ALog.i("multiply=" + multiplyCnt);
                        } else {
                            mulSb.append(data);
                            // Parsing waits until at least 80 characters are buffered, which is
                            // two 40-character frames. A marker with less than a frame after it
                            // stays at the buffer's start until the rest arrives.
                            if (mulSb.length() > 79) {
                                // Whichever marker occurs first starts the frame. Everything
                                // before it is deleted, and one 40-character frame is parsed for
                                // each notification. For mulSb "12c0..." c0Index is 2, so two
                                // characters go. When neither marker is found, nothing is removed.
                                int c0Index = mulSb.indexOf("c0");
                                int e0Index = mulSb.indexOf("e0");

                                if (c0Index != -1 && e0Index == -1) {
                                    mulSb.delete(0, c0Index);
                                    // Fewer than 40 characters after the marker means the frame is
                                    // incomplete. The trimmed buffer waits for the next packet.
                                    if (mulSb.length() < 40) return;
                                    parseNewMutiData(mulSb.substring(0, 40));
                                    mulSb.delete(0, 40);
                                } else if (c0Index == -1 && e0Index != -1) {
                                    mulSb.delete(0, e0Index);
                                    if (mulSb.length() < 40) return;
                                    parseNewMutiData(mulSb.substring(0, 40));
                                    mulSb.delete(0, 40);
                                } else if (c0Index != -1 && e0Index != -1) {
                                    if (c0Index < e0Index) {
                                        mulSb.delete(0, c0Index);
                                        if (mulSb.length() < 40) return;
                                        parseNewMutiData(mulSb.substring(0, 40));
                                        mulSb.delete(0, 40);
                                    } else {
                                        mulSb.delete(0, e0Index);
                                        if (mulSb.length() < 40) return;
                                        parseNewMutiData(mulSb.substring(0, 40));
                                        mulSb.delete(0, 40);
                                    }
                                }
                            }

                        }
                    } else {
                        parseDataNew(data);
                    }
                }


            } else {// 找数据头
                if (data_string.length() < 300) {
                    data_string.append(data);
                } else {
                    data_string.append(data);
                    String str = data_string.toString();
                    int startIndex = str.indexOf("aa02");// 数据头
                    // With no header the device is sent "cc" again. The buffer keeps its contents,
                    // so the next packet causes another scan.
                    if (startIndex == -1) {
                        writeData("cc");// 没有数据头重新配对
                        return;
                    }
                    // A header frame is 114 hex characters (57 bytes) from "aa02" on. If fewer are
                    // buffered yet, nothing happens, and a later packet scans again from the start
                    // of the buffer.
                    if (startIndex + 114 <= str.length()) {
                        String newString = str.substring(startIndex, startIndex + 114);
                        ALog.i("device" + channelNum + " data string4=" + newString);
                        byte[] frame = HexUtil.hexStringToBytes(newString);
                        // The sensor ID is read with frame[2] as its first byte and frame[3] as its
                        // second. For bytes 0x00 0x46 this gives "0X0046".
                        byte[] sensorID = new byte[2];
                        sensorID[1] = frame[3];
                        sensorID[0] = frame[2];
                        sensorIDHex = "0X" + HexUtil.encodeHexStr(sensorID).toUpperCase();
                        // An all-zero ID makes the code send "dd", discard the buffer, pause one
                        // second and send "cc", so the header search starts over.
                        if (sensorIDHex.equalsIgnoreCase("0X0000")) {
                            writeData("dd");
                            data_string = new StringBuffer();
                            try {
                                TimeUnit.SECONDS.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            writeData("cc");
                            return;
                        }

                        ALog.i("sensorID=" + HexUtil.encodeHexStr(sensorID));
                        // For frame[4] = 0x35 this gives 3; the mask does not change the 0 to 15
                        // result.
                        precision = (getHigh4(frame[4]) & 0xFF);
                        currentGear = frame[7];
                        // The buffer is emptied in full, so a later header search starts from
                        // fresh packets.
                        data_string.delete(0, data_string.length());

                        // After "bb" is sent, the device switches to data mode. The skip counter,
                        // the multi-channel counters and buffers and cutStr are reset so data from
                        // an earlier session cannot leak into the new one.
                        writeData("bb");
                        dataFlag = true;
                        skipBleNum = 0;
                        multiplyCnt = 0;
                        multiplyString = "";
                        mulSb.setLength(0);
                        cutStr = "";
                        // The only event that includes the MAC address.
                        JSONObject sensor_connect = new JSONObject();
                        try {
                            sensor_connect.put("channelId", channelNum);
                            sensor_connect.put("sensorid", sensorIDHex);
                            sensor_connect.put("mac", mac);
                            sensor_connect.put("sensor_state", "link");
                            sensor_connect.put("gear_id", currentGear);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (sensor_connect.toString() != null) {
                            SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveInfo(sensor_connect);
                        }
                        SensorManager.getInstance().senConnectChanged(sensor_connect.toString());
                    }
                }

            }
        }
    };

    /**
     * Converts the hex text to bytes and writes it in chunks of at most 20 bytes to the fixed
     * characteristic. The commands used in this class are one byte and take the unchunked path.
     * For 45 bytes, resetLength is 5 and secs is 3, giving chunks of 20, 20 and 5. For 40 bytes,
     * secs is 2 and both chunks are 20.
     */
    public void writeData(String content) {
        ALog.i("write data=" + content);
        // No service means no discovered connection: before onServicesDiscovered or after a
        // teardown the call only logs.
        if (bluetoothGattService == null) return;
        BluetoothGattCharacteristic characteristic = bluetoothGattService
                .getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        byte[] value1 = HexUtil.hexStringToBytes(content);
        //一次写最多20byte
        if (value1.length > 20) {
            ALog.e("writeData: length=" + value1.length);
            int secs;
            int resetLength = 0;
            if (value1.length % 20 != 0) {
                resetLength = value1.length % 20;
                secs = value1.length / 20 + 1;
            } else {
                secs = value1.length / 20;
            }
            for (int i = 0; i < secs; i++) {
                byte[] newArray;
                // Only the last chunk can be shorter, and only when the length is not a multiple
                // of 20.
                if ((i == secs - 1) && (resetLength != 0)) {
                    newArray = new byte[value1.length - 20 * i];
                    System.arraycopy(value1, i * 20, newArray, 0, value1.length - 20 * i);
                } else {
                    newArray = new byte[20];
                    System.arraycopy(value1, i * 20, newArray, 0, 20);
                }
                characteristic.setValue(newArray);
                // The chunks are issued one after another in this loop; onCharacteristicWrite
                // reports each outcome separately.
                bluetoothGatt.writeCharacteristic(characteristic);


            }
        } else {
            characteristic.setValue(value1);
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Lists nine IDs. equalsIgnoreCase lets the uppercase sensorIDHex match entries written in
     * lowercase, such as "0X00E2" against "0X00e2". Any other ID, including "", is treated as
     * single-channel.
     */
    private boolean CheckMultiSensor(String id) {
        return id.equalsIgnoreCase("0X0046")
                || id.equalsIgnoreCase("0X000e")
                || id.equalsIgnoreCase("0X0032")
                || id.equalsIgnoreCase("0X0028")
                || id.equalsIgnoreCase("0X006e")
                || id.equalsIgnoreCase("0X008c")
                || id.equalsIgnoreCase("0X00e2")
                || id.equalsIgnoreCase("0X00cc")
                || id.equalsIgnoreCase("0X00e1");
    }

    /**
     * Trailing piece shorter or longer than 8 characters left over from the previous packet;
     * parseDataNew puts it in front of the next packet. It is cleared after each decoded piece and
     * when "bb" is sent.
     */
    String cutStr = "";

    /**
     * 解析数据
     *
     * @param datas 数据
     */
    public void parseDataNew(String datas) {
        // The zero-width lookahead splits before every 'c' or 'e', so the markers stay at the
        // start of the pieces. "c0001234e0000056" becomes "c0001234" and "e0000056".
        datas = cutStr + datas;
        String[] data = datas.split("((?=c)|(?=e))");
        for (int i = 0; i < data.length; i++) {
            // Only 8-character pieces (four bytes) are decoded. A piece of any other length that
            // is not the last one is dropped.
            if (data[i].length() == 8) {
                byte[] dataBytes = HexUtil.hexStringToBytes(data[i]);
                int sign = 1;
                if (data[i].startsWith("e")) {
                    sign = -1;
                }
                // Bytes 1 to 3 are read as six decimal digits, one per nibble. For c0 00 12 34 the
                // result is 0*100000 + 0*10000 + 1*1000 + 2*100 + 3*10 + 4 = 1234, and an "e"
                // piece gives -1234.
                int com = (getHigh4(dataBytes[1])) * 100000 + (getLow4(dataBytes[1]) * 10000)
                        + (getHigh4(dataBytes[2]) * 1000 + getLow4(dataBytes[2]) * 100)
                        + (getHigh4(dataBytes[3]) * 10 + getLow4(dataBytes[3]));
                com = com * sign;
                com = com - item0Zero;
                try {
                    JSONObject sensor_data = new JSONObject();

                    sensor_data.put("channel", channelNum);
                    sensor_data.put("sensorid", sensorIDHex);
                    sensor_data.put("gear_id", currentGear);
                    JSONObject data1 = new JSONObject();

                    data1.put("comvalue", com);
                    data1.put("mulit_1", 0);
                    data1.put("mulit_2", 0);
                    data1.put("mulit_3", 0);
                    sensor_data.put("data", data1);
                    SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveData(sensor_data);
                    cutStr = "";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // With "c0001234c000", the first piece is reported and "c000" is held over to join
                // the next packet.
                if (i + 1 == data.length) {// 保留末尾不完整的一段, 与下一包拼接
                    cutStr = data[i];
                }
            }

        }
    }

    /**
     * Repeatedly takes the earliest "c0" (positive) or "e0" (negative) marker, decodes the 8
     * characters from it as in parseDataNew, reports the value and continues after it. A marker
     * with fewer than 8 characters after it is stored in cutStr and the method returns. New text
     * without any marker returns at once, even when cutStr holds a partial piece.
     * "c0000123e0000045" yields 123 and then -45. maxValue is only logged.
     */
    public void parseData(String datas, int sensorID, int gear) {
        if (datas.indexOf("c0") == -1 && datas.indexOf("e0") == -1) {
            return;
        }
        String dataStr = cutStr + datas;
        int maxValue = 0;
        while (dataStr.indexOf("c0") != -1 || dataStr.indexOf("e0") != -1) {
            // 识别头: c0 为正, e0 为负, 取先出现的一个
            int index = dataStr.indexOf("c0");
            int e0Index = dataStr.indexOf("e0");
            int flag;
            if (e0Index == -1 && index != -1) {
                flag = 1;
            } else if (e0Index != -1 && index == -1) {
                flag = -1;
                index = e0Index;
            } else if (e0Index != -1 && index != -1) {
                // The two indexes are never equal, so >= here just means "c0" came first.
                if (e0Index >= index) {
                    flag = 1;
                } else {
                    flag = -1;
                    index = e0Index;
                }
            } else {
                flag = -1;
                index = -1;
            }
            if (index != -1) {
                if (index + 8 > dataStr.length()) {
                    ALog.i("maxvalue =" + maxValue);
                    ALog.i("cutstr=" + dataStr);
                    cutStr = dataStr;
                    return;
                }
                String str = dataStr.substring(index, index + 8);
                byte[] datasBytes = HexUtil.hexStringToBytes(str);
                int com = (getHigh4(datasBytes[1])) * 100000 + (getLow4(datasBytes[1]) * 10000)
                        + (getHigh4(datasBytes[2]) * 1000 + getLow4(datasBytes[2]) * 100)
                        + (getHigh4(datasBytes[3]) * 10 + getLow4(datasBytes[3]));
                com = com * flag;
                try {
                    JSONObject sensor_data = new JSONObject();

                    sensor_data.put("channel", channelNum);
                    sensor_data.put("sensorid", sensorIDHex);
                    sensor_data.put("gear_id", currentGear);
                    JSONObject data1 = new JSONObject();

                    data1.put("comvalue", com);
                    data1.put("mulit_1", 0);
                    data1.put("mulit_2", 0);
                    data1.put("mulit_3", 0);
                    sensor_data.put("data", data1);
                    SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveData(sensor_data);
                    if (com < -32) {
                        Log.i("Msum=", datas);
                        Log.i("Msum=", String.valueOf(com));
                        Log.i("Msum=", sensor_data.toString());
                    }
                    ALog.i("device " + channelNum + " data= " + sensor_data.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (maxValue < Math.abs(com)) {
                    maxValue = Math.abs(com);
                }
                dataStr = dataStr.substring(index + 8);
                ALog.i("index=" + index + " ble string=" + dataStr + "  length=" + dataStr.length());
            }
            ALog.i("index=" + index + " ble string=" + dataStr + "  length=" + dataStr.length());
            ALog.i("maxValue=" + maxValue);
        }
    }

    /**
     * 原始数据 自己计算
     *
     * @param datas 40位的多通道数据
     */
    public void parseNewMutiData(String datas) {
        // Expects exactly 40 characters, which is five 8-character groups; shorter input throws
        // StringIndexOutOfBoundsException, and the caller always passes a 40-character substring.
        // Each group is positive when it contains "cN" for its position N and negative otherwise.
        // Hex characters 2 to 7 become six decimal digits, so "c0001234" gives 1234 and "e0001234"
        // gives -1234.
        int index = 0;
        String str = datas.substring(index, index + 8);
        int flag0 = str.indexOf("c0") != -1 ? 1 : -1;  //这个是标志位
        int baseValue;
        // For this ID only characters 4 to 7 count, so "c0121234" gives 1234, with the "12"
        // ignored.
        if (sensorIDHex.equalsIgnoreCase("0X00CC")) {
            baseValue = tohx16(str.charAt(4)) * 1000 + (tohx16(str.charAt(5)) & 0xF) * 100
                    + (tohx16(str.charAt(6))) * 10 + (tohx16(str.charAt(7)) & 0xF);
        } else {
            // tohx16 already returns 0 to 15, so the & 0xF masks leave the digits unchanged.
            baseValue = (tohx16(str.charAt(2))) * 100000 + (tohx16(str.charAt(3)) & 0xF) * 10000
                    + (tohx16(str.charAt(4)) & 0xF) * 1000 + (tohx16(str.charAt(5)) & 0xF) * 100
                    + (tohx16(str.charAt(6)) & 0xF) * 10 + (tohx16(str.charAt(7)) & 0xF);
        }
        baseValue = baseValue * flag0;

        str = datas.substring(8, 16);
        int flag1 = str.indexOf("c1") != -1 ? 1 : -1;  //这个是标志位
        int value1 = (tohx16(str.charAt(2))) * 100000 + (tohx16(str.charAt(3)) & 0xF) * 10000
                + (tohx16(str.charAt(4)) & 0xF) * 1000 + (tohx16(str.charAt(5)) & 0xF) * 100
                + (tohx16(str.charAt(6)) & 0xF) * 10 + (tohx16(str.charAt(7)) & 0xF);
        value1 = value1 * flag1;

        str = datas.substring(16, 24);
        int flag2 = str.indexOf("c2") != -1 ? 1 : -1;  //这个是标志位
        int value2 = (tohx16(str.charAt(2))) * 100000 + (tohx16(str.charAt(3)) & 0xF) * 10000
                + (tohx16(str.charAt(4)) & 0xF) * 1000 + (tohx16(str.charAt(5)) & 0xF) * 100
                + (tohx16(str.charAt(6)) & 0xF) * 10 + (tohx16(str.charAt(7)) & 0xF);
        value2 = value2 * flag2;

        str = datas.substring(24, 32);
        int flag3 = str.indexOf("c3") != -1 ? 1 : -1;  //这个是标志位
        int value3 = (tohx16(str.charAt(2)) & 0xF) * 100000 + (tohx16(str.charAt(3)) & 0xF) * 10000
                + (tohx16(str.charAt(4)) & 0xF) * 1000 + (tohx16(str.charAt(5)) & 0xF) * 100
                + (tohx16(str.charAt(6)) & 0xF) * 10 + (tohx16(str.charAt(7)) & 0xF);
        value3 = value3 * flag3;


        str = datas.substring(32, 40);
        int flag4 = str.indexOf("c4") != -1 ? 1 : -1;  //这个是标志位
        int value4 = (tohx16(str.charAt(2)) & 0xF) * 100000 + (tohx16(str.charAt(3)) & 0xF) * 10000
                + (tohx16(str.charAt(4)) & 0xF) * 1000 + (tohx16(str.charAt(5)) & 0xF) * 100
                + (tohx16(str.charAt(6)) & 0xF) * 10 + (tohx16(str.charAt(7)) & 0xF);
        value4 = value4 * flag4;

        try {
            JSONObject sensor_data = new JSONObject();

            sensor_data.put("channel", channelNum);
            sensor_data.put("sensorid", sensorIDHex);
            sensor_data.put("gear_id", currentGear);
            JSONObject data1 = new JSONObject();
            // Only this ID copies the first channel into comvalue; every other multi-channel ID
            // reports comvalue 0.
            if (sensorIDHex.equalsIgnoreCase("0x0028")) {
                data1.put("comvalue", baseValue);
            } else {
                data1.put("comvalue", 0);
            }

            data1.put("mulit_1", baseValue);
            data1.put("mulit_2", value1);
            data1.put("mulit_3", value2);
            data1.put("mulit_4", value3);
            data1.put("mulit_5", value4);
            sensor_data.put("data", data1);
            SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveData(sensor_data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 原始数据 自己计算
     *
     * @param datas 数据
     * @param sensorID 未使用
     * @param gear 未使用
     */
    public void parseMutiData(String datas, int sensorID, int gear) {
        // 识别头
        long startTime = System.currentTimeMillis();
        Log.i("parseMutiData", datas);
        int startIndex = datas.indexOf("c0");
        if (startIndex == -1) {
            startIndex = datas.indexOf("e0");
        }
        if (startIndex == -1) {
            return;
        }
        int endIndex = datas.indexOf("c4", startIndex);
        if (endIndex == -1) {
            endIndex = datas.indexOf("e4", startIndex);
        }
        if (endIndex == -1) {
            return;
        }
        Log.i("parseMutiData", "index=" + startIndex + "  " + endIndex);
        int flag0 = 1;
        int flag1 = 1;
        int flag2 = 1;
        int value0 = 0, value1 = 0, value2 = 0;
        datas = datas.substring(startIndex, endIndex + 8);
        String str = datas.substring(0, 8);
        byte[] datasBytes = HexUtil.hexStringToBytes(str);
        if (str.substring(0, 2).equalsIgnoreCase("c0")) {
            flag0 = 1;
        } else {
            flag0 = -1;
        }
        int com = (getHigh4(datasBytes[1])) * 100000 + (getLow4(datasBytes[1]) * 10000)
                + (getHigh4(datasBytes[2]) * 1000 + getLow4(datasBytes[2]) * 100)
                + (getHigh4(datasBytes[3]) * 10 + getLow4(datasBytes[3]));
        value0 = com * flag0;

        str = datas.substring(8, 16);
        datasBytes = HexUtil.hexStringToBytes(str);
        if (str.substring(0, 2).equalsIgnoreCase("c1")) {
            flag1 = 1;
        } else {
            flag1 = -1;
        }
        com = (getHigh4(datasBytes[1])) * 100000 + (getLow4(datasBytes[1]) * 10000)
                + (getHigh4(datasBytes[2]) * 1000 + getLow4(datasBytes[2]) * 100)
                + (getHigh4(datasBytes[3]) * 10 + getLow4(datasBytes[3]));
        value1 = com * flag1;

        str = datas.substring(16, 24);
        datasBytes = HexUtil.hexStringToBytes(str);
        if (str.substring(0, 2).equalsIgnoreCase("c2")) {
            flag2 = 1;
        } else {
            flag2 = -1;
        }
        com = (getHigh4(datasBytes[1])) * 100000 + (getLow4(datasBytes[1]) * 10000)
                + (getHigh4(datasBytes[2]) * 1000 + getLow4(datasBytes[2]) * 100)
                + (getHigh4(datasBytes[3]) * 10 + getLow4(datasBytes[3]));
        value2 = com * flag2;
        try {
            JSONObject sensor_data = new JSONObject();

            sensor_data.put("channel", channelNum);
            sensor_data.put("sensorid", sensorIDHex);
            sensor_data.put("gear_id", currentGear);
            JSONObject data1 = new JSONObject();

            // Reports comvalue as 0 and only three channels; the groups at 24 to 40 are not
            // decoded.
            data1.put("comvalue", 0);
            data1.put("mulit_1", value0);
            data1.put("mulit_2", value1);
            data1.put("mulit_3", value2);
            sensor_data.put("data", data1);
            SensorManager.getInstance().getListenerMap().get(channelNum).OnSensorReceiveData(sensor_data);
            // multiplyString is cut at endIndex, which is an index into datas and not into
            // multiplyString.
            multiplyString = multiplyString.substring(endIndex);
            Log.i("parseMutiData", "time=" + (System.currentTimeMillis() - startTime));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "dd", waits 300 ms on the calling thread and then asks the stack to disconnect.
     * Closing the connection, nulling the fields and reporting "remove" happen later in
     * onConnectionStateChange.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            writeData("dd");//停止
            try {
                TimeUnit.MILLISECONDS.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Integer overload that matches three raw ID values.
     */
    private boolean CheckMultiSensor(int sensorIDHex) {
        return sensorIDHex == 0x46 || sensorIDHex == 0x0D || sensorIDHex == 0x32;
    }

    public void setZero() {

    }

    /**
     * Converts one hex character of either case to its value 0 to 15. Any other character yields
     * 0, so malformed text decodes to zero digits instead of failing.
     */
    private int tohx16(char num) {
        int i;
        switch (num) {
            case '0':
                i = 0;
                break;
            case '1':
                i = 1;
                break;
            case '2':
                i = 2;
                break;
            case '3':
                i = 3;
                break;
            case '4':
                i = 4;
                break;
            case '5':
                i = 5;
                break;
            case '6':
                i = 6;
                break;
            case '7':
                i = 7;
                break;
            case '8':
                i = 8;
                break;
            case '9':
                i = 9;
                break;
            case 'A':
            case 'a':
                i = 10;
                break;
            case 'B':
            case 'b':
                i = 11;
                break;
            case 'C':
            case 'c':
                i = 12;
                break;
            case 'D':
            case 'd':
                i = 13;
                break;
            case 'E':
            case 'e':
                i = 14;
                break;
            case 'F':
            case 'f':
                i = 15;
                break;
            default:
                i = 0;
                break;
        }
        return i;
    }

    /**
     * 取字节的高四位。
     */
    public int getHigh4(byte b) {
        // Masking before the shift stops sign extension: (byte) 0xC1 gives 12, not a negative
        // number.
        return (b & 0xf0) >> 4;
    }

    /**
     * 取字节的低四位。
     */
    public int getLow4(byte b) {
        // For (byte) 0xC1 this returns 1.
        return b & 0x0f;
    }

}
