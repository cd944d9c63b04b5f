/*
 * Runs an HTTP server on the loopback address, on a port the system picks, and answers every
 * request under "/" with the status and UTF-8 text given to the constructor. The handler reads
 * each request's target, Content-Type and whole body, writes the reply, and then puts the request
 * on a blocking queue. A test sends its request to url(path) and then calls await(), which takes
 * the queued requests in arrival order. close() stops the server at once.
 */
package com.sylelor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helper: an HTTP listener on 127.0.0.1 that keeps each request and answers with one status and text. */
public final class LoopbackServer implements AutoCloseable {

    /** One request: target (path and query), Content-Type and body. */
    public static final class Request {
        public String target;
        public String type;
        public byte[] body;
    }

    private final HttpServer server;
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();

    public LoopbackServer(int status, String reply) throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.target = exchange.getRequestURI().toString();
            request.type = exchange.getRequestHeaders().getFirst("Content-Type");
            request.body = exchange.getRequestBody().readAllBytes();
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the bytes written next; the headers have to go out
            // before the body stream is written.
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(out);
            }
            // The request is queued only after its reply is written, so when await() returns, that
            // request has already been answered.
            requests.add(request);
        });
        server.start();
    }

    public String url(String path) {
        // The port is read from the bound address, because the constructor asked for port 0 and
        // the real port is known only after binding.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits up to ten seconds for the next request. */
    public Request await() throws InterruptedException {
        Request request = requests.poll(10, TimeUnit.SECONDS);
        if (request == null) {
            // A null from poll means ten seconds passed with no request, and the failure names the
            // server's root URL.
            throw new AssertionError("no request reached " + url("/"));
        }
        return request;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
