package com.sylelor.sdk.misc;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A one-shot SNTP (RFC 4330) client. After a successful requestTime, getNtpTime is the server's
 * time in Java milliseconds at the moment SystemClock.elapsedRealtime() read
 * getNtpTimeReference(), so the current time is getNtpTime() + elapsedRealtime() -
 * getNtpTimeReference().
 */
public class SntpClient {

	private static final String DEFAULT_HOST = "pool.ntp.org";
	private static final int NTP_PORT = 123;

	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_VERSION = 3;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_MODE_SERVER = 4;
	private static final int NTP_MODE_BROADCAST = 5;
	private static final int NTP_LEAP_NOSYNC = 3;
	private static final int NTP_STRATUM_DEATH = 0;
	private static final int NTP_STRATUM_MAX = 15;

	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;

	/**
	 * Seconds from the NTP epoch (1900-01-01) to the Java epoch (1970-01-01).
	 */
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long mNtpTime;
	private long mNtpTimeReference;

	/**
	 * Asks host (DEFAULT_HOST when null or empty) on the NTP port, waiting up to timeout
	 * milliseconds for the reply. Returns true when a valid reply arrived.
	 */
	public boolean requestTime(String host, int timeout) {
		return requestTime(host, NTP_PORT, timeout);
	}

	public boolean requestTime(String host, int port, int timeout) {
		if (host == null || host.isEmpty()) {
			host = DEFAULT_HOST;
		}
		DatagramSocket socket = null;
		try {
			InetAddress address = InetAddress.getByName(host);
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);

			byte[] buffer = new byte[NTP_PACKET_SIZE];
			DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, port);

			// LI = 0, VN = 3, Mode = 3 (client).
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(request);

			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			long responseTime = requestTime + (responseTicks - requestTicks);

			if (response.getLength() < NTP_PACKET_SIZE) {
				throw new Exception("short reply: " + response.getLength() + " bytes");
			}

			byte leap = (byte) ((buffer[0] >> 6) & 0x3);
			byte mode = (byte) (buffer[0] & 0x7);
			int stratum = buffer[1] & 0xff;
			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

			checkValidServerReply(leap, mode, stratum, transmitTime);
			// The server echoes our transmit time as its originate time; anything else is not an
			// answer to this request.
			if (originateTime != requestTime) {
				throw new Exception("originate time does not match the request");
			}

			long roundTripTime = (responseTicks - requestTicks) - (transmitTime - receiveTime);
			// offset = ((receive - originate) + (transmit - response)) / 2
			long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;

			mNtpTime = responseTime + clockOffset;
			mNtpTimeReference = responseTicks;
			Utils.Log(Log.DEBUG, "SntpClient : offset " + clockOffset + " ms, round trip " + roundTripTime + " ms");
		} catch (Exception e) {
			Utils.Log(Log.DEBUG, "SntpClient : request failed " + e.getMessage());
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return true;
	}

	/**
	 * Server time in milliseconds since 1970, valid at getNtpTimeReference().
	 */
	public long getNtpTime() {
		return mNtpTime;
	}

	/**
	 * SystemClock.elapsedRealtime() when the reply behind getNtpTime() was received.
	 */
	public long getNtpTimeReference() {
		return mNtpTimeReference;
	}

	private static void checkValidServerReply(byte leap, byte mode, int stratum, long transmitTime) throws Exception {
		if (leap == NTP_LEAP_NOSYNC) {
			throw new Exception("unsynchronized server");
		}
		if ((mode != NTP_MODE_SERVER) && (mode != NTP_MODE_BROADCAST)) {
			throw new Exception("untrusted mode: " + mode);
		}
		if ((stratum == NTP_STRATUM_DEATH) || (stratum > NTP_STRATUM_MAX)) {
			throw new Exception("untrusted stratum: " + stratum);
		}
		if (transmitTime == 0) {
			throw new Exception("zero transmit time");
		}
	}

	/**
	 * Reads an unsigned 32-bit big endian number at offset.
	 */
	private static long read32(byte[] buffer, int offset) {
		return ((long) (buffer[offset] & 0xff) << 24)
				| ((long) (buffer[offset + 1] & 0xff) << 16)
				| ((long) (buffer[offset + 2] & 0xff) << 8)
				| (long) (buffer[offset + 3] & 0xff);
	}

	/**
	 * Reads an NTP timestamp (32-bit seconds since 1900, 32-bit fraction) as Java milliseconds.
	 * An all-zero timestamp reads as 0.
	 */
	private static long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		if (seconds == 0 && fraction == 0) {
			return 0;
		}
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
	}

	/**
	 * Writes Java milliseconds at offset as an NTP timestamp.
	 */
	private static void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L;
		long milliseconds = time - seconds * 1000L;
		seconds += OFFSET_1900_TO_1970;

		buffer[offset++] = (byte) (seconds >> 24);
		buffer[offset++] = (byte) (seconds >> 16);
		buffer[offset++] = (byte) (seconds >> 8);
		buffer[offset++] = (byte) (seconds);

		// Round up so that reading the fraction back gives the same milliseconds.
		long fraction = ((milliseconds << 32) + 999L) / 1000L;
		buffer[offset++] = (byte) (fraction >> 24);
		buffer[offset++] = (byte) (fraction >> 16);
		buffer[offset++] = (byte) (fraction >> 8);
		buffer[offset] = (byte) (fraction);
	}
}
