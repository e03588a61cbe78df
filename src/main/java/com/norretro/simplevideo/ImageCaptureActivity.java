/*
 * Runs a full-screen screen for taking a picture and uploading it: the user takes a picture from
 * the BasicCameraView, then either retakes it or confirms it. Button listeners post message codes
 * to mHandler, which swaps between the capture panel (photo_show_bg) and the review panel
 * (photo_done_bg). The handler restarts the preview when it returns to capture. Confirming
 * re-encodes the camera bitmap as JPEG and uploads it to the host held by WebSocketManager, then
 * hands the upload result back as the "url" extra and finishes.
 */
package com.norretro.simplevideo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.norretro.WebsocketClient.WebSocketManager;
import com.norretro.manager.UploadUtils;
import com.norretro.manager.VideoUploadListener;
import com.norretro.simpleImage.BasicCameraView;
import com.norretro.simpleImage.Constants;
import com.norretro.simpleImage.JTCameraListener;
import com.norretro.skylabpro.ALog;
import com.norretro.skylabpro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ImageCaptureActivity extends AppCompatActivity implements JTCameraListener
{

    /**
     * Built with the no-argument constructor while onCreate runs, so it is bound to the main
     * thread's looper and handleMessage changes views on the UI thread.
     */
    private Handler mHandler;
    /**
     * Message codes for mHandler: SHOW goes back to the capture panel with a live preview, HIDE
     * shows the review panel after a shot.
     */
    private static final int MSG_PHOTO_SHOW = 1001;
    private static final int MSG_PHOTO_HIDE = 1002;
    /**
     * Result code passed to setResult once the upload listener reports back.
     */
    private static final int PHOTO_CAPTURE = 1001;
    private BasicCameraView mJTCameraView;//相机
    private RelativeLayout photo_bg;//背景
    private RelativeLayout photo_show_bg;//界面
    private Button exitView;//退出按钮
    private Button photoView;//拍照按钮
    private Button cancelView;//重新拍照
    private Button confirmView;//确定


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // From KitKat on, immersive sticky mode hides both system bars and lets a swipe bring them
        // back briefly; older versions only hide the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE // Fullscreen is "stable"
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // Layout under nav bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // Layout under status bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // Hide the status bar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide the navigation bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // Swipe to show UI
            decorView.setSystemUiVisibility(option);
        } else
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        ALog.i("initial ");
        setContentView(R.layout.camera_view);
        getSupportActionBar().hide();//不显示标题栏
        ALog.i("载入 ");
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // Any other code falls through the switch and changes nothing.
                switch (msg.what)
                {
                    case MSG_PHOTO_SHOW:
                        photo_bg.setVisibility(View.INVISIBLE);
                        photo_show_bg.setVisibility(View.VISIBLE);
                        // The preview was stopped when the shot was taken, so a retake has to
                        // restart it here.
                        mJTCameraView.startPreview();
                        break;
                    case MSG_PHOTO_HIDE:
                        photo_bg.setVisibility(View.VISIBLE);
                        photo_show_bg.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        };
        initView();
    }

    private void initView()
    {
        photo_show_bg = findViewById(R.id.photo_show_bg);//拍照背景
        exitView = findViewById(R.id.photo_exit);
        exitView.setOnClickListener(new View.OnClickListener() {//拍照页面退出
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        photoView = findViewById(R.id.photo_cap);
        photoView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ALog.i("拍照");
                // The picture is requested first and the preview is stopped after it; the review
                // panel is then shown through the handler rather than directly.
                mJTCameraView.takePicture();
                ALog.i("拍照1");
                mJTCameraView.stopPreview();
                mHandler.obtainMessage(MSG_PHOTO_HIDE).sendToTarget();

            }
        });
        photo_bg = findViewById(R.id.photo_done_bg);//拍照完成背景
        cancelView = findViewById(R.id.photo_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {//取消按钮
            @Override
            public void onClick(View v) {
                // Retake: goes back to the capture panel and restarts the preview through
                // MSG_PHOTO_SHOW.
                mHandler.obtainMessage(MSG_PHOTO_SHOW).sendToTarget();
            }
        });
        confirmView = findViewById(R.id.photo_upload);//确定按钮
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //组建回传intend
                Bitmap bitmap = mJTCameraView.getBitmap();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Compressing to JPEG at quality 70 and decoding it again hands uploadFile a
                // bitmap rebuilt from the JPEG, not the raw frame from the camera view.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                byte[] data = baos.toByteArray();

                Bitmap bitmap1 = BitmapFactory.decodeByteArray(data, 0, data.length);
                //这里选择直接上传图片
                String strUploadUrl ="http://"+ WebSocketManager.getInstance().getWebsocketIp() + "/Api/File/UploadPicWithThumbnail";
                // The URL is plain HTTP on whatever address WebSocketManager holds at click time;
                // the status string the listener gets becomes the "url" extra and the activity
                // closes.
                UploadUtils.uploadFile(ImageCaptureActivity.this,bitmap1, strUploadUrl, null, null, new VideoUploadListener()
                {
                    @Override
                    public void OnVideoUploadStatus(String s)
                    {
                        ALog.i("result="+s);
                        //上传完毕后，将结果返回上一界面
                        Intent intent = new Intent();
                        intent.putExtra("url",s);
                        setResult(PHOTO_CAPTURE,intent);
                        finish();//关闭当前页面
                    }
                });
            }
        });
        // The camera view is looked up last; the click listeners above only use it when tapped,
        // and by then this field is set.
        mJTCameraView = findViewById(R.id.ftdv);

        // Routes the camera view's callbacks to the JTCameraListener methods below.
        mJTCameraView.setListener(this);
    }

    @Override
    public void onPreviewStart()
    {
        // Sets the back camera each time preview starts.
        mJTCameraView.setCameraFacing(Constants.CAMERA_FACING_BACK);
    }

    @Override
    public void onPreviewStop()
    {
        ALog.i("停止预览");
        // Logs the bitmap the view holds at the moment preview stops.
        ALog.i("bmp="+mJTCameraView.getBitmap());
    }

    @Override
    public void onCameraOpend()
    {

    }

    @Override
    public void onCameraClosed()
    {

    }

    @Override
    public void onCut(File file)
    {

    }

    @Override
    public void onCupture(Bitmap bmp)
    {
        ALog.i("拍照完成");

    }

    @Override
    public void onGetFaces(BasicCameraView.Face[] faces)
    {

    }

    @Override
    public void onShutter() {

    }

    //--------------------------------------------
    public Bitmap scale(Bitmap src, int dstWidth) {
        // Keeps the aspect ratio using integer math: scaling 1920x1080 to a width of 640 gives
        // 1080*640/1920 = 360. srcWidth must not be zero, or the division throws
        // ArithmeticException.
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int dstHeight = srcHeight * dstWidth / srcWidth;

        return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
    }

}
