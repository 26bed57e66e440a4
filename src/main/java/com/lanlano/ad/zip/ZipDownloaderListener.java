/*
 * Callback that receives a zip download's success flag, its result object and the caller's tag.
 */
package com.lanlano.ad.zip;

public interface ZipDownloaderListener {
	public void onZipDownloaderFinish(boolean aState, Object aResult, Object aTag);
}
