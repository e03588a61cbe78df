/*
 * Checks three server-facing paths against a MockWebServer. The first is HttpOperation's multipart
 * file upload. The second is the sensor table fetch that setting the WebSocket address starts. The
 * third is PostGetUtil's JSON posts and its record-stop tip. Each test starts from freshApp's
 * reset singletons. PostGetUtil takes its server address from the WebSocketManager's saved address
 * field, which this test sets by reflection.
 */
package com.norretro.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norretro.TestSupport;
import com.norretro.WebsocketClient.WebSocketManager;
import com.norretro.crash.HttpOperation;
import com.norretro.sensor.SensorInfo;
import com.norretro.sensor.TotalSensorInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void httpFormSendPostsTheFileAndItsParams() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("crash trace");
        }
        server.enqueue(new MockResponse().setBody("ok"));
        Map<String, Object> params = new HashMap<>();
        // The form field value "crash.txt123" differs from the file part's name "crash.txt", so
        // the asserts below can tell the two apart.
        params.put("filename", "crash.txt123");
        final String[] answer = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        HttpOperation.httpFormSend(server.url("/Api/File/Upload").toString(), file, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                answer[0] = response.body().string();
                done.countDown();
            }
        });
        // The recorded request is checked before the callback is awaited. Both must arrive within
        // 5 s.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        String body = request.getBody().readUtf8();
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        assertTrue(body.contains("name=\"filename\"") && body.contains("crash.txt123"));
        assertTrue(body.contains("filename=\"crash.txt\"") && body.contains("crash trace"));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("ok", answer[0]);
    }

    @Test
    public void setWebscoketIPFetchesTheSensorTable() throws Exception {
        // The static list is cleared so that only this fetch fills it.
        List<SensorInfo> sensorList = ReflectionHelpers.getStaticField(TotalSensorInfo.class, "sensorList");
        sensorList.clear();
        String sensors = "[{\"id\":\"0X00AB\",\"name\":\"测试传感器\"}]";
        // The answer is nested twice: Data is a JSON string whose data field holds the sensor
        // array, itself as a string.
        server.enqueue(new MockResponse().setBody(new JSONObject()
                .put("Data", new JSONObject().put("data", sensors).toString()).toString()));
        WebSocketManager.getInstance().setWebscoketIP("127.0.0.1:" + server.getPort());
        assertEquals("/Api/SensorVersion/GetLast", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // The lookup succeeds both with "0x00ab" and with "0X00Ab" below, so keys match whatever
        // their case. The stored id keeps the server's spelling "0X00AB".
        TestSupport.waitUntil(() -> TotalSensorInfo.getMapItem("0x00ab") != null);
        assertEquals("测试传感器", TotalSensorInfo.getMapItem("0x00ab").name);
        assertEquals("0X00AB", TotalSensorInfo.getMapItem("0X00Ab").id);
        assertEquals(1, sensorList.size());
        assertEquals("0X00AB", sensorList.get(0).id);
    }

    @Test
    public void sensorDataPostReportsTheServersAnswer() throws Exception {
        final List<String> messages = new ArrayList<>();
        PostInterface listener = new PostInterface() {
            @Override
            public void onResponseMsg(String s) {
                messages.add(s);
            }
        };
        // With no saved address, the call returns without a request and without calling the
        // listener.
        PostGetUtil.SendPostRequest("{\"v\":1}", listener);   // no server address: nothing is sent
        assertEquals(0, server.getRequestCount());
        assertTrue(messages.isEmpty());

        // The address field is set directly, which avoids the sensor fetch that setWebscoketIP
        // would send.
        ReflectionHelpers.setField(WebSocketManager.getInstance(), "savedIpPort", "127.0.0.1:" + server.getPort());
        server.enqueue(new MockResponse().setBody("saved"));
        // Three answers are queued in order: "saved", then 500, then "saved".
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("saved"));
        PostGetUtil.SendPostRequest("{\"v\":2}", listener);
        PostGetUtil.SendPostRequest("{\"v\":3}", listener);
        // The overload without a listener still sends its post.
        PostGetUtil.SendPostRequest("{\"v\":4}");
        // The messages are asserted right after the calls: the first answers the "saved" reply and
        // the second the 500, and the listener-less call adds none.
        assertEquals("[保存成功, 保存失败]", messages.toString());
        // Requests arrive in call order, so the first carries {"v":2}.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/API/GroupSensorData/AddGroupSensorData", request.getPath());
        assertEquals("application/json", request.getHeader("Content-Type"));
        assertEquals("{\"v\":2}", request.getBody().readUtf8());
        // This skips the {"v":3} request.
        server.takeRequest();
        assertEquals("{\"v\":4}", server.takeRequest().getBody().readUtf8());

        server.enqueue(new MockResponse());
        PostGetUtil.ScreenReocrdStop("rec-7");
        // ScreenReocrdStop posts to the tips path with the record id and page "close".
        RecordedRequest tips = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/Api/InsReport/tips", tips.getPath());
        JSONObject json = new JSONObject(tips.getBody().readUtf8());
        assertEquals("rec-7", json.getString("teachingRecordId"));
        assertEquals("close", json.getString("page"));
    }
}
