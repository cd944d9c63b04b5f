package com.sylelor.mp3Recorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Encodes queued PCM chunks to MP3 on its own looper thread and writes them to one file. The
 * recording loop queues chunks with addTask; every position notification of the AudioRecord
 * encodes one queued chunk, and message 1 (sent when recording ends) encodes the rest, flushes
 * the encoder, closes the file and ends the thread. LameUtil must be initialised beforehand.
 */
public class DataEncodeThread extends HandlerThread implements AudioRecord.OnRecordPositionUpdateListener {

	private static final int PROCESS_STOP = 1;

	private StopHandler mHandler;
	private byte[] mMp3Buffer;
	private FileOutputStream mFileOutputStream;
	private List<Task> mTasks = Collections.synchronizedList(new ArrayList<Task>());

	private static class StopHandler extends Handler {

		private DataEncodeThread encodeThread;

		public StopHandler(Looper looper, DataEncodeThread encodeThread) {
			super(looper);
			this.encodeThread = encodeThread;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == PROCESS_STOP) {
				// Encode everything still queued, then finish the file.
				while (encodeThread.processData()) {
					// keep draining
				}
				removeCallbacksAndMessages(null);
				encodeThread.flushAndRelease();
				getLooper().quit();
			}
		}
	}

	/**
	 * @param file       the MP3 file to write; it is created or truncated at once
	 * @param bufferSize size of one PCM chunk in samples, used to size the MP3 output buffer
	 */
	public DataEncodeThread(File file, int bufferSize) throws FileNotFoundException {
		super("DataEncodeThread");
		mFileOutputStream = new FileOutputStream(file);
		// LAME's worst case: 1.25 * samples + 7200 bytes.
		mMp3Buffer = new byte[(int) (7200 + (bufferSize * 2 * 1.25))];
	}

	/**
	 * The handler of this thread's looper. The thread must have been started; this waits until
	 * its looper is ready.
	 */
	public synchronized Handler getHandler() {
		if (mHandler == null) {
			Looper looper = getLooper();
			if (looper == null) {
				throw new IllegalStateException("DataEncodeThread is not running");
			}
			mHandler = new StopHandler(looper, this);
		}
		return mHandler;
	}

	@Override
	public void onMarkerReached(AudioRecord recorder) {
		// Only periodic notifications are used.
	}

	@Override
	public void onPeriodicNotification(AudioRecord recorder) {
		processData();
	}

	/**
	 * Encodes the oldest queued chunk and appends the result to the file. Returns false when
	 * nothing was queued.
	 */
	private boolean processData() {
		Task task;
		synchronized (mTasks) {
			if (mTasks.isEmpty()) {
				return false;
			}
			task = mTasks.remove(0);
		}
		short[] buffer = task.getData();
		int readSize = task.getReadSize();
		int encodedSize = LameUtil.encode(buffer, buffer, readSize, mMp3Buffer);
		if (encodedSize > 0) {
			try {
				mFileOutputStream.write(mMp3Buffer, 0, encodedSize);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Writes the encoder's remaining frames, then closes the file and the encoder.
	 */
	private void flushAndRelease() {
		final int flushResult = LameUtil.flush(mMp3Buffer);
		try {
			if (flushResult > 0) {
				mFileOutputStream.write(mMp3Buffer, 0, flushResult);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				mFileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			LameUtil.close();
		}
	}

	/**
	 * Queues a copy of the first size samples of pcm; the caller may reuse its buffer at once.
	 */
	public void addTask(short[] pcm, int size) {
		short[] copy = new short[size];
		System.arraycopy(pcm, 0, copy, 0, size);
		mTasks.add(new Task(copy, size));
	}

	private static class Task {

		private short[] rawData;
		private int readSize;

		public Task(short[] rawData, int readSize) {
			this.rawData = rawData;
			this.readSize = readSize;
		}

		public short[] getData() {
			return rawData;
		}

		public int getReadSize() {
			return readSize;
		}
	}
}
