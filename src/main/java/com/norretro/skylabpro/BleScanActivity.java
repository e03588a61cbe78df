/*
 * Lets the user pair the Bluetooth LE sensors an experiment needs by scanning each sensor's QR or
 * DataMatrix code with the camera. The required sensors arrive as a JSON array in the "sensorlist"
 * extra and become the scanInfos list shown beside the scanner. A scanned code is turned into a
 * name or MAC and handed to the shared SensorManager, which reports connection changes as JSON
 * through the registered listener. Every such report, each timeout and the repeating BLE scan
 * cycle run through the main-thread handler mHandle. Once every listed sensor is marked connected,
 * the activity returns SCAN_CODE and finishes.
 */
package com.norretro.skylabpro;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.norretro.manager.SensorManager;
import com.norretro.sensor.SensorConnectedListener;
import com.norretro.sensor.SensorNameAdapter;
import com.norretro.sensor.SensorScanInfo;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BleScanActivity extends AppCompatActivity {
    /**
     * What mHandle's switch dispatches on; SCAN_CODE is only the result code handed to setResult,
     * and BLUETOOTH_OPEN is only the request code for the enable-Bluetooth screen.
     */
    private final static int MSG_REFRESH_LIST=1001;
    private final static int MSG_DIALOG_DISMISS=1002;
    private final static int MSG_FINISH=1003;
    private final static int MSG_STOP_SCAN=1004;
    private final static int  MSG_START_SCAN=1005;
    private final static int  SCAN_CODE=1004;
    private final static int MSG_TOAST_SHOW=1006;
    private final static int MSG_TOAST_HIDE=1007;
    private final static int BLUETOOTH_OPEN=1005;
    /**
     * In milliseconds: a MSG_DIALOG_DISMISS is posted this long after a scan starts a connection,
     * unless a connection update removes it first.
     */
    private final static int CONNECT_TIMEOUT=10000;
    /**
     * In dp: it is multiplied by display density, so at density 2 the scan square is 800 px wide.
     */
    final int SCAN_FRAME_SIZE = 400;
    int mScreenWidth,mScreenHeight;
    Handler mHandle;
    RemoteView remoteView;
    FrameLayout frameLayout;
    RelativeLayout listBgLayout;
    ListView listView;
    SensorNameAdapter nameAdapter;
    TextView toastView;
    /**
     * Set and cleared inside one synchronized block in onResult, so a result that arrives while
     * another is being handled is skipped.
     */
    volatile boolean scanResultDispose=false;
    Dialog mLoading;
    boolean mConnecting=false;
    /**
     * Concatenation of every upper-cased DataSId from initScanList; updateScanList tests
     * membership with a substring search on it.
     */
    String sensorFamily="";
    Timer timer;
    TimerTask timerTask;
    ImageView backView;
    /**
     * One entry per required sensor, shared with SensorNameAdapter; updateScanList flips connected
     * and sets channel in place, then the adapter is notified.
     */
    ArrayList<SensorScanInfo> scanInfos=new ArrayList<>();

    // 扫描结果回调监听器
    private SensorConnectedListener listener=new SensorConnectedListener() {
        @Override
        public void OnsensorConnectedChange(String sensorInfo) {
            if(sensorInfo==null||"".equals(sensorInfo))return;
            ALog.i("传感器 scan info="+sensorInfo);
            mHandle.obtainMessage(MSG_REFRESH_LIST,0,0,sensorInfo).sendToTarget();
        }
    };

    Dialog scanDialog;
    BluetoothManager mBluetoothManager;
    BluetoothAdapter mBlueToothAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ble_scan);
        getSupportActionBar().hide();
        Intent intent=getIntent();
        if(intent==null){
            ALog.i("传感器列表为空");
           Toast.makeText(this,getString(R.string.sensor_list_empty),Toast.LENGTH_SHORT).show();
           this.finish();
        }else {
            ALog.i("intent no null");
        }
        String sensorList=intent.getStringExtra("sensorlist");
        sensorFamily="";
        //解析传感器列表
        initScanList(sensorList);

        // The shared SensorManager is destroyed before this screen sets up its own BLE state.
        SensorManager.getInstance().destroy();

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBlueToothAdapter = mBluetoothManager.getAdapter();

        // With no adapter or Bluetooth off, the user is asked to enable it and scanning starts in
        // onActivityResult; otherwise scanning starts here only if location permission is already
        // held, else in onRequestPermissionsResult.
        if(mBlueToothAdapter==null){
            Intent blueToothIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(blueToothIntent, BLUETOOTH_OPEN);
            ALog.i("打开蓝牙");
        }else if(!mBlueToothAdapter.isEnabled()) {
            Intent blueToothIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(blueToothIntent, BLUETOOTH_OPEN);
            ALog.i("打开蓝牙");
        }else {
            SensorManager.getInstance().initBle();
            if (myRequetPermission()) {
                ALog.i("start ble scan");
                SensorManager.getInstance().startBleScan();
            }
        }
        SensorManager.getInstance().registerSensorConnectedListener(listener);

        initView(savedInstanceState);



        // Created in onCreate on the main thread, so it uses the main looper; the
        // isDestroyed/isFinishing check makes delayed messages that fire after the screen closes
        // do nothing.
        mHandle=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(isDestroyed()||isFinishing())return;
                switch (msg.what){
                    // Applies one connection report, then checks whether every entry is connected;
                    // with an empty scanInfos the loop leaves finish true, so the screen would
                    // close 1 s later.
                    case MSG_REFRESH_LIST:{
                        String sensorInfo=(String)msg.obj;
                        updateScanList(sensorInfo);
                        nameAdapter.notifyDataSetChanged();
                        WeiboDialogUtils.closeDialog(mLoading);
                        //移除连接超时消息
                        mHandle.removeMessages(MSG_DIALOG_DISMISS);

                        mConnecting=false;
                        boolean finish=true;
                        for(SensorScanInfo scanInfo:scanInfos){
                            if(!scanInfo.connected){
                                finish=false;
                                break;
                            }
                        }
                        if(finish){
                            mHandle.sendEmptyMessageDelayed(MSG_FINISH,1000);
                        }
                    }break;
                    case MSG_FINISH:{
                        // No data Intent is attached; the caller only sees the result code 1004.
                        setResult(SCAN_CODE);
                        finish();
                    }break;
                    case MSG_DIALOG_DISMISS:{
                        // arg1 is the index returned by addScanName when the scan started the
                        // connection.
                        int index=msg.arg1;
                        WeiboDialogUtils.closeDialog(mLoading);
                        SensorManager.getInstance().setScanNameitem(index);
                        SensorManager.getInstance().showTip(getString(R.string.sensor_unconnected));
                        mConnecting=false;
                    }break;
                    // Together with MSG_START_SCAN this runs BLE scanning 8 s, pauses it 500 ms,
                    // and repeats for as long as the activity lives.
                    case MSG_STOP_SCAN:{
                        SensorManager.getInstance().stopBleScan();
                        mHandle.sendEmptyMessageDelayed(MSG_START_SCAN,500);
                    }break;
                    case MSG_START_SCAN:{
                        SensorManager.getInstance().startBleScan();
                        mHandle.sendEmptyMessageDelayed(MSG_STOP_SCAN,8000);
                    }break;
                    case MSG_TOAST_SHOW:{
                        WeiboDialogUtils.closeDialog(mLoading);
                        // Any earlier loading dialog is closed first so only one is ever tracked
                        // in mLoading; MSG_TOAST_HIDE closes this one after 800 ms, well before
                        // the 10 s timeout.
                        mLoading = WeiboDialogUtils.createLoadingDialog(BleScanActivity.this,"正在连接");
                        mHandle.sendEmptyMessageDelayed(MSG_TOAST_HIDE,800);
                    }break;
                    case MSG_TOAST_HIDE:{
                        toastView.setVisibility(View.INVISIBLE);
                       WeiboDialogUtils.closeDialog(mLoading);
                    }break;
                }
            }
        };
        // Starts the stop/start scan cycle, whose first stop comes 8 s after creation.
        mHandle.sendEmptyMessageDelayed(MSG_STOP_SCAN,8000);
        hideStatusNavigtor();
    }
    private void initView(Bundle savedInstanceState){
        frameLayout=findViewById(R.id.ble_rim);
        //获取屏幕的宽高等参数
        DisplayMetrics metrics=getResources().getDisplayMetrics();
        float density=metrics.density;
        //获取屏幕宽度
        mScreenWidth=metrics.widthPixels;
        mScreenHeight=metrics.heightPixels;
        //屏幕中央的扫码区域
        Rect rect=new Rect();
        // Centers the square: on a 1920x1080 screen at density 2, left = 960-400 = 560, right =
        // 1360, top = 540-400 = 140, bottom = 940.
        rect.left=mScreenWidth/2-(int)(SCAN_FRAME_SIZE * density)/2;
        rect.right=mScreenWidth/2+(int)(SCAN_FRAME_SIZE * density)/2;
        rect.top=mScreenHeight/2-(int)(SCAN_FRAME_SIZE * density)/2;
        rect.bottom=mScreenHeight/2+(int)(SCAN_FRAME_SIZE * density)/2;
        // Continuous scanning limited to QR and DataMatrix codes inside the centered square.
        remoteView=new RemoteView.Builder().setContext(this).setBoundingBox(rect).setContinuouslyScan(true)
                .setFormat(HmsScan.QRCODE_SCAN_TYPE, HmsScan.DATAMATRIX_SCAN_TYPE).build();
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                // Locks the callback object itself, so overlapping onResult calls run one at a
                // time.
                synchronized (this) {
                    // Only the first decoded code in the array is used.
                    ALog.i("scan result =" + result[0].getOriginalValue());
                    String scanName = result[0].getOriginalValue();
                    //先停止扫描
                    remoteView.pauseContinuouslyScan();
                    if (!scanResultDispose) {
                        scanResultDispose = true;
                        // Without GPS or network location no connection is tried; the code is
                        // dropped and scanning resumes.
                        if (isLocServiceEnable(BleScanActivity.this)) {
                            //扫码内容较长时,22-39这17个字符为mac地址
                            if (scanName.length() > 39) {
                                scanName = scanName.substring(22, 39);
                            }
                            ALog.i("scan mac=" + scanName);
                            //获取传感器下标
                            int index = SensorManager.getInstance().addScanName(scanName);
                            // An index of -1 means SensorManager did not accept the name, and
                            // nothing further happens for this scan.
                            if (index != -1) {
                                ALog.i("scan index=" + index);
                                ALog.i("启动传感器连接");
                                mConnecting=true;
                                //启动传感器连接
                                if (null != mHandle) {
                                    mHandle.obtainMessage(MSG_TOAST_SHOW, "开始连接设备" + scanName).sendToTarget();
                                    // The timeout carries the sensor index in arg1 so
                                    // MSG_DIALOG_DISMISS can pass it to setScanNameitem.
                                    mHandle.sendMessageDelayed(mHandle.obtainMessage(MSG_DIALOG_DISMISS, index, 0), CONNECT_TIMEOUT);
                                }

                            }

                        }
                        scanResultDispose = false;
                        //恢复识别
                        remoteView.resumeContinuouslyScan();
                    }
               }
            }
        });
        remoteView.onCreate(savedInstanceState);
        FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.addView(remoteView,layoutParams);

        //传感器列表部分
        listBgLayout=findViewById(R.id.scan_list_bg);
        // Puts the list to the right of the scan square: at 1920x1080 and density 2, top = 140,
        // left = 1360+20 = 1380, width = 960-400-60 = 500, ending 40 px from the right edge.
        FrameLayout.LayoutParams layoutParams1= (FrameLayout.LayoutParams) listBgLayout.getLayoutParams();
        layoutParams1.topMargin=mScreenHeight/2-(int)(SCAN_FRAME_SIZE * density)/2;
        layoutParams1.leftMargin=mScreenWidth/2+(int)(SCAN_FRAME_SIZE * density)/2+20;
        layoutParams1.width=mScreenWidth/2-(int)(SCAN_FRAME_SIZE * density)/2-60;
        listBgLayout.setLayoutParams(layoutParams1);
        listView=findViewById(R.id.scan_list);
        nameAdapter=new SensorNameAdapter(scanInfos,this);
        listView.setAdapter(nameAdapter);

        backView=findViewById(R.id.ble_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        toastView=findViewById(R.id.ble_toast);
    }

    /**
     * Counts failed location checks; the warning toast is shown while count++ <= 3, that is for
     * the first four failures only.
     */
    int count=0;
    //检查定位服务是否打开
    boolean isLocServiceEnable(Context context){
        LocationManager locationManager= (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(gps||network){
            return true;
        }
        if(count++<=3)
            Toast.makeText(context,"请打开控制中心的位置信息或定位服务,等待2s后再次扫码连接传感器",Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Sticky immersive full screen: status and navigation bars hide, and layout is sized as if
     * they were absent.
     */
    private void hideStatusNavigtor(){
        View decorView = getWindow().getDecorView();
        //Hide the status bar.
        int uiOptions=View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Scanning is started once, when location is granted, and a warning is shown for
                // each denied permission.
                for (int i = 0; i < permissions.length; i++) {
                    // grantResults lines up index by index with permissions; an empty result from
                    // an interrupted request skips the loop and nothing starts.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                            SensorManager.getInstance().startBleScan();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.ble_permission), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
        }
    }

    /**
     * Returns true only when fine location is already granted; otherwise it asks for fine location
     * and BLUETOOTH under request code 1 and returns false, so the caller leaves the scan start to
     * the permission callback.
     */
    private boolean myRequetPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION
                                    , Manifest.permission.BLUETOOTH}
                    , 1);
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case BLUETOOTH_OPEN:{
                ALog.i("蓝牙打开");
                // This runs for every result code of the enable request; startBleScan does nothing
                // while Bluetooth is off. Without the location permission it is asked for first, and
                // onRequestPermissionsResult starts the scan.
                SensorManager.getInstance().initBle();
                if (myRequetPermission()) {
                    SensorManager.getInstance().startBleScan();
                }

            }break;
        }
    }

    /**
     * 循环遍历扫码列表，有就替换
     * @param jsondata
     */
    private void updateScanList(String jsondata){
        // A report has sensorid, channelId and sensor_state (plus mac for the power-cycle hint); a
        // missing field throws JSONException, which is printed and the report dropped.
        if(scanInfos.size()<=0)return;
        try {
            JSONObject jsonObject=new JSONObject(jsondata);
            String ble_sensorId=jsonObject.getString("sensorid").toUpperCase();
            // A sensor reporting an empty id, or one not in this experiment, has its channel
            // dropped from SensorManager and is not matched.
            if(ble_sensorId==null||"".equals(ble_sensorId)){
                Toast.makeText(this,"请关闭传感器"+jsonObject.getString("mac")+",重新上电扫码！",Toast.LENGTH_LONG).show();
                int num=jsonObject.getInt("channelId");
                SensorManager.getInstance().deviceMapRemove(num);
                SensorManager.getInstance().setScanNameitem(num);
                return;
            }
            if(!sensorFamily.contains(ble_sensorId)){
                Toast.makeText(this,"非本次实验所需传感器！",Toast.LENGTH_SHORT).show();
                int num=jsonObject.getInt("channelId");
                SensorManager.getInstance().deviceMapRemove(num);
                SensorManager.getInstance().setScanNameitem(num);
               return;
            }
            if(jsonObject.has("sensorid")){
                // Entries match when their id contains the reported id; a link on a new channel
                // skips matches already bound elsewhere, so two entries with id A1 receive channel
                // 3 and then channel 4 in turn.
                for(SensorScanInfo info:scanInfos){
                    if(info.id.toUpperCase().contains(ble_sensorId)&&(!ble_sensorId.equals(""))){
                        if(jsonObject.getString("sensor_state").equals("link")){
                            //如果该传感器之前未连接，则增加连接
                            if(!info.connected){
                                info.connected=true;
                                info.channel=jsonObject.getString("channelId");
                                ALog.i("ble add success");
                            }else { //否则判断之前的连接是否为该传感器
                                if(info.channel==null||!info.channel.equals(jsonObject.getString("channelId"))){
                                    continue;
                                }
                             }
                            // Reached for a newly bound entry and for a repeat link on the channel
                            // the entry already holds.
                            return;
                        }else if(jsonObject.getString("sensor_state").equals("remove")){
                            // A remove only disconnects the entry bound to that channel; an
                            // unbound or mismatched remove falls through to the no-match handling
                            // below.
                            if(jsonObject.getString("channelId").equals(info.channel)){
                                if(info.connected){
                                    info.connected=false;
                                    SensorManager.getInstance().showTip(getString(R.string.device_disconnect));
                                    return;
                                }
                            }
                        }
                    }
                }
                // Reached when no entry took the report, for instance a link while every matching
                // entry is bound to another channel; the channel is dropped and the user told it
                // is not connected.
                ALog.i("传感器 no match");
                int num=jsonObject.getInt("channelId");
                ALog.i("传感器 num="+num);
                SensorManager.getInstance().deviceMapRemove(num);
                SensorManager.getInstance().setScanNameitem(num);
                SensorManager.getInstance().showTip(getString(R.string.sensor_unconnected));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析传感器
     * @param jsondata
     */
    private void initScanList(String jsondata){
        // Finishing here does not stop onCreate, which goes on after this call returns.
        if(jsondata==null||"".equals(jsondata)){
            ALog.i("传感器列表为空");
            Toast.makeText(this,getString(R.string.sensor_list_empty),Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        JSONArray jsonArray= null;
        try {
            jsonArray = new JSONArray(jsondata);
            for(int i=0;i<jsonArray.length();i++){
                JSONObject jsonObject=jsonArray.getJSONObject(i);
                SensorScanInfo info=new SensorScanInfo();
                info.name=jsonObject.getString("name");
                // DataS holds a nested JSON string that must itself parse and contain enname.
                JSONObject jsonObject1=new JSONObject(jsonObject.getString("DataS"));
                info.enName=jsonObject1.getString("enname");
                info.id=jsonObject.getString("DataSId");
                scanInfos.add(info);
                sensorFamily+=jsonObject.getString("DataSId").toUpperCase();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The scanner view follows the activity lifecycle, so each lifecycle callback is forwarded
        // to it.
        remoteView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        remoteView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        remoteView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        remoteView.onStop();
    }

    @Override
       public void onDestroy() {
           super.onDestroy();
           sensorFamily="";
           if (timerTask != null) {
               timerTask.cancel();
               timerTask = null;
           }
           if (timer != null) {
               timer.cancel();
               timer = null;
           }
           // The listener is unregistered and scanning stopped so SensorManager stops reporting to
           // this closed screen.
           SensorManager.getInstance().unregisterSensorConnectedListener();
           SensorManager.getInstance().stopBleScan();
           //恢复主页面焦点
           SensorManager.getInstance().setScreenOccupy(false);
           // Emptied after the listener is gone, so no late report can update the list while it is
           // cleared.
           scanInfos.clear();
           remoteView.onDestroy();
           WeiboDialogUtils.closeDialog(mLoading);
       }

}
