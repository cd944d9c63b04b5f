package com.sylelor.mp3Recorder;

import android.media.AudioFormat;

/**
 * The PCM sample format the recorder captures, paired with the AudioFormat encoding constant
 * and the number of bytes one mono frame of it occupies.
 */
public enum PCMFormat {
	PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

	private final int mBytesPerFrame;
	private final int mAudioFormat;

	PCMFormat(int bytesPerFrame, int audioFormat) {
		mBytesPerFrame = bytesPerFrame;
		mAudioFormat = audioFormat;
	}

	public int getBytesPerFrame() {
		return mBytesPerFrame;
	}

	public int getAudioFormat() {
		return mAudioFormat;
	}
}
