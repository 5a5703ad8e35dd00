/*
 * Callback through which a file download reports its progress and can be cancelled.
 */
package com.miratra;

public interface DownloadProgressListener {
	/** Called as bytes arrive; false cancels the download. */
	boolean onProgress(int offset, int total);
}
