package com.ixvano.android.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/** HttpConnector's POST and HttpDownloader's HEAD and resumed ranged GET on a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] pkg = new byte[40_000];
    private final List<String> ranges = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < pkg.length; i++) {
            pkg[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", ex -> {
            byte[] body = ("echo:" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/pkg", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(ex.getRequestMethod() + " " + range);
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (range != null) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (pkg.length - 1) + "/" + pkg.length);
            }
            ex.getResponseHeaders().set("Last-Modified", "Tue, 15 Dec 2026 10:00:00 GMT");
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(pkg.length));
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(range == null ? 200 : 206, pkg.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(pkg, from, pkg.length - from);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void postSendsTheBodyAndReturnsTheAnswer() throws Exception {
        HttpConnector connector = new HttpConnector();
        connector.setUrl(base + "/echo");
        connector.setRequestBody("<SyncML/>".getBytes(StandardCharsets.UTF_8));
        assertEquals("echo:<SyncML/>", new String(connector.executePost(false), StandardCharsets.UTF_8));
    }

    @Test
    public void postToAMissingPathThrowsItsStatus() throws Exception {
        HttpConnector connector = new HttpConnector();
        connector.setUrl(base + "/missing");
        connector.setRequestBody(new byte[] {1});
        try {
            connector.executePost(false);
            fail();
        } catch (HttpConnectException e) {
            assertEquals(404, e.getResponseCode());
        }
    }

    @Test
    public void downloadResumesFromTheSavedBytes() throws Exception {
        File file = folder.newFile("update.zip");
        Files.write(file.toPath(), Arrays.copyOf(pkg, 10_000));
        HttpDownloader downloader = new HttpDownloader();
        downloader.setUrl(base + "/pkg");
        downloader.setFilePath(file.getPath());

        assertEquals(pkg.length, downloader.getDownloadFileSize());
        long[] last = new long[2];
        downloader.execute((current, size) -> {
            last[0] = current;
            last[1] = size;
        });

        assertEquals("GET bytes=10000-40000", ranges.get(1));
        assertArrayEquals(pkg, Files.readAllBytes(file.toPath()));
        assertEquals(pkg.length, last[0]);
        assertEquals(pkg.length, last[1]);
    }

    @Test
    public void downloadOfAMissingPackageThrowsItsStatus() throws Exception {
        HttpDownloader downloader = new HttpDownloader();
        downloader.setUrl(base + "/nothing");
        try {
            downloader.getDownloadFileSize();
            fail();
        } catch (HttpConnectException e) {
            assertEquals(404, e.getResponseCode());
        }
    }
}
