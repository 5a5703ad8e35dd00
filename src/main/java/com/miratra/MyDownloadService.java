/*
 * Runs two kinds of download. One resumable file download at a time runs on its own thread, with a
 * shared stop flag. Image downloads are queued and land in the cache folder. Both report their
 * outcome to the engine by id from the worker thread, not from the caller.
 */
package com.miratra;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The game's downloads, bound by GameActivity. Its methods are called on the UI thread; the
 * network work runs in the background, and the game hears how it goes by id through the engine.
 */
public class MyDownloadService extends Service {
	/**
	 * Hands clients the service object itself, so their calls are plain method calls within one
	 * process.
	 */
	public class ServiceBinder extends Binder {
		public MyDownloadService getService() {
			return MyDownloadService.this;
		}
	}

	private final IBinder binder = new ServiceBinder();
	/** Images are fetched one after another. */
	private final ExecutorService imageQueue = Executors.newSingleThreadExecutor();
	/**
	 * The current file download. Once its thread has finished, the next start may go ahead.
	 */
	private Thread miniDownload;
	/**
	 * Volatile so that the worker thread sees a stop set from the UI thread.
	 */
	private volatile boolean stopRequested;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Starts the download of url into savePath + filename; false while another one runs. The offset
	 * reached is kept beside the file, and with resume a later start goes on from it.
	 */
	public boolean startDownload(final int id, final String url, final String savePath,
			final String filename, final boolean resume) {
		if (miniDownload != null && miniDownload.isAlive()) {
			return false;
		}
		// Reset before the new thread starts, so a stop meant for an earlier download cannot
		// cancel this one.
		stopRequested = false;
		miniDownload = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = download(id, url, savePath, filename, resume);
				// Reported whether the download worked, failed or was stopped.
				Cocos2dxHelper.nativeMiniDownloadEnd(id, success);
			}
		});
		miniDownload.start();
		return true;
	}

	private boolean download(final int id, String url, String savePath, String filename, boolean resume) {
		String target = savePath + filename;
		// The offset lives in a second store named after the file, such as part.bin.stat beside
		// part.bin.
		SecureJsonStore statfile = new SecureJsonStore(savePath, filename + ".stat");
		String saved = statfile.get("offset");
		int offset = 0;
		// Going on needs all three: a resume request, a stored offset and the partial file. With a
		// stored offset of 65536, the request starts at byte 65536. Otherwise any old file is
		// removed and the download starts at 0.
		if (resume && saved != null && new File(target).exists()) {
			offset = Integer.parseInt(saved);
		} else {
			new File(target).delete();
		}
		HttpDownloader http = new HttpDownloader(url, 8192, 15000);
		// The file is written only if the request itself succeeded.
		boolean success = http.get(offset) && http.downloadToFile(target, offset, statfile,
				new DownloadProgressListener() {
					@Override
					public boolean onProgress(int offset, int total) {
						Cocos2dxHelper.nativeMiniDownloadProgress(id, offset, total);
						// Returning false ends the download at this block and keeps what was
						// written.
						return !stopRequested;
					}
				});
		http.close();
		if (success) {
			// Kept after a failure or stop so that a later resume finds the offset; removed only
			// once the file is whole.
			statfile.deleteFile();
		}
		return success;
	}

	/** The running download stops at its next block and keeps what it has. */
	public void stopDownLoadTask() {
		stopRequested = true;
	}

	/** With cache, the image is kept by its url and served from there next time. */
	public void addImageDownload(final long id, final String url, final boolean cache) {
		// A single worker thread, so images finish in the order they were asked for.
		imageQueue.execute(new Runnable() {
			@Override
			public void run() {
				File dir = new File(getCacheDir(), "images");
				dir.mkdirs();
				// Cached images are named by the url's hash, so the same url finds the same file
				// again. Uncached ones are named by id, such as id_10.
				File image = new File(dir, cache ? "url_" + Integer.toHexString(url.hashCode()) : "id_" + id);
				// An uncached image is always fetched again and replaces any earlier file for that
				// id.
				if (!cache || !image.exists()) {
					// Written under a .part name and renamed only when whole, so the final name
					// never holds a partial image.
					File part = new File(dir, image.getName() + ".part");
					part.delete();
					HttpDownloader http = new HttpDownloader(url, 8192, 15000);
					boolean success = http.get(0) && http.downloadToFile(part.getPath(), 0, null, null);
					http.close();
					if (!success || !part.renameTo(image)) {
						part.delete();
						// An empty path tells the engine the image failed.
						Cocos2dxHelper.nativeImageDownloadEnd(id, "");
						return;
					}
				}
				Cocos2dxHelper.nativeImageDownloadEnd(id, image.getPath());
			}
		});
	}
}
