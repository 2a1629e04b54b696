/*
 * One handler on the root context answers every request, each on a pool thread. The released latch
 * and the withheld set are shared with the test thread. Tests add names to withheld to make one
 * file fail. They count the latch down, directly or through close(), to let held responses finish.
 * File lookup is relative to the working directory.
 */
package com.prinovan.manathiluruthivendum;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio host in a test: the files of stubs/audio over HTTP, a text/html page at /page.html,
 * and at /slow.wav half of a file, the rest once release() is called.
 */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * With one count, a single countDown releases every held response, both current and later
     * ones.
     */
    final CountDownLatch released = new CountDownLatch(1);
    // Files the host answers 404 for
    final Set<String> withheld = ConcurrentHashMap.newKeySet();

    TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            // The name is the path without its leading slash, so /tone-b.wav gives tone-b.wav, the
            // form that withheld holds.
            String name = exchange.getRequestURI().getPath().substring(1);
            // Every "slow" in the name becomes "tone-a", so slow.wav reads tone-a.wav.
            Path file = Paths.get("stubs/audio", name.replace("slow", "tone-a"));
            // Checked before the file lookup, so page.html needs no file on disk.
            if (name.equals("page.html")) {
                byte[] page = "<html></html>".getBytes();
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else if (!Files.exists(file) || withheld.contains(name)) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] audio = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                // Content-Length is always the full size, so a slow response that is not released
                // within 10 s ends short of it.
                exchange.sendResponseHeaders(200, audio.length);
                OutputStream body = exchange.getResponseBody();
                // Integer halving: a 1001-byte file sends 500 bytes first and 501 after release.
                int half = name.startsWith("slow") ? audio.length / 2 : audio.length;
                body.write(audio, 0, half);
                // Flushing lets the client receive the first half while the handler waits on the
                // latch.
                body.flush();
                try {
                    if (half < audio.length && released.await(10, TimeUnit.SECONDS)) {
                        body.write(audio, half, audio.length - half);
                    }
                } catch (InterruptedException | IOException e) {
                    // The client went away
                }
            }
            exchange.close();
        });
        // A thread per exchange keeps one held slow response from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Override
    public void close() {
        // Counting down first lets any held response write its second half before the server
        // stops.
        released.countDown();
        server.stop(0);
    }
}
