/*
 * Keeps process-wide registries of sensor descriptors built from JSON objects, plus a fixed table
 * of built-in sensor definitions. addMap and addList each read the "name" and "id" strings from a
 * JSON object and wrap them in a SensorInfo, but they fill separate collections: a
 * case-insensitive map keyed by id, and an ordered list. Calling one does not update the other, so
 * callers must feed whichever collection they later read. getMapItem looks a sensor up in the map
 * by id, folding case the same way addMap does. All state is static, so every caller in the
 * process shares the same map, list and table.
 */
package com.norretro.sensor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 总的传感器列表
public class TotalSensorInfo {
    /**
     * Maps a lowercased sensor id to its descriptor, so lookups ignore case. Ids that differ only
     * in case share one slot, and the last one added wins.
     */
    static Map<String, SensorInfo> sensorMap = new HashMap<>();

    /**
     * Holds descriptors in the order addList received them, with no de-duplication, so the same id
     * can appear more than once.
     */
    static ArrayList<SensorInfo> sensorList = new ArrayList<>();

    /**
     * Registers a sensor under its id for later case-insensitive lookup through getMapItem.
     */
    public static void addMap(JSONObject sensor) {
        // getString throws JSONException when "id" or "name" is missing or cannot be read as a
        // string. The catch below then prints the trace and stores nothing, so a malformed object
        // is skipped without telling the caller.
        try {
            // The id is lowercased only for the key, using the default-locale toLowerCase.
            // getMapItem folds case the same way, so keys and lookups match. For example, id
            // "Temp01" is stored under "temp01" and is found by getMapItem("TEMP01").
            String key = sensor.getString("id").toLowerCase();
            // The descriptor keeps the id with its original case. Only the map key is folded, so
            // code reading the id from the descriptor sees it exactly as the JSON gave it.
            SensorInfo sensorInfo = new SensorInfo(sensor.getString("name"), sensor.getString("id"));
            // put replaces any earlier entry with the same lowercased key rather than keeping
            // both. Adding "ABC" and then "abc" leaves only the second descriptor.
            sensorMap.put(key, sensorInfo);
        } catch (JSONException e) {
            // Errors go to standard error only, and the method returns normally either way.
            // Callers cannot tell whether the sensor was registered except by looking it up
            // afterwards.
            e.printStackTrace();
        }
    }

    /**
     * Returns the descriptor registered by addMap for this id, ignoring case, or null when no such
     * id was added. Entries added only through addList are not found here.
     */
    public static SensorInfo getMapItem(String key) {
        // sensorMap is not final, so this guards against it having been set to null. In that case
        // the lookup yields null just as it does for an unknown id.
        if (sensorMap != null) {
            // The key is folded the same way addMap folds ids, so the lookup matches regardless of
            // case. A null key makes toLowerCase throw NullPointerException instead of returning
            // null.
            key = key.toLowerCase();
            // HashMap.get returns null for an absent key, so an unknown id and a null map look the
            // same to the caller.
            return sensorMap.get(key);
        }
        return null;
    }

    /**
     * Appends a sensor descriptor to the ordered list, keeping the id exactly as given. Repeated
     * calls with the same id add duplicate entries.
     */
    public static void addList(JSONObject sensor) {
        // Both fields are read before the list is touched. If either is missing, JSONException is
        // thrown first and no partial descriptor is added.
        try {
            // add appends at the end, so list positions reflect call order, not the sensor number
            // used to index the fixed table.
            sensorList.add(new SensorInfo(sensor.getString("name"), sensor.getString("id")));
        } catch (JSONException e) {
            // As in addMap, a malformed object is only reported on standard error and skipped. The
            // list is left as it was, and the caller gets no signal.
            e.printStackTrace();
        }
    }

