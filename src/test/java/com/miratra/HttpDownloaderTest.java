/*
 * Checks that a text reply read in chunks smaller than one character still decodes to the same
 * string.
 */
package com.miratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
	@Test
	public void aTextAnswerLongerThanTheBufferKeepsItsCharacters() throws Exception {
		// Ten characters of three UTF-8 bytes each, 30 bytes in all.
		String text = "下载完成，资源已更新";
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/text", exchange -> {
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// A 4-byte buffer splits most of the 3-byte characters across reads, so the bytes must
			// be joined before they are decoded.
			HttpDownloader http = new HttpDownloader("http://127.0.0.1:" + server.getAddress().getPort() + "/text", 4, 5000);
			assertTrue(http.post(new byte[0], "text/plain"));
			assertEquals(text, http.readResponse());
		} finally {
			server.stop(0);
		}
	}
}
