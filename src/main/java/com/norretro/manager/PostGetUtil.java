/*
 * Sends HTTP requests to a server whose host comes from the IP stored in WebSocketManager, or, for
 * the GET helper, from a fixed URL. The two SendPostRequest overloads share one flow: check the
 * IP, build the URL, write the JSON body, then read only the status and the first response line.
 * The second overload also reports the outcome through a PostInterface. ScreenReocrdStop does its
 * own POST through OkHttp on a new thread, so its caller is not blocked. Every method here returns
 * null or nothing, so outcomes show only in logs, toasts or the listener.
 */
package com.norretro.manager;

import android.util.Log;
import android.widget.Toast;

import com.norretro.WebsocketClient.WebSocketManager;
import com.norretro.skylabpro.ALog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PostGetUtil {
    //post请求
    public static String SendPostRequest(String stringdata) {

        // Runs synchronously on the calling thread, blocking for up to the 3 s connect and 10 s
        // read timeouts, and always returns null; success or failure is visible only in the log.
        try {
            HttpURLConnection conn = null;
            //1.拿到发送的数据
            byte[] data = stringdata.getBytes();

            // The IP is checked before any connection is opened, and a null or empty value returns
            // null silently. A null stringdata fails earlier at getBytes, is caught below, and
            // also gives null.
            if(WebSocketManager.getInstance().getWebsocketIp()==null
                    ||"".equals(WebSocketManager.getInstance().getWebsocketIp())){

                return null;
            }
            //2.建立连接，设置请求参数。
            String urlString = "http://" +
                    WebSocketManager.getInstance().getWebsocketIp()+
                    "/API/GroupSensorData/AddGroupSensorData";

            ALog.i("urlString=" + urlString);

            URL url = new URL(urlString);
            //建立连接
            conn = (HttpURLConnection) url.openConnection();
            // The connect phase is bounded at 3 seconds and the answer at 10, so a server that
            // accepts but never answers does not block this thread.
            conn.setConnectTimeout(3 * 1000);// 设置超时时间
            conn.setReadTimeout(10 * 1000);
            //打开输入输出
            conn.setDoInput(true);
            conn.setDoOutput(true);
            //设置请求方式为post
            conn.setRequestMethod("POST");
            //post请求不能使用缓存
            conn.setUseCaches(false);
            //设置请求头
            conn.setRequestProperty("Content-Type", "application/json");
            // Content-Length is the byte count, not the character count: a 7-character ASCII body
            // gives 7, but each non-ASCII character adds more than one byte under the default
            // UTF-8 encoding.
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));

            //3.获得输出流，向服务器写入数据
            OutputStream outputStream = conn.getOutputStream();
            // Writing and closing the stream sends the request; getResponseCode below then waits
            // for the server's answer.
            outputStream.write(data);
            outputStream.close();

            int response = conn.getResponseCode();            //获得服务器的响应码
            // Only status 200 counts as success; any other code, such as 201 or 204, takes the
            // failure branch.
            if (response == HttpURLConnection.HTTP_OK) {
                ALog.i("PostGetUtil", "post请求成功");
                InputStream inptStream = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inptStream, "utf-8");
                //只记录响应的第一行
                ALog.i("PostGetUtil", new BufferedReader(inputStreamReader).readLine());
                inputStreamReader.close();
            } else {
                Log.i("PostGetUtil", "post请求失败");
            }
            // Reached only when no exception was thrown before it.
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same request as the one-argument version, but it also reports the outcome to the listener,
     * an exception as a failure. On a missing IP the listener is never called.
     */
    public static String SendPostRequest(String stringdata,PostInterface postListener) {

        // Follows the one-argument flow step for step; only the listener calls differ, and the
        // listener runs synchronously on the calling thread before null is returned.
        try {
            HttpURLConnection conn = null;
            //1.拿到发送的数据
            byte[] data = stringdata.getBytes();

            if(WebSocketManager.getInstance().getWebsocketIp()==null
                    ||"".equals(WebSocketManager.getInstance().getWebsocketIp())){

                return null;
            }
            //2.建立连接，设置请求参数。
            String urlString = "http://" +
                    WebSocketManager.getInstance().getWebsocketIp()+
                    "/API/GroupSensorData/AddGroupSensorData";

            ALog.i("urlString=" + urlString);

            URL url = new URL(urlString);
            //建立连接
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3 * 1000);// 设置超时时间
            conn.setReadTimeout(10 * 1000);
            //打开输入输出
            conn.setDoInput(true);
            conn.setDoOutput(true);
            //设置请求方式为post
            conn.setRequestMethod("POST");
            //post请求不能使用缓存
            conn.setUseCaches(false);
            //设置请求头
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));

            //3.获得输出流，向服务器写入数据
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(data);
            outputStream.close();

            int response = conn.getResponseCode();            //获得服务器的响应码
            if (response == HttpURLConnection.HTTP_OK) {
                ALog.i("PostGetUtil", "post请求成功");
                InputStream inptStream = conn.getInputStream();
                InputStreamReader inputStreamReader = new InputStreamReader(inptStream, "utf-8");
                //只记录响应的第一行
                ALog.i("PostGetUtil", new BufferedReader(inputStreamReader).readLine());
                inputStreamReader.close();
                // A null listener is allowed; the outcome is then only logged.
                if(postListener!=null){
                    postListener.onResponseMsg("保存成功");
                }


            } else {
                Log.i("PostGetUtil", "post请求失败");
                if(postListener!=null){
                    postListener.onResponseMsg("保存失败");
                }
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a timeout or a malformed URL, produces the same failure
            // message as a non-200 status.
            if(postListener!=null){
                postListener.onResponseMsg("保存失败");
            }
        }
        return null;
    }

    public static       void    ScreenReocrdStop(String teachingRecordId){


        // Each call starts a new thread and builds a fresh OkHttpClient, so the caller returns at
        // once and never learns the outcome.
        new Thread(new Runnable() {
            @Override
            public void run() {

                String request_url ="http://" +
                        WebSocketManager.getInstance().getWebsocketIp()+
                        "/Api/InsReport/tips";

                final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                OkHttpClient client = new OkHttpClient.Builder().build();
                JSONObject object = new JSONObject();
                try {
                    // org.json drops a key whose value is null, so a null teachingRecordId sends
                    // only {"page":"close"}.
                    object.put("teachingRecordId", teachingRecordId);
                    object.put("page", "close");
                    ALog.i("url=" + request_url + " json=" + object.toString());
                    RequestBody body = RequestBody.create(JSON, object.toString());
                    Request request = new Request.Builder()
                            .url(request_url).post(body).build();
                    // execute blocks this worker thread until the server answers; connection and
                    // timeout failures arrive as IOException and are only printed.
                    Response response = client.newCall(request).execute();
                    ALog.i("Response body=" + response.body().string());

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    //Get请求
    public static String SendGetRequest(String stringdata) {

        HttpURLConnection conn = null;
        try {
            // stringdata is appended unchanged as the query string, so the caller must pass it
            // already formed as key=value pairs joined by &.
            String urlString = "http://服务器IP:8080/ServletDemo/ServletDemo?" +
                    stringdata;
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);// 设置超时时间
            //设置请求方式为Get
            conn.setRequestMethod("GET");
            // getResponseCode opens the connection and sends the GET; the status alone picks the
            // toast, and the response body is never read.
            int response = conn.getResponseCode();            //获得服务器的响应码
            if (response == HttpURLConnection.HTTP_OK) {
                Log.i("PostGetUtil", "get请求成功");
                Toast toast1 = Toast.makeText(null, "上传图片成功！", Toast.LENGTH_SHORT);
                toast1.show();
            } else {
                Log.i("PostGetUtil", "get请求失败");
                Toast toast1 = Toast.makeText(null, "上传图片失败！", Toast.LENGTH_SHORT);
                toast1.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            conn.disconnect();
        }
        return null;
    }
}