    // 传感器信息，数组下标与传感器编号一致，空名称表示未使用的编号
    public static SensorInfo[] sensorInfo = {
        new SensorInfo(0, "", 0, 0, 0, "", "", -1),
        new SensorInfo(1, "力传感器", 2, 20, -20, "F", "N", -1),
        new SensorInfo(2, "声波传感器", 2, 0, 0, "W", "Hz", -1),
        new SensorInfo(3, "压强传感器", 1, 0, 0, "P", "kPa", -1),

        new SensorInfo(4, "光电门传感器", 6, 0, 0, "t", "s", -1),
        new SensorInfo(5, "电流传感器", 2, 1, -1, "I", "A", -1),
        new SensorInfo(6, "电压传感器", 2, 12, -12, "U", "V", -1),
        new SensorInfo(7, "微电流传感器", 2, 1, -1, "I", "μA", -1),

        new SensorInfo(8, "温度传感器", 1, 130, -20, "T", "℃", -1),
        new SensorInfo(9, "磁感应强度传感器", 2, 15, -15, "B", "mT", -1),
        new SensorInfo(10, "声级传感器", 1, 120, 20, "SI", "dB", -1),
        new SensorInfo(11, "相对光照度分布传感器", 1, 60, 0, "Li", "mm", -1),

        new SensorInfo(12, "G-M传感器", 0, 40000, 0, "GM", "次/分", -1),
        new SensorInfo(13, "双量程光照度传感器", 0, 5000, 0, "L", "lx", -1),
        new SensorInfo(14, "加速度传感器", 2, 50, -50, "a", "m/s^2", -1),
        new SensorInfo(15, "分体式位移传感器", 1, 200, 0, "s", "cm", -1),

        new SensorInfo(16, "", 0, 0, 0, "", "", -1),

        new SensorInfo(17, "多量程电流传感器", 2, 20, -20, "I", "mA", -1),
        new SensorInfo(18, "多量程电压传感器", 1, 200, -200, "U", "mV", -1),
        new SensorInfo(19, "静电传感器", 1, 100, -100, "", "nC", -1),

        new SensorInfo(20, "小量程位移传感器", 1, 50, 0, "S", "mm", -1),
        new SensorInfo(21, "一体式位移传感器", 3, 11, 0.08, "S", "m", -1),
        new SensorInfo(22, "磁感应强度传感器", 1, 100, -100, "B", "mT", -1),
        new SensorInfo(23, "压强传感器", 1, 700, 0, "P", "kPa", -1),

        new SensorInfo(24, "微力传感器", 3, 2, -2, "F", "N", -1),
        new SensorInfo(25, "相对压强传感器", 2, 20, -20, "P", "kPa", -1),
        new SensorInfo(26, "电压传感器", 1, 250, -250, "U", "V", -1),
        new SensorInfo(27, "微电流传感器", 1, 150, -150, "I", "μA", -1),

        new SensorInfo(28, "多量程电流", 1, 30, -30, "I", "mA", -1),
        new SensorInfo(29, "微电流", 2, 100, -100, "I", "μA", -1),

        new SensorInfo(30, "", 0, 0, 0, "", "", -1),
        new SensorInfo(31, "", 0, 0, 0, "", "", -1),

        new SensorInfo(32, "电流传感器", 2, 2, -2, "I", "A", -1),
        new SensorInfo(33, "电压传感器", 2, 20, -20, "U", "V", -1),
        new SensorInfo(34, "光照度传感器", 0, 10000, 0, "L", "lx", -1),
        new SensorInfo(35, "力传感器", 2, 50, -50, "F", "N", -1),

        new SensorInfo(36, "角度传感器", 1, 180, 0, "θ", "°", -1),
        new SensorInfo(37, "红外温度传感器", 1, 200, -20, "T", "℃", -1),

        new SensorInfo(38, "", 0, 0, 0, "", "", -1),
        new SensorInfo(39, "", 0, 0, 0, "", "", -1),

        new SensorInfo(40, "心率传感器", 0, 200, 0, "HR", "bpm", -1),

        new SensorInfo(41, "", 0, 0, 0, "", "", -1),
        new SensorInfo(42, "", 0, 0, 0, "", "", -1),
        new SensorInfo(43, "", 0, 0, 0, "", "", -1),
        new SensorInfo(44, "", 0, 0, 0, "", "", -1),
        new SensorInfo(45, "", 0, 0, 0, "", "", -1),
        new SensorInfo(46, "", 0, 0, 0, "", "", -1),
        new SensorInfo(47, "", 0, 0, 0, "", "", -1),

        new SensorInfo(48, "pH传感器", 2, 14, 0, "pH", "", -1),
        new SensorInfo(49, "电导率传感器", 3, 20, 0, "K", "mS/cm", -1),

        new SensorInfo(50, "", 0, 0, 0, "", "", -1),

        new SensorInfo(51, "浊度传感器", 0, 400, 0, "TU", "NTU", -1),
        new SensorInfo(52, "高温传感器", 0, 1200, 0, "T", "℃", -1),
        new SensorInfo(53, "氧化还原传感器", 0, 1200, -500, "ORP", "mV", -1),

        new SensorInfo(54, "", 0, 0, 0, "", "", -1),
        new SensorInfo(55, "", 0, 0, 0, "", "", -1),
        new SensorInfo(56, "", 0, 0, 0, "", "", -1),
        new SensorInfo(57, "", 0, 0, 0, "", "", -1),
        new SensorInfo(58, "", 0, 0, 0, "", "", -1),
        new SensorInfo(59, "", 0, 0, 0, "", "", -1),
        new SensorInfo(60, "", 0, 0, 0, "", "", -1),
        new SensorInfo(61, "", 0, 0, 0, "", "", -1),
        new SensorInfo(62, "", 0, 0, 0, "", "", -1),
        new SensorInfo(63, "", 0, 0, 0, "", "", -1),
        new SensorInfo(64, "", 0, 0, 0, "", "", -1),
        new SensorInfo(65, "", 0, 0, 0, "", "", -1),
        new SensorInfo(66, "", 0, 0, 0, "", "", -1),
        new SensorInfo(67, "", 0, 0, 0, "", "", -1),
        new SensorInfo(68, "", 0, 0, 0, "", "", -1),
        new SensorInfo(69, "", 0, 0, 0, "", "", -1),

        new SensorInfo(70, "三维磁传感器", 2, 50, -50, "B", "mT", -1),

        new SensorInfo(71, "", 0, 0, 0, "", "", -1),
        new SensorInfo(72, "", 0, 0, 0, "", "", -1),
        new SensorInfo(73, "", 0, 0, 0, "", "", -1),
        new SensorInfo(74, "", 0, 0, 0, "", "", -1),
        new SensorInfo(75, "", 0, 0, 0, "", "", -1),
        new SensorInfo(76, "", 0, 0, 0, "", "", -1),
        new SensorInfo(77, "", 0, 0, 0, "", "", -1),
        new SensorInfo(78, "", 0, 0, 0, "", "", -1),
        new SensorInfo(79, "", 0, 0, 0, "", "", -1),

        new SensorInfo(80, "氧气传感器", 1, 100, 0, "O2", "％", -1),
        new SensorInfo(81, "溶解氧传感器", 2, 20, 0, "DO", "mg/L", -1),
        new SensorInfo(82, "二氧化碳传感器", 2, 5000, 0, "CO2", "ppm", -1),
        new SensorInfo(83, "相对湿度传感器", 1, 100, 0, "RH", "％", -1),

        new SensorInfo(84, "", 0, 0, 0, "", "", -1),

        new SensorInfo(85, "呼吸率传感器", 0, 0, 0, "RR", "C/min", -1),
        new SensorInfo(86, "心电图传感器", 2, 5, -5, "EKG", "mV", -1),

        new SensorInfo(87, "二氧化硫传感器", 2, 20, 0, "SO2", "ppm", -1),
        new SensorInfo(88, "溶解二氧化碳传感器", 1, 1800, 4.4, "DCO2", "ppm", -1),

        new SensorInfo(89, "", 0, 0, 0, "", "", -1),
        new SensorInfo(90, "", 0, 0, 0, "", "", -1),
        new SensorInfo(91, "", 0, 0, 0, "", "", -1),
        new SensorInfo(92, "", 0, 0, 0, "", "", -1),
        new SensorInfo(93, "", 0, 0, 0, "", "", -1),
        new SensorInfo(94, "", 0, 0, 0, "", "", -1),
        new SensorInfo(95, "", 0, 0, 0, "", "", -1),
        new SensorInfo(96, "", 0, 0, 0, "", "", -1),
        new SensorInfo(97, "", 0, 0, 0, "", "", -1),
        new SensorInfo(98, "", 0, 0, 0, "", "", -1),
        new SensorInfo(99, "", 0, 0, 0, "", "", -1),
        new SensorInfo(100, "", 0, 0, 0, "", "", -1),
        new SensorInfo(101, "", 0, 0, 0, "", "", -1),
        new SensorInfo(102, "", 0, 0, 0, "", "", -1),
        new SensorInfo(103, "", 0, 0, 0, "", "", -1),
        new SensorInfo(104, "", 0, 0, 0, "", "", -1),
        new SensorInfo(105, "", 0, 0, 0, "", "", -1),
        new SensorInfo(106, "", 0, 0, 0, "", "", -1),
        new SensorInfo(107, "", 0, 0, 0, "", "", -1),
        new SensorInfo(108, "", 0, 0, 0, "", "", -1),
        new SensorInfo(109, "", 0, 0, 0, "", "", -1),
        new SensorInfo(110, "", 0, 0, 0, "", "", -1),
        new SensorInfo(111, "", 0, 0, 0, "", "", -1),
        new SensorInfo(112, "", 0, 0, 0, "", "", -1),
        new SensorInfo(113, "", 0, 0, 0, "", "", -1),
        new SensorInfo(114, "", 0, 0, 0, "", "", -1),
        new SensorInfo(115, "", 0, 0, 0, "", "", -1),
        new SensorInfo(116, "", 0, 0, 0, "", "", -1),
        new SensorInfo(117, "", 0, 0, 0, "", "", -1),
        new SensorInfo(118, "", 0, 0, 0, "", "", -1),
        new SensorInfo(119, "", 0, 0, 0, "", "", -1),
        new SensorInfo(120, "", 0, 0, 0, "", "", -1),
        new SensorInfo(121, "", 0, 0, 0, "", "", -1),
        new SensorInfo(122, "", 0, 0, 0, "", "", -1),
        new SensorInfo(123, "", 0, 0, 0, "", "", -1),
        new SensorInfo(124, "", 0, 0, 0, "", "", -1),
        new SensorInfo(125, "", 0, 0, 0, "", "", -1),
        new SensorInfo(126, "", 0, 0, 0, "", "", -1),
        new SensorInfo(127, "", 0, 0, 0, "", "", -1),

        new SensorInfo(128, "二氧化碳传感器", 0, 50000, 0, "CO2", "ppm", -1),
        new SensorInfo(129, "电压传感器", 1, 600, -600, "U", "mV", -1),
        new SensorInfo(130, "温度传感器", 1, 200, -50, "T", "℃", -1),
        new SensorInfo(131, "电压传感器", 1, 200, -200, "U", "mV", -1),
        new SensorInfo(132, "电流传感器", 1, 200, -200, "I", "mA", -1),
        new SensorInfo(133, "肺活量传感器", 1, 200, 0, "fhl", "L/min", -1),
        new SensorInfo(134, "电子罗盘传感器", 0, 359, 0, "Az", "°", -1),
        new SensorInfo(135, "氯气传感器", 1, 20, 0, "Cl2", "ppm", -1)
    };
}
