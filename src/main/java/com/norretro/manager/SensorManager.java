/*
 * Finds, connects and tracks up to four Bluetooth LE sensors, one per slot index 0 to 3. A caller
 * first reserves a slot by putting a device MAC address into scanNameList through addScanName,
 * then calls initBle and startBleScan. Each scan result whose address matches a reserved slot that
 * has no device yet becomes a ChannelBleDevice, stored in devices under that index. Per-slot
 * SensorInfoChangeListeners and one SensorConnectedListener carry data and connection changes to
 * the UI. destroy closes every GATT connection and clears all slots.
 */
package com.norretro.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norretro.sensor.ChannelBleDevice;
import com.norretro.sensor.SensorConnectedListener;
import com.norretro.sensor.SensorInfoChangeListener;
import com.norretro.skylabpro.ALog;
import com.norretro.skylabpro.SkylabApplicaiton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SensorManager {
   private     static final    int     SENSOR_NUM_LIMIT =4;

    Context                                 mContext;
    BluetoothManager                        mBluetoothManager;
    BluetoothAdapter                        mBluetoothAdapter;
    //4 用来与界面交互,填充listener设置上去
    SensorConnectedListener                 connectedListener;
    /**
     * Changed only by sensorCntInc and sensorCntdec, with no lower or upper bound.
     */
    private int                             sensorCnt=0;
    Map<Integer, SensorInfoChangeListener>  listenerMap;
    private static volatile SensorManager   sensorManager;
    Handler                                 mHandle;
    /**
     * Created with four entries, where null marks a free slot; an entry is compared with the
     * scanned device's MAC address, not its advertised name.
     */
    ArrayList<String>                       scanNameList;
    Runnable                                runnable;
    //0  用来保存扫描过程中过滤出来的传感器mac标识 ，根据软件的序号设置  直接设置index 赋值
    Map<Integer, ChannelBleDevice> devices;
    ScanSettings                            scanSettings;
    ArrayList<ScanFilter>                   scanFilters;
    BluetoothLeScanner                      bluetoothLeScanner;
    ExpandRemoteListener                    expandRemoteListener;
    //是否占用屏幕的独占权
    boolean                                 screenOccupy=false;

    public  boolean        getScreenOccupy(){

        return  screenOccupy;
    }

    public  void       setScreenOccupy(boolean occupy){

        screenOccupy=occupy;
        ALog.i("screenOccupy="+screenOccupy);
    }
    public  void        setExpandListener(ExpandRemoteListener remoteListener){

        expandRemoteListener=remoteListener;
    }

    public  ExpandRemoteListener        getExpandRemoteListener(){

        return expandRemoteListener;
    }
    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to other threads, and the second null check stops two threads that both passed the first
     * check from creating two instances.
     */
    public     static SensorManager getInstance() {
        if (sensorManager==null){
            synchronized (SensorManager.class){
                if(sensorManager==null){

                    sensorManager=new SensorManager();
                }
            }
        }
        return sensorManager;
    }

    //用于保存扫描到的蓝牙传感器 设置到接受到连接的时候用
    public SensorManager() {
        // Four null placeholders are added so that get and set on indices 0 to 3 work before any
        // sensor is reserved.
        scanNameList = new ArrayList<>();
        scanNameList.add(0,null);
        scanNameList.add(1,null);
        scanNameList.add(2,null);
        scanNameList.add(3,null);

        devices=new HashMap<>();
        devices.put(0,null);
        devices.put(1,null);
        devices.put(2,null);
        devices.put(3,null);
        listenerMap =new HashMap<>();
        // new Handler() binds to the Looper of the constructing thread, so the first getInstance
        // call must come from a thread that has one, such as the main thread.
        mHandle=new Handler();

        ALog.i("info="+Build.VERSION.SDK_INT);

        mContext= SkylabApplicaiton.appContext;
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
    }
  //扫描到传感器之前需要设置设想连接的序号 之后才能添加设备到listname中去,在过滤消息的时候只取了传感器mac
    public int        addScanName(String deviceName){
    //判断传感器列表大小是否超出

        if(scanNameList.size()<5){
            //判断蓝牙名是否为空
            if(deviceName!=null&&!"".equals(deviceName)){
                //判断蓝牙名是否已经添加
                if(!scanNameList.contains(deviceName)){
                    //符合条件的蓝牙名加入到列表中，标记好序号
                    for (int i=0;i<SENSOR_NUM_LIMIT;i++){

                        // Returns the first free slot index: with slots [A, null, null, null],
                        // adding B stores it at 1 and returns 1. It returns -1 for a null or empty
                        // name, for a name already present, or when all four slots are taken.
                        if(scanNameList.get(i)==null){

                            scanNameList.set(i,deviceName);
                            ALog.i("添加传感器="+deviceName);
                            return  i;
                        }
                    }
                }
            }else{

                return -1;
            }

        }else{

            ALog.i( "最多支持3个传感器，已扫描3个传感器" );
        }
        return     -1;
    }

    /**
     * Frees a slot by setting it to null rather than removing it, so later slots keep their
     * indices; any device already in that slot is not touched here.
     */
    public  void        setScanNameitem(int index){

        scanNameList.set(index,null);
    }
    public  ArrayList<String>  getScanNameList(){

        return scanNameList;
    }
    public Map<Integer, SensorInfoChangeListener>       getListenerMap(){

        return listenerMap;
    }
    public          void      initBle(){


        // The settings favour fast detection: low-latency mode, and on Android M and later every
        // matching advertisement is reported with sticky matching.
        ScanSettings.Builder    builder=new ScanSettings.Builder();

        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
        }

        // A report delay of 0 asks for each result immediately instead of in batches, so
        // onScanResult receives them rather than onBatchScanResults.
        if( mBluetoothAdapter.isOffloadedScanBatchingSupported() )
            builder.setReportDelay(0);

        scanSettings= builder.build();
        // An empty filter matches every device; the real filtering by MAC address happens in
        // mScanCallback.
        ScanFilter  filter=new ScanFilter.Builder().build();
        scanFilters=new ArrayList<>();
        scanFilters.add(filter);
    }
    /**
     * initBle must run first so that scanFilters and scanSettings are built; the scanner is
     * fetched lazily, and only once Bluetooth is on.
     */
    public          void        startBleScan(){
            // As in stopBleScan: while Bluetooth is off there is no scanner to start.
            if (!mBluetoothAdapter.isEnabled()){
                return;
            }
            if (bluetoothLeScanner == null){

                bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
            //筛选条件 设置scanfilter去进行相关的操作
            bluetoothLeScanner.startScan(scanFilters, scanSettings, mScanCallback);
            ALog.i( "开启蓝牙扫描" );
    }
    public        void          stopBleScan(){

        ALog.i( "停止蓝牙扫描" );

        if (mBluetoothAdapter.isEnabled()){
            //关闭扫描
            if (bluetoothLeScanner != null){

                bluetoothLeScanner.stopScan(mScanCallback);
            }
        }
    }//扫描回调
    /**
     * The lock on ScanCallback.class serialises results, so two callbacks cannot both create a
     * device for the same slot.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String name = result.getDevice().getAddress();

            synchronized (ScanCallback.class){

                if (scanNameList.size()<= SENSOR_NUM_LIMIT){

                    for(int i=0;i<scanNameList.size();i++){

                        String scanName=scanNameList.get(i);

                        if(scanName==null||"".equals(scanName)){
                           continue;
                        }

                        Integer index=i;

                        // A slot is considered only while it has no device, so further
                        // advertisements from an already-stored sensor are ignored.
                        if(devices.get(index)==null){
                               //根据软件上的传感器的设置的名称设置感应器
                           if(scanName.equals(name)){

                                ALog.i("find mac="+name);
                                ChannelBleDevice    device=new ChannelBleDevice(mBluetoothAdapter,index,scanName,mContext);
                                // A device whose success flag is false is not stored, which leaves
                                // the slot empty so a later advertisement can try again.
                                if (device.success) {
                                    devices.put(index,device);
                                    ALog.i("添加传感器"+index);
                                }
                            }
                        }
                    }
                }
            }
        }
        @Override
        public void onBatchScanResults( List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            ALog.i( "error onScanFailed hello "+errorCode );
        }

    };

    /**
     * Returns the live map. An entry is null after destroy and absent after deviceMapRemove, and
     * the scan callback treats both as an empty slot.
     */
    public Map<Integer, ChannelBleDevice>      getDeviceMap(){

        return devices;
    }

    /**
     * Forwards a connection change to the single registered listener; with none registered the
     * event is dropped.
     */
    public  void                              senConnectChanged(String device_name){

        if(connectedListener!=null) {
            connectedListener.OnsensorConnectedChange(device_name);
        }
    }
    public  BluetoothAdapter                  getmBluetoothAdapter(){

        return mBluetoothAdapter;
    }
    /**
     * Each register method fills one fixed slot (1 to 0, 2 to 1, 3 to 2, 4 to 3) and replaces any
     * earlier listener there; a null argument keeps the existing one.
     */
    public void   registerSensorInfoChangeListener1(SensorInfoChangeListener sensorListener){

        if (sensorListener != null) {
            listenerMap.put(0,sensorListener);
        }
    }
    public void   registerSensorInfoChangeListener2(SensorInfoChangeListener sensorListener){

        if (sensorListener != null) {
            listenerMap.put(1,sensorListener);
        }
    }
    public void   registerSensorInfoChangeListener3(SensorInfoChangeListener sensorListener){

        if (sensorListener != null) {
            listenerMap.put(2,sensorListener);
        }
    }
    public void   registerSensorInfoChangeListener4(SensorInfoChangeListener sensorListener){

        if (sensorListener != null) {
            listenerMap.put(3,sensorListener);
        }
    }

    public void   unregisterSensorInfoChangeListener1(){
        listenerMap.remove(0);

    }

    public void   unregisterSensorInfoChangeListener2(){
        listenerMap.remove(1);
    }
    public void   unregisterSensorInfoChangeListener3(){
        listenerMap.remove(2);
    }
    public void   unregisterSensorInfoChangeListener4(){
        listenerMap.remove(3);
    }
    //传递连接的数据到界面去进行显示
    public          void    registerSensorConnectedListener(SensorConnectedListener  connectedIMPL ){

        // Only one connected listener is kept; registering again replaces it.
        connectedListener=connectedIMPL;
    }
    public          void    unregisterSensorConnectedListener(){

        connectedListener=null;
    }

    //传感器数量增减
    public          void    sensorCntInc(){

        sensorCnt++;
        ALog.i( "sensorcnt="+sensorCnt );

    }
    public          void    sensorCntdec(){
        sensorCnt--;
        ALog.i( "sensorcnt="+sensorCnt );
    }
    //对map的操作
    public          void    deviceMapAdd(Integer index,ChannelBleDevice device){
        devices.put(index,device);

    }
    public          void    deviceMapRemove(Integer index){
        ALog.i( "remove no="+index );
        // The GATT is closed and then disconnected, and the key is removed entirely, whereas
        // destroy keeps each key with a null value.
        if (devices.get(index)!=null){
            if(devices.get(index).bluetoothGatt!=null){

                devices.get(index).bluetoothGatt.close();
                devices.get(index).bluetoothGatt.disconnect();
            }
        }

        devices.remove(index);

    }
    public          void  destroy(){

        // Closes each slot's GATT, then clears all names and devices so every slot can be reserved
        // again; scanning and registered listeners are left as they are.
        if(devices!=null){
            for (int i=0;i<SENSOR_NUM_LIMIT;i++){

                if (devices.get(i)!=null){
                    if(devices.get(i).bluetoothGatt!=null){

                        devices.get(i).bluetoothGatt.close();
                        ALog.i( "index="+i+" " );
                    }
                }
            }
        }
        // Slots are set to null, not removed, to keep the four-entry layout that addScanName and
        // the scan callback index into.
        scanNameList.set(0,null);
        scanNameList.set(1,null);
        scanNameList.set(2,null);
        scanNameList.set(3,null);

        devices.put(0,null);
        devices.put(1,null);
        devices.put(2,null);
        devices.put(3,null);
    }


    /**
     * Shows a centred toast with 20 sp text on the application context by setting its text on the
     * first child TextView of the toast's default view.
     */
    public          void    showTip(String info){
        //全局应用上下文
        Toast toast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
        LinearLayout layout = (LinearLayout) toast.getView();
        TextView     tv = (TextView) layout.getChildAt(0);
        tv.setTextSize(20);
        toast.setGravity(Gravity.CENTER, 0, 0);
        tv.setText(info);
        toast.show();
    }

}
