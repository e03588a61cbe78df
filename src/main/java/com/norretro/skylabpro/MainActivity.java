/*
 * Main screen. It connects to the classroom server through WebSocketManager, which carries
 * messages, and SocketCmd, which carries mirroring commands. It logs what the server and the four
 * sensor channels report, and launches the sensor, photo, video and sound screens. Screens that
 * need exclusive use set SensorManager's occupy flag before they start. Screen mirroring first
 * asks the system for capture consent, then starts SocketService from onActivityResult.
 */
package com.norretro.skylabpro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.norretro.WebsocketClient.WebSocketDataListenr;
import com.norretro.WebsocketClient.WebSocketManager;
import com.norretro.manager.FileUtils;
import com.norretro.manager.SensorManager;
import com.norretro.screen.SocketCmd;
import com.norretro.screen.SocketService;
import com.norretro.screen.SocketStatusInterface;
import com.norretro.sensor.SensorInfoChangeListener;
import com.norretro.simpleImage.BasicImageActivity;
import com.norretro.simplevideo.BasicVideoActivity;
import com.norretro.simplevideo.ImageCaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: connects to the classroom server, shows what it and the sensors report, and opens
 * the sensor, photo, video and sound screens and the screen mirroring.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request codes that tell results apart in onActivityResult; every child screen shares
     * REQUEST_SCREEN.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 2001;
    private static final int REQUEST_SCREEN = 2002;
    private static final int REQUEST_PERMISSIONS = 2003;
    EditText addressView;
    TextView logView;
    Button mirrorView;
    /**
     * Latest server message, handed to the scan screen as its "sensorlist" extra; it stays empty
     * until a message arrives.
     */
    String lastMessage = "";
    /**
     * Chooses whether the mirror button stops mirroring or asks for capture consent.
     */
    boolean mirroring = false;

    private WebSocketDataListenr webSocketDataListenr = new WebSocketDataListenr() {
        @Override
        public void OnMessageReceive(String text) {
            lastMessage = text;
            showLog("消息: " + text);
        }

        @Override
        public void OnWebsocketStatus(boolean status) {
            showLog(status ? "服务器已连接" : "服务器未连接");
        }
    };

    private SensorInfoChangeListener sensorListener = new SensorInfoChangeListener() {
        @Override
        public void OnSensorReceiveInfo(JSONObject info) {
            showLog("传感器: " + info);
        }

        @Override
        public void OnSensorReceiveData(JSONObject data) {
            showLog("数据: " + data);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        addressView = findViewById(R.id.server_address);
        logView = findViewById(R.id.log);
        mirrorView = findViewById(R.id.mirror);
        // The permission results are not examined in this class.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSIONS);

        WebSocketManager.getInstance().registerWebSocketDataListenr(webSocketDataListenr);
        // The same listener serves all four channels, and all four are unregistered in onDestroy.
        SensorManager.getInstance().registerSensorInfoChangeListener1(sensorListener);
        SensorManager.getInstance().registerSensorInfoChangeListener2(sensorListener);
        SensorManager.getInstance().registerSensorInfoChangeListener3(sensorListener);
        SensorManager.getInstance().registerSensorInfoChangeListener4(sensorListener);

        findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect(addressView.getText().toString().trim());
            }
        });
        findViewById(R.id.sensors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(new Intent(MainActivity.this, BleScanActivity.class)
                        .putExtra("sensorlist", lastMessage), true);
            }
        });
        // The photo and video screens mark the screen as occupied; capture, timed video and audio
        // do not.
        findViewById(R.id.photo).setOnClickListener(opener(BasicImageActivity.class, true));
        findViewById(R.id.capture).setOnClickListener(opener(ImageCaptureActivity.class, false));
        findViewById(R.id.video).setOnClickListener(opener(BasicVideoActivity.class, true));
        findViewById(R.id.timed_video).setOnClickListener(opener(VideoActivity.class, false));
        findViewById(R.id.audio).setOnClickListener(opener(AudioActivity.class, false));
        mirrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mirroring) {
                    SocketService.stop(MainActivity.this);
                    mirroring = false;
                    showLog("投屏已停止");
                } else {
                    // Capture needs the user's consent through the system dialog, and the result
                    // arrives in onActivityResult under REQUEST_SCREEN_CAPTURE.
                    MediaProjectionManager projectionManager =
                            (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                    startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
                }
            }
        });

        // When WebSocketManager already holds an address, the field is filled and the connection
        // opens immediately.
        String address = WebSocketManager.getInstance().getWebsocketIp();
        if (address != null) {
            addressView.setText(address);
            connect(address);
        }
    }

    private void connect(String address) {
        // An empty field is ignored, so nothing is saved and the current connection stays.
        if ("".equals(address)) {
            return;
        }
        JSONObject generalInfo = new JSONObject();
        try {
            generalInfo.put("iPSet", address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Saves the address under "iPSet" in generalInfo.json before connecting.
        FileUtils.jsonWriteFile(generalInfo, "generalInfo.json", this);
        // Order matters: drop the old connection, store the new address, then build the client
        // that uses it.
        WebSocketManager.getInstance().disconnect();
        WebSocketManager.getInstance().setWebscoketIP(address);
        WebSocketManager.getInstance().initClientHandler();
        // The command channel gets only the host part of the address.
        SocketCmd.getInstance().setServerIp(host(address), new SocketStatusInterface() {
            @Override
            public void onConnectStatus(boolean status) {
                showLog(status ? "投屏指令通道已连接" : "投屏指令通道未连接");
            }
        });
    }

    /**
     * Keeps the text before the first colon, so "server:9000" becomes "server"; an address with no
     * colon comes back whole.
     */
    private String host(String address) {
        return address.split(":")[0];
    }

    /**
     * Hands the screen to another activity; the sensor, photo and video screens hold it
     * exclusively until they close.
     */
    private void openScreen(Intent intent, boolean occupy) {
        // The flag is set before the screen starts, so it is already in effect when the new screen
        // comes up.
        if (occupy) {
            SensorManager.getInstance().setScreenOccupy(true);
        }
        startActivityForResult(intent, REQUEST_SCREEN);
    }

    private View.OnClickListener opener(final Class<? extends Activity> screen, final boolean occupy) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(new Intent(MainActivity.this, screen), occupy);
            }
        };
    }

    private void showLog(final String text) {
        // Listeners can fire on network threads, so appending to the view is posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logView.append(text + "\n");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCREEN_CAPTURE) {
            // If the user declines, nothing starts and mirroring stays false.
            if (resultCode == Activity.RESULT_OK) {
                // The host comes from the current text field, which may differ from the address
                // last connected.
                SocketService.start(this, data, host(addressView.getText().toString().trim()), null);
                mirroring = true;
                showLog("投屏已开始");
            }
        } else if (data != null) {
            // Results from other screens are logged by whichever of these extras they carry.
            for (String key : new String[]{"url", "video_path", "cancel"}) {
                if (data.hasExtra(key)) {
                    showLog(key + ": " + data.getStringExtra(key));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every listener registered in onCreate so the managers no longer call into this
        // activity, then closes the connection.
        WebSocketManager.getInstance().unregisterWebSocketDataListenr();
        SensorManager.getInstance().unregisterSensorInfoChangeListener1();
        SensorManager.getInstance().unregisterSensorInfoChangeListener2();
        SensorManager.getInstance().unregisterSensorInfoChangeListener3();
        SensorManager.getInstance().unregisterSensorInfoChangeListener4();
        WebSocketManager.getInstance().disconnect();
    }
}
