/*
 * Checks AccountHelper against a local account server. Settings are stored encrypted in
 * Settings.System under MD5-hashed names. An account fetch ends in a broadcast carrying a result
 * code and an account##password message. The fetch runs off the test thread, so each fetch test
 * polls the recorded broadcasts. Extra paths on the same server give a refusal and a reply without
 * a password.
 */
package com.veldevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import accountserver.AccountServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {
	/**
	 * Reserved setting name under which the device info is kept; trySaveSetting refuses it.
	 */
	private static final String DEVICE_KEY = "com.zhongw.qingliu.groupAKDeviceInfo";
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String login;

	@Before
	public void serve() throws Exception {
		// Port 0 picks a free port. The login path comes from AccountServer, and the two extra
		// paths are added beside it.
		server = AccountServer.start(0);
		answer("/refused", "{\"code\":5,\"message\":\"banned\"}");
		answer("/nopassword", "{\"code\":0,\"account\":\"acc\"}");
		// The trailing ? lets the helper append its query; the reply tests swap the path and keep
		// it.
		login = "http://127.0.0.1:" + server.getAddress().getPort() + "/GameAccount/api/anonymityLogin.php?";
	}

	private void answer(String path, String json) {
		server.createContext(path, exchange -> {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.US_ASCII));
		// Lowercase hex padded to 32 digits, so a digest that starts with a zero byte keeps its
		// leading zeros.
		return String.format("%032x", new BigInteger(1, digest));
	}

	@Test
	public void settingsRoundTripEncryptedUnderMd5Keys() throws Exception {
		// Both values are 8 bytes long.
		AccountHelper.setDesCredentials("k3y-8byt", "iv-8byte");
		AccountHelper.saveSetting(app, "device-1", true);
		assertEquals("device-1", AccountHelper.getDeviceInfo(app));
		// The value sits under the hashed name, never under the plain one, and does not contain
		// the text that was saved.
		String stored = Settings.System.getString(app.getContentResolver(), md5(DEVICE_KEY));
		assertNotNull(stored);
		assertFalse(stored.contains("device-1"));
		assertNull(Settings.System.getString(app.getContentResolver(), DEVICE_KEY));

		// false keeps the stored device-1; only true replaces it.
		AccountHelper.saveSetting(app, "device-2", false);
		assertEquals("device-1", AccountHelper.getDeviceInfo(app));
		AccountHelper.saveSetting(app, "device-2", true);
		assertEquals("device-2", AccountHelper.getDeviceInfo(app));
	}

	@Test
	public void trySaveSettingKeepsValuesAndRefusesReservedOrEmptyKeys() {
		// A null second credential is enough for settings.
		AccountHelper.setDesCredentials("k3y-8byt", null);
		assertTrue(AccountHelper.trySaveSetting(app, "role", "first", false));
		// An existing value is not replaced without overwrite.
		assertFalse(AccountHelper.trySaveSetting(app, "role", "second", false));
		assertEquals("first", AccountHelper.getSettingOrNull(app, "role"));
		assertTrue(AccountHelper.trySaveSetting(app, "role", "second", true));
		assertEquals("second", AccountHelper.getSettingOrNull(app, "role"));
		assertFalse(AccountHelper.trySaveSetting(app, DEVICE_KEY, "x", true));
		// An empty name is refused, and reading it gives null.
		assertFalse(AccountHelper.trySaveSetting(app, "", "x", true));
		assertNull(AccountHelper.getSettingOrNull(app, ""));
	}

	private Intent fetch(String url, String password) throws InterruptedException {
		AccountHelper.setServerUrlAndPassword(url, password);
		AccountHelper.startAccountFetch(app);
		// Polls up to 3000 times at 10 ms, about 30 seconds, and returns the first recorded
		// broadcast.
		for (int i = 0; i < 3000; i++) {
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			if (!sent.isEmpty()) {
				assertEquals("com.game.mydeviceinfo.ACTION_DEVICEINFO_GET", sent.get(0).getAction());
				return sent.get(0);
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no broadcast");
	}

	private static List<Intent> listen(Context context) {
		List<Intent> heard = new ArrayList<>();
		// Records every matching broadcast that reaches this context.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter("com.game.mydeviceinfo.ACTION_DEVICEINFO_GET"));
		return heard;
	}

	@Test
	public void accountFetchBroadcastsTheAccountAndGivenPasswordToPermittedAppsOnly() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		// A receiver in another installed package shows that the broadcast goes only to permitted
		// receivers.
		List<Intent> heardByOther = listen(app.createPackageContext(other.packageName, 0));
		List<Intent> heardByApp = listen(app);
		Intent result = fetch(login, "p&w #1");
		assertEquals(0, result.getIntExtra("code", -1));
		assertEquals(app.getPackageName(), result.getStringExtra("apppackage"));
		// The account comes from the server as guest_ followed by word characters, and the
		// password is the one given, symbols included. If the match fails, the message is shown.
		assertTrue(result.getStringExtra("msg"), result.getStringExtra("msg").matches("guest_\\w+##p&w #1"));
		// Receivers run on the main looper, so it is idled before counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heardByApp.size());
		assertTrue(heardByOther.isEmpty());
	}

	@Test
	public void accountFetchKeepsTheGivenPasswordWhenTheServerSendsNone() throws Exception {
		// The /nopassword reply has only an account, so the given password fills in.
		Intent result = fetch(login.replace("/GameAccount/api/anonymityLogin.php", "/nopassword"), "pw2");
		assertEquals(0, result.getIntExtra("code", -1));
		assertEquals("acc##pw2", result.getStringExtra("msg"));
	}

	@Test
	public void accountFetchBroadcastsTheServersRefusal() throws Exception {
		Intent result = fetch(login.replace("/GameAccount/api/anonymityLogin.php", "/refused"), "pw1");
		assertEquals(5, result.getIntExtra("code", -1));
		assertEquals("banned", result.getStringExtra("msg"));
	}

	@Test
	public void accountFetchWithNoServerBroadcastsTheNetworkError() throws Exception {
		// With the server gone the request fails, giving code -100000 and a non-empty message.
		server.stop(0);
		Intent result = fetch(login, "pw1");
		assertEquals(-100000, result.getIntExtra("code", 0));
		assertNotEquals("", result.getStringExtra("msg"));
	}
}
