/*
 * Records a video from the back camera into the app's files directory and hands the file path back
 * to the calling activity. onCreate reads an optional length in seconds, opens the camera and
 * picks a preview size, while the surface callbacks attach the camera preview and keep the holder
 * the recorder draws into. The start button alternates between starting a MediaRecorder and
 * stopping it. A stop tap or any recorder info event posts a message whose handler returns the
 * path under result code 1002 and finishes. The back button returns a cancel extra under the same
 * code, and onDestroy releases the camera and any recorder still held.
 */
package com.norretro.simplevideo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;

import com.norretro.WebsocketClient.WebSocketManager;
import com.norretro.audio.RecordThreadManager;
import com.norretro.manager.SensorManager;
import com.norretro.skylabpro.ALog;
import com.norretro.skylabpro.R;
import com.norretro.skylabpro.SkylabApplicaiton;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

/**
 * The activity is the callback for its own SurfaceView, so surface creation and destruction decide
 * when the camera preview runs.
 */
public class BasicVideoActivity extends Activity implements
		SurfaceHolder.Callback {
	private SurfaceView surfaceview;
	private SurfaceHolder surfaceHolder;
	private Button start;
	private Button back;
	private Button upload;
	Camera mCamera;
	private MediaRecorder mediarecorder;// 录制视频的类
	private Handler mHandle;
	private final static int MSG_START_RECORD = 1001;
	private  final static int MSG_STOP_RECORD = 1002;
	private final static int MSG_VIDEO_TIME = 1003;
	private final static int MSG_UPLOAD_AUTO =  1004;
	/**
	 * Flipped by accepted start taps that get past prepare and start, and cleared by the recorder
	 * info callback; surfaceDestroyed reads it to decide whether to drop the recorder.
	 */
	private Boolean isRecording = false;
	Chronometer videoTime;
	/**
	 * Chosen once in init from the camera's preview sizes and reused as the recording size.
	 */
	Camera.Size size;
	private static final int MIN_CLICK_DELAY_TIME = 1000;
	/**
	 * Static, so the one-second gate is shared by every instance of this activity; it starts at 0,
	 * which lets the first tap through.
	 */
	private static long lastClickTime;
	/**
	 * Absolute path of the file being recorded, set at each recording start and sent back as the
	 * video_path extra.
	 */
	String videoPath;
	/**
	 * Maximum length in seconds from the video_duration extra; 0 or less means the one-minute
	 * default.
	 */
	private int  video_duration = 0;

	// Returns true when enough time has passed since the previous click
	private boolean isClickAllowed() {
		boolean flag = false;
		long curClickTime = System.currentTimeMillis();
		if ((curClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
			flag = true;
		}
		// The time is stored even for a rejected tap, so a burst keeps the gate closed: taps at t,
		// t+600 and t+1300 ms give pass, fail (600 < 1000), fail (700 < 1000).
		lastClickTime = curClickTime;
		return flag;
	}


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent mIntent = getIntent();
		if(mIntent != null){
			video_duration = mIntent.getIntExtra("video_duration",0);
		}else{
			video_duration = 0;
		}

		ALog.i("video duration=" + video_duration);

		getWindow().setFormat(PixelFormat.TRANSPARENT);
		// 选择支持半透明模式,在有surfaceview的activity中使用。

		setContentView(R.layout.base_video_layout);
		init();

		RecordThreadManager.getManager().stopRecord();


		ALog.i("获取录像活动");

		// Messages are handled on the thread that ran onCreate, where every view update below
		// happens.
		mHandle = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Messages arriving after finish or destroy are dropped, so no view or result is
				// touched then.
				if(isDestroyed() || isFinishing()){
					return;
				}

				switch (msg.what){
					case MSG_START_RECORD:
						upload.setVisibility(View.GONE);
						videoTime.setVisibility(View.VISIBLE);
						start.setVisibility(View.GONE);
						// The start button stays hidden for one second, then reappears as the stop
						// button.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								start.setText("停止录像");
								start.setVisibility(View.VISIBLE);
							}
						},1000);
						break;
					case MSG_VIDEO_TIME:
						videoTime.setVisibility(View.VISIBLE);
						// The base is set to now, so the minute computed next is 0 and the format
						// becomes "00:%s", with the chronometer filling %s with the elapsed time.
						videoTime.setBase(SystemClock.elapsedRealtime());
						int minute = (int) ((SystemClock.elapsedRealtime() - videoTime.getBase()) / 1000 / 60);
						videoTime.setFormat("0" + minute + ":%s");
						videoTime.start();
						break;
					case MSG_STOP_RECORD:
						ALog.i("停止录制");
						videoTime.stop();
						back.setVisibility(View.INVISIBLE);
						break;
					case MSG_UPLOAD_AUTO:
						videoTime.stop();
						Intent intent = new Intent();

						ALog.i("videoPath=" + videoPath);
						intent.putExtra("video_path", videoPath);
						// Same result code as the cancel path; the caller tells them apart by the
						// video_path or cancel extra.
						setResult(1002, intent);
						finish();
						break;
				}
			}
		};
	}
	@Override
	protected void onResume() {
		super.onResume();
		setSurfaceview();
	}

	private void init() {
		start = findViewById(R.id.start);
		back = findViewById(R.id.back);
		back.setVisibility(View.GONE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("cancel", "cancel");
				setResult(1002, intent);
				finish();
			}
		});
		// The view with id stop is the upload button; it returns whatever videoPath holds, null
		// before any recording has started.
		upload = findViewById(R.id.stop);
		start.setOnClickListener(new TestVideoListener());
		upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();

				ALog.i("videoPath=" + videoPath);
				intent.putExtra("video_path", videoPath);
				setResult(1002, intent);
				finish();
			}
		});
		upload.setVisibility(View.GONE);
		surfaceview = this.findViewById(R.id.surfaceview);
		SurfaceHolder holder = surfaceview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// The camera is opened here and held until onDestroy releases it; the surface callbacks
		// only start and stop its preview.
		mCamera = Camera.open(CameraInfo.CAMERA_FACING_BACK);
		size = getBestPreviewSize(1280, 768, mCamera.getParameters());
		videoTime = findViewById(R.id.video_time);
		videoTime.setVisibility(View.GONE);
	}

	/**
	 * Hiding the view in onPause or onStop destroys its surface and surfaceDestroyed nulls
	 * surfaceview, so this lookup re-finds it and registers the callback again before it becomes
	 * visible.
	 */
	private void setSurfaceview(){
		if(surfaceview == null){
			surfaceview = this.findViewById(R.id.surfaceview);
			SurfaceHolder holder = surfaceview.getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		}
		surfaceview.setVisibility(View.VISIBLE);
	}

	private void clrSurfaceView(){
		if(surfaceview != null){
			surfaceview.setVisibility(View.GONE);
		}
	}



	// Largest supported preview size that fits within the given bounds
	private Camera.Size getBestPreviewSize(int maxWidth, int maxHeight,
										   Parameters parameters) {
		Size result = null;

		for (Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= maxWidth && size.height <= maxHeight) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					// Only a strictly larger area replaces the current pick, so equal areas keep
					// the first seen; 1280x720 (921,600) beats 1024x768 (786,432). The result
					// stays null when no size fits both bounds.
					if (newArea > resultArea)
						result = size;
				}
			}
		}
		return result;
	}

	class TestVideoListener implements OnClickListener {
		@Override
		public void onClick(View v) {

			if(!isClickAllowed()){
				return;
			}

			if (v == start) {
				if (isRecording) {

					if (mediarecorder != null) {
						// Listeners are removed before stop so the info callback, which also stops
						// and releases, cannot act on this recorder.
						mediarecorder.setOnErrorListener(null);
						mediarecorder.setOnInfoListener(null);
						mediarecorder.setPreviewDisplay(null);
						mediarecorder.stop();
						mediarecorder.release();
						mediarecorder = null;
					}
					mHandle.obtainMessage(MSG_UPLOAD_AUTO).sendToTarget();
				} else {
					mHandle.obtainMessage(MSG_START_RECORD).sendToTarget();
					// unlock lets MediaRecorder take the camera handed to it by setCamera and has
					// to come before that call.
					mCamera.startPreview();
					mCamera.unlock();

					mediarecorder = new MediaRecorder();
					mediarecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

						// Any info event ends the recording, since i is not checked; isRecording
						// is cleared here because this path never reaches the toggle below.
						public void onInfo(MediaRecorder mediaRecorder, int i, int i2) {

							if (mediarecorder != null) {
								mediarecorder.stop();
								mediarecorder.release();
								mediarecorder = null;
							}
							isRecording = false;
							mHandle.obtainMessage(MSG_UPLOAD_AUTO).sendToTarget();

						}
					});
					mediarecorder.reset();
					mediarecorder.setCamera(mCamera);
					mediarecorder
							.setAudioSource(MediaRecorder.AudioSource.MIC);// 这两项需要放在setOutputFormat之前
					mediarecorder
							.setVideoSource(MediaRecorder.VideoSource.CAMERA);
					mediarecorder
							.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); // Output
																			// format
					mediarecorder
							.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					// Encoders, size and bit rate are accepted only after setOutputFormat and
					// before prepare; the bit rate is 3 * 1024 * 1024 = 3,145,728 bits per second.
					mediarecorder
							.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
					mediarecorder.setVideoSize(size.width, size.height);
					mediarecorder.setVideoEncodingBitRate(3 * 1024 * 1024);
					// Uses the holder kept by surfaceCreated and surfaceChanged.
					mediarecorder.setPreviewDisplay(surfaceHolder.getSurface());

					// Seconds become milliseconds: 30 gives 30000; 0 or a negative value falls
					// back to 60000.
					if(video_duration > 0){
						mediarecorder.setMaxDuration(video_duration * 1000);
					}else{
						mediarecorder.setMaxDuration(1000 * 60);

					}
					// The name joins /video, the getNewMac value with colons removed and the
					// getDate timestamp, so recordings started in different seconds get different
					// files.
					String videoPath0  = "/video" + WebSocketManager.getInstance().getNewMac().replace(":", "") + getDate() + ".mp4";

					videoPath = new File(SkylabApplicaiton.appContext.getFilesDir().getAbsolutePath() + videoPath0).getAbsolutePath();
					mediarecorder.setOutputFile(videoPath);
					try {
						mediarecorder.prepare();
						mediarecorder.start();

						// The timer starts only once the recorder has started.
						mHandle.obtainMessage(MSG_VIDEO_TIME).sendToTarget();
					} catch (RuntimeException | IOException e) {
						e.printStackTrace();
						// Not recording: the recorder is let go and the next tap starts again.
						mediarecorder.release();
						mediarecorder = null;
						return;
					}
				}
				// This flips on every accepted click on start that did not fail above.
				isRecording = !isRecording;

			}
		}

		/**
		 * Fields are zero-padded on the 24-hour clock, so 2023-01-05 15:07:09 gives
		 * "20230105150709" and different seconds give different strings.
		 */
		private String getDate() {
			Calendar ca = Calendar.getInstance();
			int year = ca.get(Calendar.YEAR); // 获取年份
			// Calendar.MONTH counts from 0, which is why the format below adds 1.
			int month = ca.get(Calendar.MONTH); // 获取月份
			int day = ca.get(Calendar.DATE); // 获取日
			int minute = ca.get(Calendar.MINUTE); // 分
			int hour = ca.get(Calendar.HOUR_OF_DAY); // 小时
			int second = ca.get(Calendar.SECOND); // 秒

			return String.format(Locale.ROOT, "%d%02d%02d%02d%02d%02d", year, month + 1, day, hour, minute, second);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		ALog.i("创建surfaceView");
		// Kept so a recording started later can draw its preview into this surface.
		this.surfaceHolder = holder;
		if (mCamera != null) {
			try {
				mCamera.startPreview();
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		this.surfaceHolder = holder;
		// Each surface change starts a focus pass; a successful one hands over to doAutoFocus for
		// a second pass.
		mCamera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean b, Camera camera) {
				if(b){
					mCamera.cancelAutoFocus();
					doAutoFocus();
				}
			}
		});
	}

	void stopPreview() {
		if (null != mCamera) {
			mCamera.stopPreview();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

		ALog.i("关闭surfaceView");
		stopPreview();
		surfaceview = null;
		surfaceHolder = null;
		// A recording keeps its recorder, so the stop tap still finishes the file; onDestroy
		// releases one that was never stopped.
		if (!isRecording) {
			// Only the reference is dropped; an idle recorder has already been released by the
			// code that stopped it.
			mediarecorder = null;
		}
	}

	// Swallows back, menu and home keys
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true marks these keys handled, so back does not run the default finish and
		// leaving goes through the on-screen buttons.
		ALog.i("keycode=" + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_HOME:
			return true;

		default:
			return super.onKeyDown(keyCode, event);

		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		ALog.i("keycode=" + event.getKeyCode());

			// Every key is logged here, then normal dispatch still reaches onKeyDown.
			return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		ALog.i("暂停surfaceView");
		// Hiding the view releases its surface, which triggers surfaceDestroyed and stops the
		// preview.
		clrSurfaceView();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		ALog.i("停止surfaceView");
		
		clrSurfaceView();

	}

	@Override
	protected void onDestroy() {
		ALog.i("录像活动销毁");
		super.onDestroy();
		if (null != mCamera) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		// Releases a recorder that was started but never stopped, such as when the activity ends
		// mid-recording.
		if (mediarecorder != null) {
			mediarecorder.release();
			mediarecorder = null;
		}
		SensorManager.getInstance().setScreenOccupy(false);
	}

	private void doAutoFocus(){
		// A one-element array lets the callback below replace the parameters it holds while the
		// variable stays final.
		final Camera.Parameters[] parameters = {mCamera.getParameters()};
		parameters[0].setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		mCamera.setParameters(parameters[0]);

		mCamera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean b, Camera camera) {
				if(b){
					camera.cancelAutoFocus();
					// After a successful second pass the camera moves to continuous picture focus,
					// except on the one listed model, where it goes back to plain auto focus.
					if(!Build.MODEL.equals("KORIDY H30")){
						parameters[0] = camera.getParameters();
						parameters[0].setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
						camera.setParameters(parameters[0]);
					}else{
						parameters[0] = camera.getParameters();
						parameters[0].setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						camera.setParameters(parameters[0]);
					}

				}
			}
		});



	}


}
