/*
 * Wraps one HttpClient around a single URL for ranged GET downloads and simple POST exchanges. A
 * call to get or post opens the response stream and records its length in shared fields.
 * downloadToFile or readResponse then drains that stream through the one reusable buffer, and
 * close ends it. The stream and length belong to the last request made, so each read must follow
 * its own request. Both timeouts are set once, in the constructor, on the client that every
 * request shares.
 */
package com.miratra;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

public class HttpDownloader {
	public static String	logTag = "HttpOperate";
	private int				timeout;
	private String			url;
	private HttpClient		client;
	/**
	 * Total byte count the stream should reach; -1 until a request succeeds with an entity, and -1
	 * again after close.
	 */
	private int				contentLength;
	/**
	 * Sized once by the constructor; every read fills at most bufferSize bytes.
	 */
	private byte[]			buffer;
	private BufferedInputStream input;

	public HttpDownloader(String newUrl, int bufferSize, int newTimeout) {
		url = "";
		timeout = 0;
		client = null;
		contentLength = -1;
		buffer = null;
		input = null;

		// The URL is normalized once here; get and post both use this stored result.
		url = UrlUtil.normalize(newUrl);
		timeout = newTimeout;

		buffer = new byte[bufferSize];

		if (client == null)
		    client = new DefaultHttpClient();
        // HttpClient reads both values in milliseconds: the first bounds the connect, the second
        // each wait for incoming data.
        client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
        client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
	}

	public void close() {
		// With -1, the loop condition in downloadToFile is false for any non-negative offset, so
		// no further bytes are written.
		contentLength = -1;
		try {
			if (input != null) input.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(logTag, "httpclose error");
		}
	}

	@SuppressLint("UseValueOf")
	public boolean get(int offset) {
		boolean result = false;

		if (url.length() != 0) {
			Log.d(logTag, "httpget url " + url);
			try {
				HttpGet getcmd = new HttpGet(url);
				// Offset 0 asks for the whole body; any other value requests from that byte to the
				// end.
				if (offset != 0) {
					getcmd.setHeader("Range", "bytes=" + offset + "-");
				}

				HttpResponse res = client.execute(getcmd);
				HttpEntity entity = res.getEntity();
				if (entity != null) {
					// A Range answer gives the length of the rest: the total counts the offset too.
					contentLength = offset + (int) entity.getContentLength();
					input = new BufferedInputStream(entity.getContent());
				}
				// True once execute returns, whatever the status code and even when the response
				// has no entity.
				result = true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.d(logTag, "httpget IllegalStateException");
			}
		}

		return result;
	}

	/**
	 * The offset should be the same one passed to get, so that the file position and the stream's
	 * first byte agree.
	 */
	public boolean downloadToFile(String savePath, int offset, SecureJsonStore statfile, DownloadProgressListener listener) {
		boolean result = false;
		if (input != null) {
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(savePath, "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return result;
			}
			
			try {
				boolean cancelled = false;
				// Example: resuming at offset 1000 with contentLength 5000 and a 1024-byte buffer
				// writes blocks at 1000, 2024, 3048 and 4072 until offset reaches 5000.
				while (offset < contentLength) {
					int nreadBlock = input.read(buffer);
					if (nreadBlock == -1) break;
					
					// Seeking to the absolute offset puts each block at its place in the file, so
					// a resumed download extends the bytes already saved.
					raf.seek(offset);
					raf.write(buffer, 0, nreadBlock);
					offset += nreadBlock;
					// The offset is persisted after every block, so a later run can resume from
					// the last byte written.
					if (statfile != null) statfile.putAndSave("offset", String.valueOf(offset));
					if (listener != null) {
						// A false return from the listener stops the download and marks it
						// cancelled.
						if (!listener.onProgress(offset, contentLength)) {
							cancelled = true;
							Log.d(logTag, "取消Http下载");
							break;
						}
					}
				}
				// Reports the final position once more, whether the loop finished, hit end of
				// stream or was cancelled; the return value is ignored here.
				if (listener != null) listener.onProgress(offset, contentLength);

				raf.close();
				// Success needs every expected byte; a stream that ends early leaves offset short
				// of contentLength and yields false.
				result = (offset == contentLength && !cancelled);
				if (result == false) Log.d(logTag, "下载Http失败");
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
				Log.d(logTag, "下载Http失败");
				try {
					raf.close();
				} catch (IOException ignored) {
				}
			}
		}
		return result;
	}

	/**
	 * Sends data with the given Content-Type and keeps the response stream for readResponse;
	 * unlike get, the length stored is the response's own, with no offset added.
	 */
	boolean post(byte[] data, String contentType) {
		boolean result = false;

		if (url != null && url.length() != 0) {
			Log.d(logTag, "httppost url " + url);
			try {
				HttpPost postcmd = new HttpPost(url);
				ByteArrayEntity entity = new ByteArrayEntity(data);
	            
				postcmd.addHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_KEEP_ALIVE);
	            postcmd.addHeader(HTTP.CONTENT_TYPE, contentType);  
		        postcmd.setEntity(entity);
				HttpResponse res = client.execute(postcmd);
				HttpEntity resEntity = res.getEntity();
				if (resEntity != null) {
					contentLength = (int) resEntity.getContentLength();
					input = new BufferedInputStream(resEntity.getContent());
				}
				result = true;
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public String readResponse() {
		// Stays null when there is no stream or when the first read already hits end of stream.
		String result = null;

		if (input != null) {
			int totallen = 0;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				for (;;) {
					int nlen = input.read(buffer);
					if (nlen == -1) break;
					
					totallen += nlen;
					// Characters may span reads, so the text is decoded from all the bytes so far.
					bytes.write(buffer, 0, nlen);
					result = bytes.toString();
					
					// 当出现\r\n\r\n结束标志就认为已经结束了
					if (nlen >= 4 && buffer[nlen - 1] == '\n' && buffer[nlen - 2] == '\r' && buffer[nlen - 3] == '\n' && buffer[nlen - 4] == '\r') break;
				}
			} catch (IOException e) {
				// A failed read discards any text already gathered.
				result = null;
				e.printStackTrace();
				Log.d(logTag, "returnResponse failed. len=" + totallen);
			}
		}
		return result;
	}
}
