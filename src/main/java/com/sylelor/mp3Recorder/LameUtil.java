package com.sylelor.mp3Recorder;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * One process-wide MP3 encoder, driven through the pure-Java LAME port (jump3r). The low-level
 * de.sciss.jump3r.mp3 classes are used directly, because the jump3r LameEncoder front end needs
 * javax.sound, which Android does not have. init must run before encode and flush; close frees
 * the encoder, and a later init starts a fresh stream.
 */
public class LameUtil {

	private static Lame sLame = null;
	private static LameGlobalFlags sFlags = null;

	/**
	 * Sets up a constant bit rate encoder. inChannel is 1 or 2, outBitrate is in kbps and quality
	 * is LAME's 0 (best, slowest) to 9 (worst, fastest). An encoder left from an earlier init is
	 * closed first.
	 */
	public static synchronized void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality) {
		if (sFlags != null) {
			close();
		}

		Lame lame = new Lame();
		GainAnalysis ga = new GainAnalysis();
		BitStream bs = new BitStream();
		Presets p = new Presets();
		QuantizePVT qupvt = new QuantizePVT();
		Quantize qu = new Quantize();
		VBRTag vbr = new VBRTag();
		Version ver = new Version();
		ID3Tag id3 = new ID3Tag();
		Reservoir rv = new Reservoir();
		Takehiro tak = new Takehiro();
		MPGLib mpg = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();

		// The port splits LAME into modules that have to be linked to each other by hand.
		lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
		bs.setModules(ga, mpg, ver, vbr);
		id3.setModules(bs, ver);
		p.setModules(lame);
		qu.setModules(bs, rv, qupvt, tak);
		qupvt.setModules(tak, rv, lame.enc.psy);
		rv.setModules(bs);
		tak.setModules(qupvt);
		vbr.setModules(lame, bs, ver);
		mpg.setModules(intf, common);
		intf.setModules(vbr, common);

		LameGlobalFlags gfp = lame.lame_init();
		gfp.num_channels = inChannel;
		gfp.in_samplerate = inSamplerate;
		gfp.out_samplerate = outSamplerate;
		gfp.mode = (inChannel == 1) ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
		gfp.VBR = VbrMode.vbr_off;
		gfp.brate = outBitrate;
		gfp.quality = quality;
		// The stream goes straight to a file and is never rewound, so no Xing/Info frame and no
		// ID3 tag are written.
		gfp.bWriteVbrTag = false;
		id3.id3tag_init(gfp);
		gfp.write_id3tag_automatic = false;

		int ret = lame.lame_init_params(gfp);
		if (ret < 0) {
			throw new IllegalArgumentException("LAME rejected the parameters, code " + ret);
		}
		sLame = lame;
		sFlags = gfp;
	}

	/**
	 * Encodes samples frames of 16-bit PCM. right is read only for a two channel init and may be
	 * the same array as left. Returns the number of bytes written to mp3buf, which may be 0 while
	 * LAME gathers a full frame, or a negative LAME error code (-1 when mp3buf is too small).
	 */
	public static synchronized int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
		if (sFlags == null) {
			throw new IllegalStateException("LameUtil.init has not been called");
		}
		if (samples <= 0) {
			return 0;
		}
		// The int entry point expects full 32-bit scale samples.
		int[] l = new int[samples];
		int[] r = new int[samples];
		short[] rightSource = (right != null) ? right : left;
		for (int i = 0; i < samples; i++) {
			l[i] = left[i] << 16;
			r[i] = rightSource[i] << 16;
		}
		return sLame.lame_encode_buffer_int(sFlags, l, r, samples, mp3buf, 0, mp3buf.length);
	}

	/**
	 * Encodes whatever is still buffered, padding the last frame, and returns the number of bytes
	 * written to mp3buf (mp3buf should hold at least 7200 bytes).
	 */
	public static synchronized int flush(byte[] mp3buf) {
		if (sFlags == null) {
			throw new IllegalStateException("LameUtil.init has not been called");
		}
		return sLame.lame_encode_flush(sFlags, mp3buf, 0, mp3buf.length);
	}

	public static synchronized void close() {
		if (sFlags != null) {
			sLame.lame_close(sFlags);
		}
		sFlags = null;
		sLame = null;
	}
}
