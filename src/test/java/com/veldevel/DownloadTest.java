/*
 * Checks the game's download paths against a local server. The server sends a fixed 300 KB file,
 * honours byte ranges, and can hold back everything after the first 64 KB. The game and its
 * services start through AppStart, so GameActivity's static calls reach the bound
 * MyDownloadService. Results are read from the engine's call log by polling.
 */
package com.veldevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miratra.SecureJsonStore;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * 307200 bytes.
	 */
	private final byte[] data = new byte[300 * 1024];
	/** When set, /file sends its first 64 KB and then waits for it. */
	private volatile CountDownLatch gate;
	private HttpServer server;
	private String base;
	private AppStart.Host host;

	@Before
	public void serve() throws Exception {
		// Seed 7 gives the same content on every run.
		new Random(7).nextBytes(data);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// The digits of "bytes=65536-" give 65536. The reply is then a 206 with Content-Range
			// bytes 65536-307199/307200 and 241664 bytes of body.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			if (range != null) {
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			}
			exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				// From 0 this is the first 65536 bytes; from 65536 it is the next 64 KB.
				int half = Math.min(data.length, from + 64 * 1024);
				out.write(data, from, half - from);
				out.flush();
				// The client already has data while the rest is held back, so a stop lands
				// mid-download.
				if (gate != null) {
					gate.await(10, TimeUnit.SECONDS);
				}
				out.write(data, half, data.length - half);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Cocos2dxHelper.nativeCalls.clear();
		host = AppStart.Host.launch();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static void await(String call) throws InterruptedException {
		// Waits up to 1000 times 10 ms, about 10 seconds, and on failure lists every call heard.
		for (int i = 0; i < 1000 && !Cocos2dxHelper.nativeCalls.contains(call); i++) {
			Thread.sleep(10);
		}
		assertTrue(call + " in " + Cocos2dxHelper.nativeCalls, Cocos2dxHelper.nativeCalls.contains(call));
	}

	private static boolean heard(String prefix) {
		// The list is iterated under its own lock, because worker threads may still add to it.
		synchronized (Cocos2dxHelper.nativeCalls) {
			for (String call : Cocos2dxHelper.nativeCalls) {
				if (call.startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void miniDownloadLandsWholeAndResumesAfterAStop() throws Exception {
		String dir = host.app.getFilesDir() + "/";
		assertTrue(GameActivity.startMiniDownload(1, base + "file", dir, "whole.bin"));
		await("nativeMiniDownloadEnd(1,true)");
		// Without a stop, the file arrives whole and equal byte for byte.
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "whole.bin").toPath()));

		gate = new CountDownLatch(1);
		assertTrue(GameActivity.startMiniDownload(2, base + "file", dir, "part.bin"));
		// Waits for the first progress report, so the stop hits a running download.
		for (int i = 0; i < 1000 && !heard("nativeMiniDownloadProgress(2,"); i++) {
			Thread.sleep(10);
		}
		assertTrue(GameActivity.stopMiniDownload());
		// Releasing the server lets the worker reach its next block and see the stop.
		gate.countDown();
		await("nativeMiniDownloadEnd(2,false)");
		gate = null;
		long partial = new File(dir, "part.bin").length();
		// Only part of the file is there, and the stored offset matches its length.
		assertTrue(partial > 0 && partial < data.length);
		assertEquals(String.valueOf(partial), new SecureJsonStore(dir, "part.bin.stat").get("offset"));

		// The same name continues from that offset, and the file ends up whole.
		assertTrue(GameActivity.startMiniDownload(3, base + "file", dir, "part.bin"));
		await("nativeMiniDownloadEnd(3,true)");
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "part.bin").toPath()));
	}

	@Test
	public void miniDownloadNeedsANetworkAndABoundService() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// With no active network, the start is refused.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(GameActivity.startMiniDownload(4, base + "file", host.app.getFilesDir() + "/", "none.bin"));

		shadowOf(cm).setActiveNetworkInfo(connected);
		// Telling each connection the service is gone leaves the game with no bound service, so
		// the start is refused again.
		for (ServiceConnection connection : shadowOf(host.app).getBoundServiceConnections()) {
			connection.onServiceDisconnected(null);
		}
		assertFalse(GameActivity.startMiniDownload(5, base + "file", host.app.getFilesDir() + "/", "none.bin"));
	}

	@Test
	public void imagesLandByIdAndACachedOneComesBackWithoutTheServer() throws Exception {
		GameActivity.addAImageDownload(10L, base + "a.png", false);
		GameActivity.addAImageDownload(11L, base + "b.png", true);
		File cache = new File(host.app.getCacheDir(), "images");
		// id_10 names the uncached image; the cached one is named by the url's hash.
		String plain = new File(cache, "id_10").getPath();
		String cached = new File(cache, "url_" + Integer.toHexString((base + "b.png").hashCode())).getPath();
		await("nativeImageDownloadEnd(10," + plain + ")");
		await("nativeImageDownloadEnd(11," + cached + ")");
		// The server sends the same bytes for any path.
		assertArrayEquals(data, Files.readAllBytes(new File(cached).toPath()));

		// With the server down, the cached url still returns its file, while an uncached url ends
		// with an empty path.
		server.stop(0);
		GameActivity.addAImageDownload(12L, base + "b.png", true);
		await("nativeImageDownloadEnd(12," + cached + ")");
		GameActivity.addAImageDownload(13L, base + "c.png", true);
		await("nativeImageDownloadEnd(13,)");
	}
}
