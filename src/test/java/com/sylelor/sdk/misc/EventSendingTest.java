/*
 * Tests the SDK's analytics sending against loopback endpoints and needs no network. The first
 * test plays an NTP server over UDP: one reply at stratum 2 should be accepted and one at stratum
 * 0 rejected. The second test routes the SDK's HTTPS traffic through a local CONNECT proxy. The
 * proxy terminates TLS with a freshly made self-signed certificate that the JVM is told to trust,
 * then captures the posted event batch. JVM-wide proxy properties and the default TLS socket
 * factory are changed for that test and restored in its finally block.
 */
package com.sylelor.sdk.misc;

import android.os.SystemClock;

import com.sylelor.GameRun;
import com.sylelor.sdk.GSDataClientNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Analytics sending: the SNTP time sync, and the batch POSTed to the SDK host once the time is synced. */
@RunWith(RobolectricTestRunner.class)
public class EventSendingTest {

    /**
     * The tunnel accepts only a CONNECT to this host on port 443, and the certificate's CN and SAN
     * name it, so HTTPS hostname checks pass.
     */
    private static final String SDK_HOST = "dc-sg.sdk-backend.example";

    @Test
    public void sntpExchangeGivesServerTimeAndRejectsUntrustedReply() throws Exception {
        // The first client expects exactly this value back, so it must be a whole number of
        // seconds, since the reply's fraction bytes are zero.
        long serverTime = 1893456000000L;
        try (DatagramSocket responder = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            responder.setSoTimeout(5000);
            // The responder runs on another thread because requestTime blocks until it gets a
            // reply. Its two answers go, in order, to the two clients created below.
            CompletableFuture<Void> answered = CompletableFuture.runAsync(() -> {
                answer(responder, serverTime, 2);
                answer(responder, serverTime, 0);
            });
            SntpClient client = new SntpClient();
            assertTrue(client.requestTime("127.0.0.1", responder.getLocalPort(), 5000));
            assertEquals(serverTime, client.getNtpTime());
            // Robolectric's SystemClock does not advance on its own, so the reference taken at the
            // reply still equals the current elapsedRealtime.
            assertEquals(SystemClock.elapsedRealtime(), client.getNtpTimeReference());
            // The second request gets the stratum-0 reply, and the client must report failure.
            assertFalse(new SntpClient().requestTime("127.0.0.1", responder.getLocalPort(), 5000));
            // Joining the responder brings any exception from its thread into the test, and it
            // also confirms that both requests were answered.
            answered.get(5, TimeUnit.SECONDS);
        }
    }

