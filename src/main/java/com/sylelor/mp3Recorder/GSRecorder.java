/*
 * Records microphone audio, passes it to an MP3 encoder, and plays recorded files back through a
 * SoundPool. The static entry points store the target path and a native handle, then check
 * RECORD_AUDIO: if it is granted they start recording on the UI thread, and if not they request
 * it, and onPermissionsGranted later resumes the same start. start launches a worker thread that
 * reads PCM chunks into a shared buffer and queues them on DataEncodeThread until stop clears
 * mIsRecording. That thread then releases the AudioRecord, sends message 1 to the encoder's
 * handler and reports back through nativeNotifyWriteMp3File on the GL thread. All state lives in
 * one lazily created instance plus the static path and handle fields.
 */
package com.sylelor.mp3Recorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Message;
import android.widget.Toast;

import com.sylelor.GSGameInstance;
import com.sylelor.GSPermissionEnum;
import com.zentefen.ToolBox.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class GSRecorder {

	private final static int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	private final static int DEFAULT_SAMPLING_RATE = 44100;
	private final static int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private final static PCMFormat DEFAULT_AUDIO_FORMAT = PCMFormat.PCM_16BIT;

	private final static int DEFAULT_LAME_MP3_QUALITY = 7;
	private final static int DEFAULT_LAME_IN_CHANNEL = 1;
	private final static int DEFAULT_LAME_MP3_BIT_RATE = 32;

	/**
	 * Period, in frames, of the position notifications sent to the encoder, and also the unit the
	 * capture buffer size is rounded up to.
	 */
	private final static int FRAME_COUNT = 160;
	/**
	 * Ceiling that getVolume clamps to and getMaxVolume reports.
	 */
	private final static int MAX_VOLUME = 2000;

	private static GSRecorder sharedInstance = null;
	/**
	 * Together with mPath, set by startRecord and read later by createGSRecoder, so a permission
	 * round trip still starts recording with the last path and handle passed in.
	 */
	private static long mNativeTarget = 0;
	private static String mPath = "";
	private SoundPool soundpool = null; 
	private int mVolume;
	private File mRecordFile;

	private AudioRecord mAudioRecord = null;
	private int mBufferSize;
	private short[] mPCMBuffer;
	private DataEncodeThread mEncodeThread;
	/**
	 * Set by start before the worker thread starts and cleared by stop from another thread; the
	 * loop checks it on each pass and exits once it is false.
	 */
	private volatile boolean mIsRecording = false;

	// 依防呆需求創立一封包裝函式來統一處理
	public static GSRecorder getInstance() {
		// Double-checked creation so concurrent first calls share one instance.
		if (sharedInstance == null) {
			synchronized (GSRecorder.class) {
				if (sharedInstance == null) {
					sharedInstance = new GSRecorder();
				}
			}
		}
		return sharedInstance;
	}

	// 開始錄音
	public static boolean startRecord(String path, long nativeTarget) {
		// Stored before the permission check so that a later onPermissionsGranted callback can use
		// them.
		mNativeTarget = nativeTarget;
		mPath = path;

		Context context = GSGameInstance.getSharedInstance().getActivity();
		final String[] perms = {Manifest.permission.RECORD_AUDIO};
		if (EasyPermissions.hasPermissions(context, perms))
		{
			getInstance().createGSRecoder();
			// True means recording was scheduled on the UI thread; false means only a permission
			// request was posted, and recording waits for the grant callback.
			return true;
		} else {
			// Ask for the record audio permission
			GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
				@Override
				public void run() {
					// The request code is the ordinal of GSPermissionEnum.RECORD_AUDIO, so the
					// permission result can be matched to this request.
					EasyPermissions.requestPermissions(
							(Activity)context,
							context.getString(R.string.permission_record_audio_ask),
							GSPermissionEnum.RECORD_AUDIO.ordinal(), perms);
				}
			});
			return false;
		}
	}

	// 結束錄音
	public static void stopRecord() {	
		getInstance().stop();
	}

	// 播放
	public static void playRecord(String path ) {		
		getInstance().play(path);
	}
	public void createGSRecoder()
	{
		// If recorder setup throws IOException, the exception is only printed, and the native side
		// receives no nativeNotifyWriteMp3File call for this attempt.
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {

				try {
					getInstance().setFile(new File(mPath));
					getInstance().start(mNativeTarget);				
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
	public static void onPermissionsGranted(int requestCode, List<String> perms) {
		// Restores window focus after the system permission dialog, then starts recording with the
		// stored path and handle.
		GSGameInstance.getSharedInstance().getActivity().onWindowFocusChanged(true);
		getInstance().createGSRecoder();
	}
	public static void onPermissionsDenied(int requestCode, List<String> perms) {
		Activity activity = GSGameInstance.getSharedInstance().getActivity();
		activity.onWindowFocusChanged(true);
		// (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
		// This will display a dialog directing them to enable the permission in app settings.
		if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
			new AppSettingsDialog.Builder(activity).build().show();
		} else {
			Toast.makeText(activity, activity.getString(R.string.permission_record_audio_denied), Toast.LENGTH_SHORT).show();
		}
	}

	//設定錄音檔路徑
	public void setFile(File file) {
		mRecordFile = file;
	}

	//開始錄音、編碼
	public void start(final long nativeTarget) throws IOException {
		// A second start while the loop is running returns at once, and the running session keeps
		// its file and handle.
		if(mIsRecording){
			return;
		}

		// Must run before startRecording, because it creates the AudioRecord, the buffer and the
		// encoder thread that the loop uses.
		initAudioRecorder();
		mAudioRecord.startRecording();
		// Set before the worker thread starts, so a stop that comes before the thread runs still ends
		// the loop.
		mIsRecording = true;
		new Thread(){
			@Override
			public void run() {
				//設置線程權限
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				while(mIsRecording){

					//把原音放大
					for(int i = 0;i < mPCMBuffer.length;i++){
						mPCMBuffer[i] = (short) (byte) (mPCMBuffer[i] * 1000);
					}

					// Blocks until up to mBufferSize shorts arrive; only a positive count is
					// queued, so zero reads and negative error codes are dropped.
					int readSize = mAudioRecord.read(mPCMBuffer,0,mBufferSize);
					if(readSize > 0){
						calculateRealVolume(mPCMBuffer,readSize);
						mEncodeThread.addTask(mPCMBuffer,readSize);
					}
				}

				// Teardown runs on the worker thread after the loop ends, so stop only signals and
				// returns immediately.
				mAudioRecord.stop();
				mAudioRecord.release();
				mAudioRecord = null;
				//錄音結束
				Message.obtain(mEncodeThread.getHandler(), 1).sendToTarget();
				// The game reads the file once told, so wait until the encoder has written and closed it.
				try {
					mEncodeThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// 錄音結束後就呼叫
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						// Success code 1 goes back to the native object whose handle was passed to
						// start, on the GL thread.
						nativeNotifyWriteMp3File(1, nativeTarget);
					}
				});
			}

			// Root mean square of the first readSize samples, stored in mVolume. For example,
			// samples 3 and -4 give a sum of 25 and a mean of 12.5, so mVolume becomes 3. A
			// non-positive readSize leaves mVolume unchanged.
			private void calculateRealVolume(short[] buffer, int readSize) {
				double sum = 0;
				for (int i = 0; i < readSize; i++) {
					// 這裡沒有做運算的優化，為了更加清晰的展示代碼
					sum += buffer[i] * buffer[i];
				}
				if (readSize > 0) {
					double meanSquare = sum / readSize;
					mVolume = (int) Math.sqrt(meanSquare);
				}
			}
		}.start();
	}

	//獲取真實的音量。
	public int getRealVolume(){
		return mVolume;
	}
	//獲取相對音量。 超過最大值時取最大值。
	public int getVolume(){
		// A raw 2500 reports 2000; a raw 1500 stays 1500.
		if(mVolume >= MAX_VOLUME){
			return MAX_VOLUME;
		}
		return mVolume;
	}

	//獲取相對音量的最大值
	public int getMaxVolume(){
		return MAX_VOLUME;
	}

	//停止錄音
	public void stop(){
		// Only clears the flag; the worker thread notices on its next loop pass, after its current
		// read returns.
		mIsRecording = false;
	}

	//播放
	public void play(final String path) {
		// The pool is created once with up to 10 streams and then reused. When a load finishes,
		// the listener plays that sample at full left and right volume, priority 0, no loop,
		// normal rate.
		if (soundpool == null) {
			soundpool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			soundpool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					soundpool.setVolume(sampleId, 1, 1); //在加载完成时，设置播放左右声道
					soundpool.play(sampleId, 1, 1, 0, 0, 1);//然后开始播放
					// The playing stream keeps the sample, so it is unloaded at once and the pool
					// does not grow with each call.
					soundpool.unload(sampleId);
				}
			}); // for loading
		}
		// Loading is asynchronous, so playback starts later in the listener, not here.
		soundpool.load(path, 0);				
	}

	public boolean isRecording() {
		return mIsRecording;
	}

	//回收statictis資源
	public void onDestroy() {
		// Releasing and nulling the pool lets the next play call create a fresh one.
		if (soundpool != null) {
			soundpool.release();			
			soundpool = null;
		}
	}

	//初始化錄音硬件
	private void initAudioRecorder() throws IOException {
		mBufferSize = AudioRecord.getMinBufferSize(DEFAULT_SAMPLING_RATE,DEFAULT_CHANNEL_CONFIG,DEFAULT_AUDIO_FORMAT.getAudioFormat());

		int bytesPerFrame = DEFAULT_AUDIO_FORMAT.getBytesPerFrame();
		int frameSize = mBufferSize / bytesPerFrame;
		// Rounds up to a whole number of FRAME_COUNT frames. For example, 3584 bytes at 2 bytes
		// per frame is 1792 frames; 1792 % 160 = 32, so 128 frames are added, giving 1920 frames
		// and 3840 bytes.
		if(frameSize % FRAME_COUNT != 0){
			frameSize += (FRAME_COUNT - frameSize%FRAME_COUNT);
			mBufferSize = frameSize * bytesPerFrame;
		}

		mAudioRecord = new AudioRecord(DEFAULT_AUDIO_SOURCE,
				DEFAULT_SAMPLING_RATE,DEFAULT_CHANNEL_CONFIG,DEFAULT_AUDIO_FORMAT.getAudioFormat(),
				mBufferSize);

		// Length in shorts equals the byte count mBufferSize, and the read in the loop asks for
		// the same count.
		mPCMBuffer = new short[mBufferSize];
		/*
		 * 編碼線程
		 */
		//初始化MP3編碼器
		LameUtil.init(DEFAULT_SAMPLING_RATE, DEFAULT_LAME_IN_CHANNEL, DEFAULT_SAMPLING_RATE,
				DEFAULT_LAME_MP3_BIT_RATE, DEFAULT_LAME_MP3_QUALITY);
		// The encoder receives mRecordFile here, so setFile must run before start. LameUtil is set
		// up first for 44100 Hz in and out, one channel, 32 kbps and quality 7.
		mEncodeThread = new DataEncodeThread(mRecordFile,mBufferSize);
		mEncodeThread.start();
		// Position notifications every FRAME_COUNT frames are delivered to the encoder thread
		// through its own handler.
		mAudioRecord.setRecordPositionUpdateListener(mEncodeThread, mEncodeThread.getHandler());
		mAudioRecord.setPositionNotificationPeriod(FRAME_COUNT);
	}

	/**
	 * Implemented natively; nativeTptr is the handle originally given to startRecord.
	 */
	public static native void nativeNotifyWriteMp3File(int success, long nativeTptr);
}
