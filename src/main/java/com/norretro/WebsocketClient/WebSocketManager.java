/*
 * Keeps one shared WebSocket connection to a server whose host:port is read from generalInfo.json
 * at construction or set through setWebscoketIP, with the device's Android ID and an optional
 * teaching record id in the query. initClientHandler starts an asynchronous connect, and
 * WsListener callbacks update a volatile status, pass text and up/down state to the single
 * registered listener, and call reconnect on error or disconnect. Each pong schedules the next
 * ping after 30 s and a dead-link check after 45 s on handler. reconnect, unless disconnect was
 * called, posts a fresh socket after 3 s, or rechecks every 10 s while offline or without an
 * address. updateSensorInfo fetches sensor versions over HTTP into TotalSensorInfo on a background
 * thread.
 */
package com.norretro.WebsocketClient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.norretro.manager.FileUtils;
import com.norretro.sensor.TotalSensorInfo;
import com.norretro.skylabpro.ALog;
import com.norretro.skylabpro.SkylabApplicaiton;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketManager {

    private static final String TAG = "WebsocketManager";
    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully constructed instance.
     */
    private static volatile WebSocketManager manager;


    private WebSocket webSocket;
    /**
     * Passed to the library's setFrameQueueSize for each socket this class creates.
     */
    private static final int FRAME_QUEUE_SIZE = 5;
    /**
     * Connect timeout in milliseconds, used for the first socket and for every reconnect socket.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private WsListener mListener;

    /**
     * Only feeds the reconnect log line; cancelReconnect and the offline branch of reconnect reset
     * it to 0.
     */
    private int reconnectCount = 0;
    /**
     * Fixed delay in ms that reconnect waits before posting mReconnectTask.
     */
    private long minInterval = 3000;
    private long maxInterval = 60000;

    WebSocketDataListenr webSocketDataListenr = null;

    private static final String BASEURL = "/Api/InsReport/report?nickName=";


    String savedIpPort = null;

    private String websocketIp_port = null;

    private String device_mac = null;

    /**
     * Built only by initClientHandler and reused unchanged by mReconnectTask, so a changed address
     * reaches the connection only after initClientHandler runs again.
     */
    private String url = null;

    private String teachingRecordId = null;




    static final int MSG_RECONNECT = 1001;
    static final int MSG_HEARTBEAT = 1002;

    /**
     * Carries the heartbeat ping and dead-link timers, while mHandler carries the reconnect and
     * offline recheck tasks.
     */
    Handler handler;

    Handler mHandler;
    /**
     * Posted every 10 s by reconnect while the network or the address is missing, so the check
     * repeats until both are present.
     */
    private Runnable mReCheckTask = new Runnable() {
        @Override
        public void run() {
            reconnect();
        }
    };

    /**
     * Builds a new socket and listener for each attempt, reusing url. It overwrites webSocket and
     * mListener, so later callbacks and pings act on the newest socket.
     */
    private Runnable mReconnectTask = new Runnable() {
        @Override
        public void run() {
            try {
                webSocket = new WebSocketFactory().createSocket(url, CONNECT_TIMEOUT)
                        .setFrameQueueSize(FRAME_QUEUE_SIZE)
                        .setMissingCloseFrameAllowed(false)
                        .addListener(mListener = new WsListener())
                        .connectAsynchronously();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    {
        // Runs once, inside the singleton constructor. If the file lacks "iPSet", getString
        // throws, the exception is caught and websocketIp_port stays null.
        String json = FileUtils.jsonReadFile("generalInfo.json", SkylabApplicaiton.appContext);
        // The no-argument Handler constructor binds to the calling thread's Looper, so the first
        // getInstance call must come from a thread that has one.
        mHandler = new Handler();
        if (json != null && !"".equals(json)) {
            try {
                JSONObject studentobject = new JSONObject(json);
                savedIpPort = studentobject.getString("iPSet");
                ALog.i("read local ip success");

                if (savedIpPort != null && !"".equals(savedIpPort)) {
                    websocketIp_port = ("ws://" + savedIpPort);

                } else {
                    websocketIp_port = null;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            websocketIp_port = null;
        }

        // Computed once here and appended to every url built later.
        device_mac = getNewMac();

        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_HEARTBEAT:
                        ALog.i("心跳发送");
                        // The pong that answers this ping reaches onPongFrame, which clears the
                        // pending MSG_RECONNECT and arms both timers again.
                        if (webSocket != null) {
                            webSocket.sendPing();
                        }
                        break;
                    case MSG_RECONNECT:
                        ALog.i("心跳失败");
                        // No pong came: a socket that still reports open is closed, and its
                        // onDisconnected reconnects.
                        if (webSocket != null && webSocket.isOpen()) {
                            webSocket.disconnect();
                        } else {
                            reconnect();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

    }

    /**
     * Checks that the whole string is four dot-separated numbers followed by a colon and a port,
     * since matches() requires the entire input to match.
     */
    private boolean isRightIp(String str) {
        String regex = "^((2[0-4]\\d|25[0-5]|[1]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[1]?\\d\\d?)\\:([1-9]|[1-9][0-9]|[1-9][0-9][0-9]|[1-9][0-9][0-9][0-9]|[1-6][0-5][0-5][0-3][0-5])$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }

    }

    public void updateSensorInfo(){

        // Runs on its own thread because Android rejects network calls on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (savedIpPort == null || "".equals(savedIpPort)){
                        return ;
                    }

                    String url = "http://" + savedIpPort + "/Api/SensorVersion/GetLast";

                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

                    connection.setRequestMethod("GET");

                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // Only a 200 response is read; any other code just logs and disconnects.
                    if (connection.getResponseCode() == 200) {
                        InputStream is = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line;
                        StringBuilder sb = new StringBuilder();
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();
                        JSONObject dataObject = new JSONObject(sb.toString());
                        String package_info = null;
                        // Accepts either "Data" or "data" at the top level. Its value is parsed
                        // again as an object whose "data" field is itself a JSON array string, and
                        // each element of that array goes to both addMap and addList.
                        if (dataObject.has("Data")) {
                            package_info = new JSONObject(dataObject.getString("Data")).getString("data");
                        } else if (dataObject.has("data")) {
                            package_info = new JSONObject(dataObject.getString("data")).getString("data");
                        }
                        if (package_info != null) {
                            JSONArray data_array = new JSONArray(package_info);
                            for (int i = 0; i < data_array.length(); i++) {
                                JSONObject sensorInfo = data_array.getJSONObject(i);
                                TotalSensorInfo.addMap(sensorInfo);
                                TotalSensorInfo.addList(sensorInfo);
                            }



                        }
                    } else {
                        ALog.i("请求失败");
                    }
                    connection.disconnect();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }catch (IOException e) {
                    e.printStackTrace();
                }catch (JSONException e) {
                    e.printStackTrace();
                }catch (Throwable e) {
                }
            }
        }).start();
    }


    /**
     * Returns the Settings.Secure ANDROID_ID with any colons removed, not a hardware address.
     */
    public String getNewMac() {
        int sdk = Build.VERSION.SDK_INT;
        ALog.i("sdk=" + sdk);
        String str = Settings.Secure.getString(SkylabApplicaiton.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        ALog.i("macAddre=" + str);

        return str.replace(":", "");
    }


    /**
     * Double-checked locking, so only the first callers take the lock.
     */
    public static WebSocketManager getInstance() {
        if (manager != null) {
            return manager;
        } else {
            synchronized (WebSocketManager.class) {
                if (manager == null) {
                    manager = new WebSocketManager();
                }
                return manager;
            }
        }
    }


    /**
     * Only records the address; the live socket keeps its old url until initClientHandler runs
     * again. A null or empty value clears both address fields, and a non-empty one also starts a
     * sensor refresh.
     */
    public void setWebscoketIP(String ip_port) {
        if (ip_port != null && !"".equals(ip_port)) {
            websocketIp_port = ("ws://" + ip_port);
            savedIpPort = ip_port;
            updateSensorInfo();
        }else{
            websocketIp_port = null;
            savedIpPort = null;
        }
    }

    /**
     * Null is ignored, so a set id cannot be cleared; it affects only the next url built by
     * initClientHandler.
     */
    public void setTeachingRecordId(String teachingRecord_Id){
        if (teachingRecord_Id != null){
            teachingRecordId = teachingRecord_Id;
        }
    }

    public String getWebsocketIp(){
        if (savedIpPort != null && !"".equals(savedIpPort)){
            return savedIpPort;
        }else{
            return null;
        }
    }

    /**
     * Holds a single listener; registering another replaces the previous one.
     */
    public void registerWebSocketDataListenr(WebSocketDataListenr  webSocketDataListenr) {
        this.webSocketDataListenr = webSocketDataListenr;
    }
    public void unregisterWebSocketDataListenr(){ this.webSocketDataListenr = null;}

    public enum WsStatus {
        CONNECT_SUCCESS,
        CONNECT_FAIL,
        CONNECTING
    }

    /**
     * Null until the first initClientHandler. Library callback threads write it and the handler
     * thread reads it, so it is volatile.
     */
    private volatile WsStatus wsStatus;

    /** Set by disconnect and cleared by initClientHandler; while set, nothing reconnects. */
    private volatile boolean closedByCaller = false;

    private void setStatus(WsStatus status) {
        this.wsStatus = status;
    }

    public WsStatus getStatus() {
        return wsStatus;
    }


    /**
     * Does nothing while no address is set, so call it after the address is loaded or set.
     */
    public void initClientHandler() {

        if (websocketIp_port == null || "".equals(websocketIp_port)) {
            ALog.i("webscoket ip null");
            return;
        }
        // With a teaching record id of 42 the url ends in "?nickName=<id>&teachingRecordId=42".
        url = websocketIp_port + BASEURL + device_mac;

        if (teachingRecordId != null){
            url = url + "&teachingRecordId=" + teachingRecordId;
        }

        ALog.i("url=" + url);
        closedByCaller = false;
        try {
            // Set before connectAsynchronously starts, so the onConnected or onConnectError
            // callback replaces this status.
            setStatus(WsStatus.CONNECTING);
            webSocket = new WebSocketFactory().createSocket(url, CONNECT_TIMEOUT)
                    .setFrameQueueSize(FRAME_QUEUE_SIZE)
                    .setMissingCloseFrameAllowed(false)
                    .addListener(mListener = new WsListener())
                    .connectAsynchronously();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * The flag is set before the socket closes, so the resulting onDisconnected call reaches
     * reconnect, which returns early. Pending heartbeat messages also end in that early return.
     */
    public void disconnect() {
        closedByCaller = true;
        cancelReconnect();
        if (webSocket != null) {
            webSocket.disconnect();
            ALog.i("断开websocket");

        }
    }

    /**
     * Does nothing after disconnect. Otherwise it either schedules one delayed attempt or keeps
     * polling every 10 s until the network and the address return.
     */
    public void reconnect() {
        if (closedByCaller) {
            return;
        }

        ALog.i("重连测试1");
        ALog.i("status= " + isNetConnect() + " websocketip=" + websocketIp_port );
        if ((isNetConnect()) && (websocketIp_port != null && !"".equals(websocketIp_port))) {
            // Drops any queued recheck so that only one 10 s loop runs.
            mHandler.removeCallbacks(mReCheckTask);
            // Schedules an attempt only when a socket exists, is closed and no attempt is pending.
            // The CONNECTING guard stops onConnectError, onDisconnected and the heartbeat timer
            // from queuing duplicate attempts.
            if (webSocket != null && !webSocket.isOpen() && (getStatus() != WsStatus.CONNECTING)) {
                ALog.i("重连测试2");
                reconnectCount++;
                setStatus(WsStatus.CONNECTING);
                long delay = minInterval;
                ALog.i("准备开始第" + reconnectCount + "次重连,重连间隔%d -- url:" + url);
                mHandler.postDelayed(mReconnectTask, delay);
            }
            if(webSocket != null) {
                // On an open socket this ping brings back a pong, which restarts the heartbeat
                // timers.
                webSocket.sendPing();
            }
            ALog.i("重连测试3");
        } else {
            reconnectCount = 0;
            ALog.i("网络断线");
            mHandler.postDelayed(mReCheckTask,10000);
        }
    }

    /**
     * Removes only the pending connect task; a queued mReCheckTask still runs.
     */
    private void cancelReconnect() {
        reconnectCount = 0;
        mHandler.removeCallbacks(mReconnectTask);
    }

    private boolean isNetConnect() {
        ConnectivityManager manager = (ConnectivityManager) SkylabApplicaiton.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Counts as online only when an active network exists and reports the CONNECTED state.
            return (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED);
        }
        return false;
    }

    /**
     * Delay between a pong and the next ping. Because the dead-link timer is 45 s, a ping's pong
     * has a 15 s window before MSG_RECONNECT fires.
     */
    private static final int INTERVAL_HEARTBEAT = 30000;

    /**
     * Its callbacks run on the library's threads, not on the main thread.
     */
    class WsListener extends WebSocketAdapter {


        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            super.onTextMessage(websocket, text);
            ALog.i("text=" + text);
            if (webSocketDataListenr != null){
                webSocketDataListenr.OnMessageReceive(text);
            }
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            super.onConnected(websocket, headers);
            setStatus(WsStatus.CONNECT_SUCCESS);

            if (webSocketDataListenr != null){
                webSocketDataListenr.OnWebsocketStatus(true);
            }

            // A successful connect discards any queued attempt and resets the count.
            cancelReconnect();

            // This first ping starts the heartbeat chain; no timers run until its pong arrives.
            websocket.sendPing();
            ALog.i("connect success");
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
            super.onConnectError(websocket, exception);
            ALog.i("connect error");
            setStatus(WsStatus.CONNECT_FAIL);

            if (webSocketDataListenr != null){
                webSocketDataListenr.OnWebsocketStatus(false);
            }
            // Retries through reconnect, which adds the 3 s delay or starts the offline polling.
            reconnect();
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            ALog.i("connect disconnnect ");
            setStatus(WsStatus.CONNECT_FAIL);

            if (webSocketDataListenr != null){
                webSocketDataListenr.OnWebsocketStatus(false);
            }
            // Also reached after the heartbeat timer closes a silent socket.
            reconnect();
        }

        @Override
        public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            super.onPingFrame(websocket, frame);
            ALog.i("WebSocketAdapter=" + frame.toString());

        }

        @Override
        public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            super.onPongFrame(websocket, frame);

            ALog.i("WebSocketAdapter=" + frame.toString());
            // Schedule the next ping, and a reconnect if no pong arrives before it fires
            handler.removeMessages(MSG_RECONNECT);
            handler.removeMessages(MSG_HEARTBEAT);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_HEARTBEAT),INTERVAL_HEARTBEAT);

            // For example, a pong at t=0 sends a ping at 30 s. If that pong arrives before 45 s,
            // both timers are armed again; otherwise MSG_RECONNECT closes or reconnects the
            // socket.
            handler.sendMessageDelayed(handler.obtainMessage(MSG_RECONNECT),45000);

        }
    }
}
