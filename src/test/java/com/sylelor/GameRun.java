package com.sylelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.content.FileProvider;

import com.sylelor.activity.EntryActivity;
import com.sylelor.activity.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the game as the launcher does, and sees each URL the app requests through
 * HttpURLConnection (the JDK asks the default ResponseCache first, before it connects). Only
 * requests to this machine go out.
 */
public final class GameRun {

    private static final List<URI> requested = new ArrayList<>();

    static {
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                synchronized (requested) {
                    requested.add(uri);
                    requested.notifyAll();
                }
                String host = uri.getHost();
                if (!"GET".equals(method) || "127.0.0.1".equals(host) || "localhost".equals(host)) {
                    return null;
                }
                return new EmptyAnswer();
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
    }

    private GameRun() {
    }

    /** A GET to any host but this machine is answered here, empty, and never leaves the machine. */
    private static final class EmptyAnswer extends SecureCacheResponse {
        @Override
        public Map<String, List<String>> getHeaders() {
            Map<String, List<String>> headers = new HashMap<>();
            headers.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
            headers.put("Content-Length", Collections.singletonList("0"));
            return headers;
        }

        @Override
        public InputStream getBody() {
            return new ByteArrayInputStream(new byte[0]);
        }

        @Override
        public String getCipherSuite() {
            return "TLS_AES_128_GCM_SHA256";
        }

        @Override
        public List<Certificate> getLocalCertificateChain() {
            return null;
        }

        @Override
        public List<Certificate> getServerCertificateChain() {
            return Collections.emptyList();
        }

        @Override
        public Principal getPeerPrincipal() {
            return null;
        }

        @Override
        public Principal getLocalPrincipal() {
            return null;
        }
    }

    /** EntryActivity from the launcher, then the GameActivity it starts; the main looper is idle. */
    public static ActivityController<GameActivity> launch(Intent launcherIntent) {
        clearFileProviderRoots();
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class, launcherIntent).setup().get();
        Intent started = shadowOf(entry).getNextStartedActivity();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        return game;
    }

    public static ActivityController<GameActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Waits up to five seconds for a request whose URL starts with prefix. */
    public static URI awaitRequest(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (requested) {
            while (true) {
                for (URI uri : requested) {
                    if (uri.toString().startsWith(prefix)) {
                        return uri;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no request to " + prefix + " among " + requested);
                }
                requested.wait(left);
            }
        }
    }

    /** Calls a static method, public or private, as the game does through JNI (by name and argument count). */
    @SuppressWarnings("unchecked")
    public static <T> T jni(Class<?> owner, String name, Object... args) throws Exception {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length && Modifier.isStatic(method.getModifiers())) {
                method.setAccessible(true);
                try {
                    return (T) method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(owner.getName() + "." + name);
    }

    public static void clearRequests() {
        synchronized (requested) {
            requested.clear();
        }
    }

    /** FileProvider keeps its roots in a static map, but each test has a new data directory. */
    private static void clearFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until done holds (work from other threads lands there), for up to ten seconds. */
    public static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Writes a width x height JPEG photo to file. */
    public static File jpeg(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 60, 30));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
