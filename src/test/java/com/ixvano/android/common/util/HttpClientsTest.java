/*
 * Starts an empty local HTTP server for each test and stops it afterwards. The tests check that
 * the POST client and the download-size client turn its not-found answer into an
 * HttpConnectException that carries status 404.
 */
package com.ixvano.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** HttpConnector's POST and HttpDownloader's HEAD report a missing path by its status. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientsTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port. No handler is ever registered, so
        // every path answers 404.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        // The base URL is built from the port that was actually bound, not the 0 that was
        // requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void postToAMissingPathThrowsItsStatus() throws Exception {
        HttpConnector connector = new HttpConnector();
        connector.setUrl(base + "/missing");
        connector.setRequestBody(new byte[] {1});
        try {
            connector.executePost(false);
            // Reaching this line means no exception was raised, which fails the test.
            fail();
        } catch (HttpConnectException e) {
            assertEquals(404, e.getResponseCode());
        }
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
