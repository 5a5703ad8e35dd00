/*
 * Keeps values in the system settings table under MD5-hashed names, with values DES-encrypted and
 * hex-encoded, and fetches a game account over HTTP using the device MAC. putSetting and
 * readSetting both depend on the static DES key and IV, so setDesCredentials must be called before
 * any save or read. Without an IV, ECB mode is used. The device-info key is written only through
 * saveSetting, and trySaveSetting refuses it. Login flows from startAccountFetch to
 * AccountFetchThread, then buildLoginUrl, fetchWithRetry, fetchResult and ApiResult, with
 * serverUrl and password as shared static state.
 */
package com.veldevel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.Key;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class AccountHelper {
	/**
	 * DESKeySpec reads the first 8 UTF-8 bytes of this text and throws if there are fewer.
	 * createDesKey then returns null and every encrypt or decrypt returns null.
	 */
	private static String desKey = null;
	/**
	 * When null, desCrypt uses ECB. Otherwise its UTF-8 bytes form the CBC IV, which DES requires
	 * to be 8 bytes.
	 */
	private static String desIv = null;
	private static String defaultSecret = "YOUR_KEY";
	/**
	 * Read by buildLoginUrl and cleared by AccountFetchThread after a successful login, together
	 * with password.
	 */
	static String serverUrl = null;
	static String password = null;

	public static String getDeviceInfo(Context context) {
		return readSetting(context, "com.zhongw.qingliu.groupAKDeviceInfo");
	}

	/**
	 * Returns null for a null or empty key. Otherwise it returns the decrypted value, which is
	 * null when the setting is absent or cannot be decrypted.
	 */
	public static String getSettingOrNull(Context context, String key) {
		return isEmpty(key) ? null : readSetting(context, key);
	}

	/**
	 * Returns null for null input or any failure. For example, cipher bytes {0x0A, 0xFF} give
	 * "0AFF".
	 */
	private static String encryptString(String resource, String secKey,
			String secIv) {
		String encryptValue = null;
		if (resource != null) {
			try {
				encryptValue = bytesToHex(desEncrypt(getUtf8Bytes(resource),
						secKey, secIv));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return encryptValue;
	}

	private static String bytesToHex(byte[] src) {
		String ret = "";
		int length = src.length;
		for (int i = 0; i < length; i++) {
			// Masking with 0xff maps negative bytes to 0-255. Zero-padding keeps every byte at two
			// characters so hexToBytes can split the text into pairs.
			String tmp = Integer.toHexString(src[i] & 0xff);
			if (tmp.length() == 1) {
				ret += "0" + tmp;
			} else {
				ret += tmp;
			}
		}
		return ret.toUpperCase(Locale.US);
	}

	private static String decodeUtf8Range(byte[] source, int start, int length) {
		String headString;
		try {
			headString = new String(source, start, length, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			headString = null;
		}
		return headString;
	}

	/**
	 * The receiver permission limits delivery to apps that hold it. The package name lets a
	 * receiver tell which app asked.
	 */
	static void sendResultBroadcast(Context context, int errCode, String errMsg) {
		Intent intent = new Intent(
				"com.game.mydeviceinfo.ACTION_DEVICEINFO_GET");
		intent.putExtra("apppackage", context.getPackageName());
		intent.putExtra("code", errCode);
		intent.putExtra("msg", errMsg);
		context.sendBroadcast(intent,
				"com.game.mydeviceinfo.permission.DEVICEINFO_GET");
	}

	/**
	 * A null encryption result, from a missing key or a null value, is stored as a null setting.
	 */
	private static void putSetting(Context context, String key, String value) {
		String wrappedKey = AccountHelper.md5Hex(key);
		String wrappedValue = encryptString(value, desKey, desIv);
		Settings.System.putString(context.getContentResolver(), wrappedKey,
				wrappedValue);
	}

	/**
	 * Returns whether it wrote. Without overwrite, it writes only when the current value reads
	 * back null or empty, which also covers a value that no longer decrypts.
	 */
	public static boolean trySaveSetting(Context context, String key,
			String value, boolean overwrite) {
		if (isEmpty(key) || key.equals("com.zhongw.qingliu.groupAKDeviceInfo"))
			return false;

		if (overwrite) {
			putSetting(context, key, value);
			return true;
		}
		String currentVal = readSetting(context, key);
		if (isEmpty(currentVal)) {
			putSetting(context, key, value);
			return true;
		}

		return false;
	}

	/**
	 * With force the device info is always written. Otherwise it is written only when no readable
	 * device info exists.
	 */
	public static void saveSetting(Context context, String value,
			boolean force) {
		if (force)
			storeDeviceInfo(context, value);
		else {
			if (isEmpty(getDeviceInfo(context)))
				storeDeviceInfo(context, value);
		}
	}

	private static void storeDeviceInfo(Context context, String value) {
		putSetting(context, "com.zhongw.qingliu.groupAKDeviceInfo", value);
	}

	public static void setDesCredentials(String key, String iv) {
		AccountHelper.desKey = key;
		AccountHelper.desIv = iv;
	}

	/**
	 * A null ivSeed selects ECB with no IV, and anything else selects CBC. Any failure, including
	 * a null key, yields null rather than an exception.
	 */
	private static byte[] desCrypt(byte[] payload, int mode, String secret,
			String ivSeed) {
		byte[] processed;
		try {
			Cipher cipher;
			if (ivSeed == null) {
				cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
				cipher.init(mode, createDesKey(secret));
			} else {
				cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				cipher.init(mode, createDesKey(secret),
						createIvSpec(ivSeed));
			}
			processed = cipher.doFinal(payload);
		} catch (Exception e) {
			e.printStackTrace();
			processed = null;
		}
		return processed;
	}

	private static byte[] desEncrypt(byte[] payload, String key, String ivSeed) {
		return desCrypt(payload, Cipher.ENCRYPT_MODE, key, ivSeed);
	}

	/**
	 * Reverses encryptString: hex text to bytes, decrypt, then UTF-8. If decryption returns null,
	 * utf8ToString throws NullPointerException, which is caught here, so the result is null.
	 */
	private static String decryptString(String enc, String keyStr, String ivSeed) {
		String decrypted = null;
		if (enc != null) {
			try {
				decrypted = utf8ToString(desDecrypt(
						hexToBytes(getUtf8Bytes(enc)), keyStr, ivSeed));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return decrypted;
	}

	/**
	 * Sets 13-second connect and read timeouts. If building the configured client throws, a
	 * default client without them is returned.
	 */
	private static HttpClient createHttpClient() {
		HttpClient client;
		try {
			SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
			sslFactory
					.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
			HttpConnectionParams.setConnectionTimeout(httpParams, 13000);
			HttpConnectionParams.setSoTimeout(httpParams, 13000);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sslFactory, 443));
			client = new DefaultHttpClient(new ThreadSafeClientConnManager(
					httpParams, registry), httpParams);
		} catch (Exception e) {
			client = new DefaultHttpClient();
		}
		return client;
	}

	/**
	 * Returns at once, and the outcome arrives later as the result broadcast.
	 */
	public static void startAccountFetch(Context context) {
		AccountFetchThread fetchThread = new AccountFetchThread(context);
		fetchThread.start();
	}

	/**
	 * The base URL is used as given and the parameters are appended with "&". With MAC
	 * "AABBCCDDEEFF" and a null password, the URL ends "&mac=AABBCCDDEEFF&password=null", because
	 * String.valueOf(null) is "null". A null MAC likewise gives "mac=null".
	 */
	static String buildLoginUrl(Context context) {
		String base = serverUrl != null ? serverUrl
				: "http://192.168.1.115/GameAccount/api/anonymityLogin.php?";
		String mac = getMacAddress(context);
		base = base + "&mac=" + mac;
		base += "&password=" + Uri.encode(String.valueOf(password));
		return base;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.equals("");
	}

	/**
	 * Tries Wi-Fi info first and then the ARP table, and strips colons and dashes, so
	 * "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". Returns null if both lookups fail or throw.
	 */
	private static String getMacAddress(Context context) {

		String address = null;

		try {
			address = AccountHelper.getWifiMacAddress(context);

			if (address == null) {
				address = AccountHelper.getMacFromArp(context);
			}
			if (address != null) {
				address = address.replaceAll("[:-]", "");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return address;

	}

	/**
	 * A non-200 status and any exception both map to code -100000, so fetchWithRetry can tell a
	 * transport failure from a server reply. The connection manager is shut down after each call.
	 */
	private static ApiResult fetchResult(String url) {
		ApiResult result;
		HttpClient client = null;
		try {
			client = createHttpClient();
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				Log.d("Response", "code=" + statusCode);
				result = errorResult("网络不正常");
				return result;
			}
			String body = EntityUtils.toString(response.getEntity(), "utf-8");
			result = new ApiResult(body);
		} catch (Exception e) {
			e.printStackTrace();
			result = errorResult("获取数据失败");
		} finally {
			client.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Makes at most two attempts and retries only on -100000. A server error code is returned
	 * immediately, and if both attempts fail the second failure is returned.
	 */
	static ApiResult fetchWithRetry(String url) {
		int attempts = 2;
		ApiResult last = null;
		for (int i = 0; i < attempts; i++) {
			last = fetchResult(url);
			if (last.code != -100000)
				return last;

		}
		return last;
	}

	private static ApiResult errorResult(String message) {
		return new ApiResult(-100000, message);
	}

	/**
	 * Each char is cast to a byte, keeping only its low 8 bits, so the hash matches UTF-8 input
	 * only for ASCII keys. Returns 32 lowercase hex characters, or "" if MD5 is unavailable.
	 */
	private static String md5Hex(String str) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		char[] chars = str.toCharArray();
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			bytes[i] = (byte) chars[i];
		}
		byte[] result = digest.digest(bytes);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < result.length; i++) {
			int val = result[i] & 255;
			if (val < 16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(val));
		}
		return sb.toString();
	}

	/**
	 * Reads ASCII hex bytes in pairs, so "0AFF" becomes {0x0A, (byte) 0xFF}. Odd length throws
	 * here, and a non-hex pair throws NumberFormatException from parseInt.
	 */
	private static byte[] hexToBytes(byte[] source) {
		if (source.length % 2 != 0) {
			throw new IllegalArgumentException("长度非偶数");
		} else {
			int len = source.length / 2;
			byte[] dest = new byte[len];
			for (int i = 0; i < source.length; i += 2) {
				String tmp = decodeUtf8Range(source, i, 2);
				int b = 255 & Integer.parseInt(tmp, 16);
				dest[i / 2] = (byte) (b);
			}
			return dest;
		}
	}

	// DES解密
	private static byte[] desDecrypt(byte[] payload, String secret, String ivSeed) {
		return desCrypt(payload, Cipher.DECRYPT_MODE, secret, ivSeed);
	}

	/**
	 * Returns the first non-loopback IPv4 address across all interfaces, or null if there is none
	 * or the enumeration fails.
	 */
	private static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {
			System.out.println("Wifi Preference MAC" + ex.toString());
		}
		return null;
	}

	/**
	 * Never returns null. A read failure yields whatever lines were read so far, possibly none.
	 */
	private static List<String> readLines(String path) {
		File file = new File(path);
		List<String> list = new ArrayList<String>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String temp;
			while ((temp = reader.readLine()) != null) {
				list.add(temp);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
		return list;
	}

	private static String getWifiMacAddress(Context context) {
		WifiManager wifiMan = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}

	private static Key createDesKey(String secret) {
		Key key;
		try {
			DESKeySpec keySpec = new DESKeySpec(getUtf8Bytes(secret));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			key = keyFactory.generateSecret(keySpec);
		} catch (Exception e) {
			e.printStackTrace();
			key = null;
		}
		return key;
	}

	private static String getMacFromArp(Context context) {
		String result = null;
		String localIp = getLocalIpAddress();

		if (localIp != null && localIp.length() > 0) {
			List<String> lines = readLines("/proc/net/arp");
			if (lines != null && lines.size() > 1) {
				String line;
				for (int i = 1; i < lines.size(); i++) {
					line = lines.get(i);
					String[] sp = line.split(" ");
					List<String> list = new ArrayList<String>();
					for (int j = 0; j < sp.length; j++) {
						if (sp[j] != null && sp[j].length() > 0) {
							list.add(sp[j]);
						}
					}
					if (list != null && list.size() > 4) {
						if (list.get(0).equalsIgnoreCase(localIp)) {
							result = list.get(3);
							break;
						}
					}
				}
			}
		}
		return result;
	}

	private static AlgorithmParameterSpec createIvSpec(String token) {
		IvParameterSpec ivSpec;
		try {
			ivSpec = new IvParameterSpec(getUtf8Bytes(token));
		} catch (Exception e) {
			e.printStackTrace();
			ivSpec = null;
		}
		return ivSpec;
	}

	private static byte[] getUtf8Bytes(String raw) {
		byte[] bytes;
		try {
			bytes = raw.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bytes = null;
		}
		return bytes;
	}

	/**
	 * A missing setting reaches decryptString as null and comes back null.
	 */
	private static String readSetting(Context context, String key) {
		String wrappedKey = md5Hex(key);
		String setting = Settings.System.getString(context.getContentResolver(),
				wrappedKey);
		return decryptString(setting, desKey, desIv);
	}

	private static String utf8ToString(byte[] decrypted) {
		String result;
		try {
			result = new String(decrypted, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Must be called before startAccountFetch to affect that fetch.
	 */
	public static void setServerUrlAndPassword(String _url, String _password) {
		serverUrl = _url;
		password = _password;
	}

}
