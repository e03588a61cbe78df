/*
 * Tests for the two photo screens, driven through Robolectric. Each test opens the camera on a
 * created surface, feeds one preview frame, takes a photo and confirms it, then checks the
 * multipart upload that reaches a MockWebServer and the result the screen returns. Before each
 * test, the server answers through TestSupport.ClassroomServer, and WebSocketManager is pointed at
 * its port so the upload request reaches it. Further tests cover an HTTP error answer and the
 * cancel and exit buttons.
 */
package com.norretro.simpleImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.View;

import com.norretro.TestSupport;
import com.norretro.WebsocketClient.WebSocketManager;
import com.norretro.simplevideo.ImageCaptureActivity;
import com.norretro.skylabpro.R;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        server.setDispatcher(new TestSupport.ClassroomServer(null));
        server.start();
        WebSocketManager.getInstance().setWebscoketIP("127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Opens the screen, the camera's surface appears and it delivers one preview frame. */
    private <T extends Activity> T openCamera(Class<T> screen) {
        // Runs the activity through its full setup, then creates the camera view's surface. The
        // test then expects the camera to be previewing.
        T activity = Robolectric.buildActivity(screen).setup().get();
        BasicCameraView cameraView = activity.findViewById(R.id.ftdv);
        TestSupport.createSurface(cameraView);
        Camera camera = ReflectionHelpers.getField(cameraView, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        // One 640x480 YUV 4:2:0 frame is 640*480*3/2 = 460800 bytes: a 307200-byte luma plane
        // followed by 153600 chroma bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++) {
            // Sets luma to 40 for the left 320 columns and 200 for the right 320, so the frame has
            // contrast.
            frame[i] = (byte) (i % 640 < 320 ? 40 : 200);
        }
        // Sets chroma to 128, the neutral value, so the frame carries no colour.
        java.util.Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        // Delivers the frame through the camera's preview callback.
        shadowOf(camera).invokePreviewCallback(frame);
        return activity;
    }

    /** Shoots, confirms and uploads; returns the "url" the screen hands back. */
    private String shootAndUpload(Activity activity, int resultCode) throws Exception {
        activity.findViewById(R.id.photo_cap).performClick();
        // Runs the work that the capture click posted to the main thread before checking the
        // confirm panel.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_done_bg).getVisibility());
        activity.findViewById(R.id.photo_upload).performClick();

        // Waits for the multipart upload to this endpoint on the mock server.
        RecordedRequest request = TestSupport.takeRequest(server, "/Api/File/UploadPicWithThumbnail");
        byte[] body = request.getBody().readByteArray();
        // ISO-8859-1 maps each byte to one char, so the byte run FF D8 FF can be found with a
        // plain string search.
        assertTrue(new String(body, "ISO-8859-1").contains("\u00ff\u00d8\u00ff"));   // a JPEG file part
        // The screen finishes after it handles the upload reply, so the test waits for that before
        // reading the result.
        TestSupport.waitUntil(activity::isFinishing);
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("url");
    }

    @Test
    public void basicImageShootConfirmUpload() throws Exception {
        // BasicImageActivity returns result code 1027 with the url extra.
        assertEquals("http://server/pic/1.jpg", shootAndUpload(openCamera(BasicImageActivity.class), 1027));
    }

    @Test
    public void imageCaptureShootConfirmUpload() throws Exception {
        // ImageCaptureActivity uses result code 1001 for the same flow.
        assertEquals("http://server/pic/1.jpg", shootAndUpload(openCamera(ImageCaptureActivity.class), 1001));
    }

    @Test
    public void anErrorAnswerGivesUploadFailed() throws Exception {
        // Every request gets HTTP 500 with an error message body.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(500).setBody("{\"Message\":\"An error has occurred.\"}");
            }
        });
        // On failure, the url extra holds the upload-failed text instead of a url, and the result
        // code is still 1027.
        assertEquals("上传失败", shootAndUpload(openCamera(BasicImageActivity.class), 1027));
    }

    @Test
    public void cancelGoesBackToThePreviewAndExitCloses() {
        BasicImageActivity activity = openCamera(BasicImageActivity.class);
        // Taking the photo stops the preview.
        activity.findViewById(R.id.photo_cap).performClick();
        ShadowLooper.idleMainLooper();
        Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.ftdv), "mCamera");
        assertTrue(!shadowOf(camera).isPreviewing());
        // Cancel shows the preview panel again, hides the confirm panel and restarts the preview.
        activity.findViewById(R.id.photo_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_show_bg).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.photo_done_bg).getVisibility());
        assertTrue(shadowOf(camera).isPreviewing());
        // Exit finishes the screen straight away, with no looper run needed.
        activity.findViewById(R.id.photo_exit).performClick();
        assertTrue(activity.isFinishing());
    }
}