    /** Answers one request as an NTP server of the given stratum (0: the "kiss of death"). */
    private static void answer(DatagramSocket responder, long time, int stratum) {
        try {
            byte[] b = new byte[48];
            DatagramPacket request = new DatagramPacket(b, b.length);
            responder.receive(request);
            // The client's transmit timestamp (offset 40) is echoed into the originate field
            // (offset 24), as an NTP server does. This lets the client match the reply to its
            // request.
            System.arraycopy(b, 40, b, 24, 8);
            // In the first header byte, 0x1c gives leap indicator 0, version 3 and mode 4, which
            // is server mode.
            b[0] = 0x1c;
            b[1] = (byte) stratum;
            // Unix milliseconds become NTP seconds by adding the fixed offset between the NTP era
            // start and the Unix epoch.
            long seconds = time / 1000 + 2208988800L;
            for (int i = 0; i < 8; i++) {
                // Bytes 0–3 hold the seconds in big-endian order (shifts of 24, 16, 8, 0), and
                // bytes 4–7 are the fraction, set to zero. The same value is written to both the
                // receive (32) and transmit (40) timestamps.
                b[32 + i] = b[40 + i] = i < 4 ? (byte) (seconds >> (24 - 8 * i)) : 0;
            }
            responder.send(new DatagramPacket(b, b.length, request.getSocketAddress()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void syncedBatchIsPostedToSdkHost() throws Exception {
        SSLContext tls = selfSignedTls();
        // This factory is kept so the finally block can put the JVM default back.
        SSLSocketFactory jvmDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        GameRun.launch();
        // One event is queued before the send cycle, so the batch should contain a "tap" entry.
        GameRun.jni(GSDataClientNative.class, "addEvent", "tap", "{\"x\":1}");
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            proxy.setSoTimeout(10000);
            // The proxy runs on its own thread because the mainLoop invocation below blocks while
            // it talks to the proxy.
            CompletableFuture<String[]> seen = CompletableFuture.supplyAsync(() -> tunnel(proxy, tls));
            // The JVM's proxy and TLS settings route the SDK's fixed https host to this listener.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            // Marks the time as synced for this cycle. The test expects the batch to be POSTed
            // only when the time is synced, and the finally block clears the flag.
            DataClientTest.synced(true);
            // mainLoop is private, so one cycle is run directly through reflection.
            Method cycle = DataClientCore.class.getDeclaredMethod("mainLoop");
            cycle.setAccessible(true);
            cycle.invoke(null);

            String[] request = seen.get(10, TimeUnit.SECONDS);
            assertTrue(request[0], request[0].startsWith("POST /1.0/projects/com.sylelor.android.ongtrumpoker/events/"));
            // The body is decoded with the SDK's own JSON unpacker. Element 0 is a header map
            // carrying id_type, and the events follow it, so the search starts at index 1.
            List<Object> batch = (List<Object>) Utils.JSONUnpack(request[1].getBytes("UTF-8"));
            assertTrue(((Map<?, ?>) batch.get(0)).containsKey("id_type"));
            Map<String, Object> tap = DataClientTest.find(batch.subList(1, batch.size()), "tap", 0);
            // The unpacker gives JSON integers back as Long, so the expected value is 1L and not
            // 1.
            assertEquals(1L, ((Map<?, ?>) tap.get("event")).get("x"));
            assertTrue(((Map<?, ?>) tap.get("base")).containsKey("package_id"));
            assertEquals(2, ((List<?>) DataClientTest.core("store")).size());
        } finally {
            DataClientTest.synced(false);
            HttpsURLConnection.setDefaultSSLSocketFactory(jvmDefault);
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /** Proxy: takes the CONNECT to the SDK host, plays its TLS server, returns {request line, body}. */
    private static String[] tunnel(ServerSocket proxy, SSLContext tls) {
        try {
            while (true) {
                Socket raw = proxy.accept();
                raw.setSoTimeout(10000);
                // Any connection that is not a CONNECT to the SDK host is closed and skipped, and
                // the loop waits for the next one.
                if (!head(raw.getInputStream()).startsWith("CONNECT " + SDK_HOST + ":443 ")) {
                    raw.close();
                    continue;
                }
                raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
                // The raw tunnel socket is wrapped in server mode with autoClose set, so closing
                // the SSLSocket also closes the raw socket.
                try (SSLSocket server = (SSLSocket) tls.getSocketFactory().createSocket(raw, SDK_HOST, 443, true)) {
                    server.setUseClientMode(false);
                    String head = head(server.getInputStream());
                    // The Content-Length value is taken case-insensitively from anywhere in the
                    // header. If the header is missing, the regex leaves the text unchanged,
                    // parseInt throws, and the exception comes back as a RuntimeException.
                    int length = Integer.parseInt(head.replaceAll("(?is).*content-length: *(\\d+).*", "$1"));
                    byte[] body = server.getInputStream().readNBytes(length);
                    // An empty 200 reply with Connection: close lets the SDK's request finish
                    // without waiting for more data.
                    server.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                    server.getOutputStream().flush();
                    // Returns the request line, cut at the first CR, together with the body
                    // decoded as UTF-8.
                    return new String[]{head.substring(0, head.indexOf('\r')), new String(body, "UTF-8")};
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads one byte at a time and stops right after the blank line that ends the header, so no
     * body bytes are taken from the stream. It also stops at end of stream and returns whatever
     * was read.
     */
    private static String head(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            head.write(b);
        }
        return head.toString("UTF-8");
    }

    /** A TLS context whose key and only trusted certificate are a fresh self-signed one for the SDK host. */
    private static SSLContext selfSignedTls() throws Exception {
        File store = new File(Files.createTempDirectory("sdk-tls").toFile(), "host.p12");
        // keytool from the running JDK writes a PKCS12 store with an EC key pair. The SAN entry
        // matters because HttpsURLConnection verifies the host name against it.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "host", "-keyalg", "EC", "-dname", "CN=" + SDK_HOST, "-ext", "SAN=dns:" + SDK_HOST,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
                .redirectErrorStream(true).start();
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, "secret".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is used as the trust material, so a context built from it trusts only
        // this one certificate. The proxy serves with it, and the SDK's client side accepts it.
        tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        return tls;
    }
}
