/*
 * Runs a full-screen photo capture screen around a BasicCameraView. There is a capture panel and a
 * confirm panel, and mHandler messages swap between them. showFlag lets a capture happen only
 * while the capture panel shows. Confirm takes the view's bitmap, re-encodes it as JPEG and
 * uploads it to the host reported by WebSocketManager. It then returns the server's reply to the
 * caller and finishes. The activity is also the view's JTCameraListener. onPreviewStart picks the
 * back camera and sizes the view to a 4:3 area, and onDestroy clears SensorManager's
 * screen-occupied flag.
 */
package com.norretro.simpleImage;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norretro.WebsocketClient.WebSocketManager;
import com.norretro.manager.SensorManager;
import com.norretro.manager.UploadUtils;
import com.norretro.manager.VideoUploadListener;
import com.norretro.skylabpro.ALog;
import com.norretro.skylabpro.R;
import com.norretro.skylabpro.SkylabApplicaiton;
import com.norretro.skylabpro.WeiboDialogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class BasicImageActivity extends AppCompatActivity implements JTCameraListener{
    /**
     * Result code given to setResult, with the upload reply stored under the "url" extra.
     */
    private static final int PHOTO_CAPTURE = 1027;
    private BasicCameraView mBasicCameraView;
    /**
     * True while the capture panel is visible. When false, capture taps are ignored until cancel
     * restores the preview.
     */
    private boolean showFlag = true;

    private static final int MSG_PHOTO_SHOW = 1001;
    private static final int MSG_PHOTO_HIDE = 1002;

    private RelativeLayout photo_show_bg;
    private Button exitView;
    private Button photoView;

    /**
     * Built in onCreate with the no-argument constructor, so it runs on the UI thread's looper; it
     * only handles the two panel-switch messages.
     */
    private Handler mHandler;

    private RelativeLayout photo_bg;
    private Button cancelView;
    private Button confirmView;

    private Dialog mLoadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // From KITKAT on, sticky immersive mode hides both the status and navigation bars; older
        // releases only hide the status bar.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }else{
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        ALog.i("basic initial ");
        setContentView(R.layout.basic_image_activity);
        hideStatusNavigtor();
        getSupportActionBar().hide();
        ALog.i("载入 ");
        // Must be created before initView, because the button listeners post their messages to it.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    // Back to live preview: showFlag is reset, the capture panel is shown again
                    // and the preview restarts.
                    case MSG_PHOTO_SHOW:
                        showFlag = true;
                        photo_bg.setVisibility(View.INVISIBLE);
                        photo_show_bg.setVisibility(View.VISIBLE);
                        mBasicCameraView.startPreview();
                        break;
                    // Freezes on the taken picture and shows the cancel/confirm panel; clearing
                    // showFlag blocks a second capture.
                    case MSG_PHOTO_HIDE:
                        photo_bg.setVisibility(View.VISIBLE);
                        photo_show_bg.setVisibility(View.INVISIBLE);
                        showFlag = false;
                        break;
                }
            }
        };
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same flags are applied again on each resume, so the full-screen state returns after
        // the activity comes back to the foreground.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }else{
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
       // Clears the screen-occupied flag in the SensorManager singleton when this screen is
       // destroyed.
       SensorManager.getInstance().setScreenOccupy(false);
    }

    private void initView(){
        photo_show_bg = findViewById(R.id.photo_show_bg);
        exitView = findViewById(R.id.photo_exit);
        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        photoView = findViewById(R.id.photo_cap);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // takePicture is called before stopPreview, then the panel swap is queued on the
                // handler instead of done inline.
                if(showFlag){
                    ALog.i("拍照");
                    mBasicCameraView.takePicture();
                    ALog.i("拍照1");
                    mBasicCameraView.stopPreview();
                    mHandler.obtainMessage(MSG_PHOTO_HIDE).sendToTarget();
                }
            }
        });

        photo_bg = findViewById(R.id.photo_done_bg);
        cancelView = findViewById(R.id.photo_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mHandler.obtainMessage(MSG_PHOTO_SHOW).sendToTarget();
            }
        });
        confirmView = findViewById(R.id.photo_upload);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The upload uses whatever the view's getBitmap returns; the bitmap passed to
                // onCupture is only logged.
                Bitmap bmp = mBasicCameraView.getBitmap();
                mLoadingDialog = WeiboDialogUtils.createLoadingDialog(BasicImageActivity.this, "正在上传");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Encodes at JPEG quality 70 and decodes back, so the Bitmap passed to UploadUtils
                // already carries that compression.
                bmp.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                byte[] bmpBytes = baos.toByteArray();
                bmp = BitmapFactory.decodeByteArray(bmpBytes, 0, bmpBytes.length);
                // The upload host is the IP of the current WebSocket connection.
                String ip = WebSocketManager.getInstance().getWebsocketIp();
                Toast.makeText(SkylabApplicaiton.appContext, "正在上传文件，请等待", Toast.LENGTH_SHORT).show();
                UploadUtils.uploadFile(BasicImageActivity.this,bmp,
                        "http://"+ip+"/Api/File/UploadPicWithThumbnail ",
                        null,
                        null
                ,new VideoUploadListener() {
                    @Override
                    public void OnVideoUploadStatus(String result) {
                        WeiboDialogUtils.closeDialog(mLoadingDialog);
                        ALog.i("result=" + result);
                        Intent intent = new Intent();
                        intent.putExtra("url",result);
                        setResult(PHOTO_CAPTURE,intent);
                        finish();
                    }
                });

            }
        });
        mBasicCameraView = findViewById(R.id.ftdv);
        // Registers this activity so the view's preview and capture events arrive in the callbacks
        // below.
        mBasicCameraView.setListener(this);

    }

    /**
     * Written only in onPreviewStart and read only there.
     */
    private int orientation ;
    @Override
    public void onPreviewStart() {
        //将先后配置摄像头
        mBasicCameraView.setCameraFacing(Constants.CAMERA_FACING_BACK);
        //竖屏
        orientation = getResources().getConfiguration().orientation;
        // Portrait fills the screen width and sets height to width * 4/3. For example, 1080 px
        // wide gives 1440 px tall; the double is truncated by the int cast.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int width = getResources().getDisplayMetrics().widthPixels;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBasicCameraView.getLayoutParams();
            layoutParams.width = width; // 设置当前控件布局的宽度
            layoutParams.height = (int) (width * 4.0 / 3);// 根据比例计算
            mBasicCameraView.setLayoutParams(layoutParams);// 将设置好的布局参数应用到控件中

        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape fills the screen height and sets width to height * 4/3, e.g. 1080 px high
            // gives 1440 px wide. Any other orientation value leaves the layout as it was.
            int height = getResources().getDisplayMetrics().heightPixels;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBasicCameraView.getLayoutParams();
            layoutParams.width = (int) (height * 4.0 / 3);// 根据比例计算
            layoutParams.height = height;// 设置当前控件布局的高度
            mBasicCameraView.setLayoutParams(layoutParams);// 将设置好的布局参数应用到控件中
        }
    }

    @Override
    public void onPreviewStop() {
        ALog.i("停止预览");
        // Logs the view's bitmap when the preview stops, which shows whether a frame was held
        // after capture.
        ALog.i("bmp="+ mBasicCameraView.getBitmap());
    }


    @Override
    public void onCameraOpend() {

    }

    @Override
    public void onCameraClosed() {

    }

    private void hideStatusNavigtor(){
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    @Override
    public void onCut(File t) {

    }

    @Override
    public void onCupture(Bitmap bmp) {
        ALog.i("拍照完成");

    }

    @Override
    public void onShutter() {

    }

    @Override
    public void onGetFaces(BasicCameraView.Face[] faces) {

    }

    /**
     * Keeps the aspect ratio, with height = maxWidth * originHeight / originWidth in integer
     * arithmetic. For example, 4000x3000 with maxWidth 800 gives 800x600. A maxWidth larger than
     * the source enlarges the image.
     */
    public Bitmap scale(Bitmap bitmap, int maxWidth) {
        int originWidth = bitmap.getWidth();//原图的宽度
        int originHeight = bitmap.getHeight();//原图的高度
        return Bitmap.createScaledBitmap(bitmap, maxWidth, maxWidth * originHeight / originWidth, true); //设置转换图片的宽和高
    }
}
