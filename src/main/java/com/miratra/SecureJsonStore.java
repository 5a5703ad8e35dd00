/*
 * Keeps a flat map of string keys and values as a JSON object in memory and mirrors it to one file
 * as text encrypted with CryptoUtil. The constructor loads and decrypts the file, and any failure
 * leaves an empty object. put marks the store dirty, save writes only while it is dirty, and
 * putAndSave does both under one lock.
 */
package com.miratra;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureJsonStore {
	private JSONObject json;
	private String filePath;
	private String fileName;
	/**
	 * Set by put and cleared only after a successful write, so a failed save is tried again on the
	 * next call.
	 */
	private boolean dirty;
	/**
	 * True while nothing has been loaded or put.
	 */
	private boolean fresh;

	public SecureJsonStore(String path, String file) {
		filePath = null;
		fileName = null;
		json = null;
		dirty = false;
		fresh = true;
		filePath = path;
		fileName = file;
		load();
	}
	
	private void load()
	{
		boolean loaded = false;
		// Path and name are joined as plain strings, so filePath needs its trailing separator.
		File store = new File(filePath + fileName);
		if (store.exists()) {
			int filesize = (int) store.length();
			try {
				BufferedReader reader = new BufferedReader(new FileReader(store));
				char[] cc = new char[filesize];
				reader.read(cc);
				reader.close();
				String encryptedData = new String(cc);
				String clearData = CryptoUtil.decrypt(encryptedData,"CHANGEME");
				json = new JSONObject(clearData);
				
				loaded = true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A missing, unreadable or undecryptable file all end here with an empty store.
		if (!loaded) {
			json = new JSONObject();
		}
		else fresh = false;
	}
	
	public String get(String key) {
		synchronized(this) {
			try {
				// A missing key raises JSONException, which turns into a null return.
				return json.getString(key);
			} catch (JSONException e) {
			}
			return null;
		}
	}
	
	public void save() {
		synchronized(this) {
			if (dirty) {
				File store = new File(filePath + fileName);
				try {
                    store.createNewFile();
					BufferedWriter writer = new BufferedWriter(new FileWriter(store));
					// The whole object is rewritten on each save; FileWriter truncates the file
					// before writing.
					String encryptedData = CryptoUtil.encrypt(json.toString(),"CHANGEME");
					char[] cc = new char[encryptedData.length()];
					encryptedData.getChars(0, encryptedData.length(), cc, 0);
					writer.write(cc);
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				} catch (InvalidKeyException e) {
					e.printStackTrace();
					return;
				} catch (InvalidKeySpecException e) {
					e.printStackTrace();
					return;
				} catch (NoSuchPaddingException e) {
					e.printStackTrace();
					return;
				} catch (IllegalBlockSizeException e) {
					e.printStackTrace();
					return;
				} catch (BadPaddingException e) {
					e.printStackTrace();
					return;
				}
				
				dirty = false;
			}
		}
	}
	
	public void put(String key, String val) {
		synchronized(this) {
			try {
				json.put(key, val);
				dirty = true;
				fresh = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void deleteFile() {
		// Removes only the file; the values in memory and the dirty flag stay as they are.
		File store = new File(filePath + fileName);
		if(store.exists())
		{
			store.delete();
		}
	}
	
	public void putAndSave(String key, String val) {
		synchronized(this) {
			// The lock is reentrant, so holding it here makes put and save a single step for other
			// threads.
			put(key, val);
			save();
		}
	}
}
