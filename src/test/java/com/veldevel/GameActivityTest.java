/*
 * Robolectric tests that launch the app through AppStart.Host and check GameActivity's statics
 * from outside. The first test checks the order of start requests sent to the notification service
 * as the game is paused, resumed and torn down. The second checks that asset copying is reported
 * as needed until the assets are in Cocos2dxHelper.sResourcePath. The third checks that project
 * strings and SDK wrappers reach their sources, read back in order from JniMgr.calls.
 */
package com.veldevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.game.sdk.jni.JniMgr;

import java.io.File;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Test
	public void startBindsDownloadsAndTellsTheNotificationServiceEachStage() throws Exception {
		AppStart.Host host = AppStart.Host.launch();
		assertNotNull(GameActivity.downloadService);
		host.game.pause();
		host.deliver();
		// The check comes after deliver(), since the service is only read once the host has passed
		// the pause on.
		assertTrue(host.notifications.get().inBackground);
		host.game.resume();
		host.deliver();
		assertFalse(host.notifications.get().inBackground);
		host.game.pause().stop().destroy();
		host.deliver();
		// Traced against the steps, launch gives a start plus a first foreground, the pause gives
		// background, the resume gives foreground, and pause, stop, destroy gives background then
		// destroy, so stop adds no request of its own.
		assertEquals(Arrays.asList(GameActivity.SERVICE_START_FROM_GAME, GameActivity.SERVICE_ACTIVITY_FOREGROUND,
				GameActivity.SERVICE_ACTIVITY_BACKGROUND, GameActivity.SERVICE_ACTIVITY_FOREGROUND,
				GameActivity.SERVICE_ACTIVITY_BACKGROUND, GameActivity.SERVICE_DESTORY_ACTIVITY), host.startTypes);
	}

	@Test
	public void assetsAreNeededUntilCopiedToTheResourcePath() throws Exception {
		AppStart.Host.launch();
		assertTrue(GameActivity.checkNeedCopyAssets());
		// The expected count is the two test assets' lengths added up: 6 characters plus 23
		// characters, 29 bytes in all, as every character is ASCII.
		assertEquals("1.0.0\n".length() + "{\"name\":\"placeholder\"}\n".length(),
				GameActivity.copyAssetsToDir(Cocos2dxHelper.sResourcePath));
		assertTrue(new File(Cocos2dxHelper.sResourcePath, "res/config.json").isFile());
		// The check only turns false once the copied config file exists under the resource path.
		assertFalse(GameActivity.checkNeedCopyAssets());
	}

	@Test
	public void projectStringsAndSdkCallsReachTheirSources() throws Exception {
		AppStart.Host.launch();
		assertEquals("Game", GameActivity.getProjectString(0));
		assertEquals("Copying resources…", GameActivity.getProjectString(1));
		assertEquals("Recovering resources…", GameActivity.getProjectString(2));
		// An index past the known strings gives an empty string, not an error.
		assertEquals("", GameActivity.getProjectString(3));

		// JniMgr.calls is static and launch may already have recorded calls, such as
		// setCurrentActivity, so it is cleared before the calls whose order is checked.
		JniMgr.calls.clear();
		// GameActivity.initSDK reports true although the JniMgr call it makes returns nothing.
		assertTrue(GameActivity.initSDK("link", 1, "app", "key"));
		assertTrue(GameActivity.paySDK(6.0f, 2, "s1", "server", 60, "r1", "role", "ext"));
		assertEquals("", GameActivity.postInfoSDK("r1", "role", 10, 2, "s1", "server"));
		assertEquals("", GameActivity.loginResultSDK());
		GameActivity.logoutSDK();
		assertEquals(1, GameActivity.isInvalidSDK());
		GameActivity.exitSDK();
		assertTrue(GameActivity.isMusicEnabled());
		// Each entry is the JniMgr method name plus Arrays.toString of its arguments, so 6.0f
		// shows as 6.0, and the list proves each wrapper made exactly one call, in order.
		assertEquals(Arrays.asList("initSDK[link, 1, app, key]",
				"pay[6.0, 2, s1, server, 60, r1, role, ext]",
				"postInfoToPf[r1, role, 10, 2, s1, server]", "getLoginReturn[]", "logout[]",
				"isUserInvalid[]", "exitSDK[]", "isMusicEnabled[]"), JniMgr.calls);
	}
}
