/*
 * Records a short video and returns its path to the calling activity. The activity implements
 * VideoRecord, so VideoRecordManager, built with this activity, gets the camera and surface holder
 * from the VideoCameraView. The record button hides both buttons and starts the manager for
 * video_duration. When the listener reports mode 1, a message to mHandle stops recording and
 * restores the buttons on the main thread. The upload button returns the path from
 * FileUtil.getVideoPath under result code VIDEO_CAPTURE and finishes.
 */
package com.norretro.skylabpro;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.norretro.util.FileUtil;
import com.norretro.util.VideoListener;
import com.norretro.video.VideoCameraView;
import com.norretro.video.VideoRecord;
import com.norretro.video.VideoRecordManager;

import java.io.File;

public class VideoActivity extends Activity implements VideoRecord {
    private MediaRecorder mRecorder;
    private Boolean isRecording =false;
    private VideoCameraView sView;
    private static final int MSG_VIDEO_FINISH = 100;
    private File videoFile;
    private static final int VIDEO_CAPTURE = 1002;

    VideoRecordManager videoRecordManager;
    Handler mHandle ;
    /**
     * Defaults to 6 and is replaced by the video_duration extra, which also falls back to 6 when
     * absent; the value is passed to start unchanged.
     */
    private int video_duration =6;
    private Button reccordBn;
    private Button uploadBtn;
    @Override
   protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        Intent intent =getIntent();
        if(intent != null){
            video_duration=intent.getIntExtra("video_duration",6);

        }

        // A Handler built without arguments binds to the thread that runs onCreate, the main
        // thread, so finish handling touches views there whichever thread calls the listener.
        mHandle =new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_VIDEO_FINISH:
                        // Recording is stopped before the UI is reset, and isRecording is cleared
                        // last so the next tap can start a new take.
                        videoRecordManager.stop();
                        uploadBtn.setVisibility(View.VISIBLE);
                        reccordBn.setText("重新录像");
                        reccordBn.setVisibility(View.VISIBLE);
                        Toast.makeText(VideoActivity.this, "结束录制", Toast.LENGTH_SHORT).show();
                        isRecording = false;
                        break;
                }
            }
        };
        videoRecordManager= new VideoRecordManager(this);

        reccordBn = findViewById(R.id.record);
        reccordBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap during recording does nothing; the button is also hidden while recording.
                if (isRecording) {
                } else {
                    isRecording = true;
                    uploadBtn.setVisibility(View.GONE);
                    reccordBn.setVisibility(View.GONE);
                    videoRecordManager.start(video_duration, new VideoListener() {
                        @Override
                        public void OnVideoChangeListener(int mode) {
                            // Only mode 1 ends a take, and other modes are ignored.
                            if(mode==1){
                                mHandle.obtainMessage(MSG_VIDEO_FINISH).sendToTarget();
                            }
                        }
                    });
                    Toast.makeText(VideoActivity.this, "开始录制", Toast.LENGTH_SHORT).show();
                }
            }
        });

        uploadBtn = findViewById(R.id.upload);
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                String path =FileUtil.getVideoPath();
                ALog.i("videoPath="+path);
                returnIntent.putExtra("video_path",path);

                // The caller receives 1002 as the result code, not RESULT_OK, and must check for
                // that value.
                setResult(VIDEO_CAPTURE,returnIntent);
                finish();
            }
        });


        // Assigned last in onCreate; getCamera and getSurfaceHolder read it, so they rely on
        // onCreate having finished.
        sView = findViewById(R.id.camera);

    }

    @Override
    public Camera getCamera() {
        ALog.i("cameraInfo ="+sView.getCamera());
        return sView.getCamera();
    }

    @Override
    public SurfaceHolder getSurfaceHolder() {
        return sView.getSurfaceHolder();
    }



}
