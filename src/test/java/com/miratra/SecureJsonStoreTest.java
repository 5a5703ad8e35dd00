/*
 * Checks that the store writes its values encrypted, reads them back in a fresh instance, and
 * forgets them once its file is deleted.
 */
package com.miratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureJsonStoreTest {
	@Test
	public void valuesSurviveAReloadEncryptedAndGoWithTheFile() throws Exception {
		String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/";
		SecureJsonStore store = new SecureJsonStore(dir, "store.json");
		store.put("level", "12");
		// putAndSave writes every value held, so level, which was stored only with put, reaches
		// the disk as well.
		store.putAndSave("offset", "4096");
		assertEquals("12", store.get("level"));

		String onDisk = new String(Files.readAllBytes(new File(dir, "store.json").toPath()), "UTF-8");
		// Neither the key nor its value may appear as plain text in the file.
		assertFalse(onDisk.contains("offset") || onDisk.contains("4096"));
		SecureJsonStore reloaded = new SecureJsonStore(dir, "store.json");
		assertEquals("4096", reloaded.get("offset"));
		assertEquals("12", reloaded.get("level"));
		assertNull(reloaded.get("missing"));

		reloaded.deleteFile();
		// A store opened after the file is deleted starts empty.
		assertNull(new SecureJsonStore(dir, "store.json").get("offset"));
	}
}
