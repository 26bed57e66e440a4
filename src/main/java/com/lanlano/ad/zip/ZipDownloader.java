/*
 * Downloads a zip over the Http helper and unpacks it into a folder. startDownload queues the
 * request, and the helper answers through onHttpFinish. That callback turns the string result back
 * into bytes, extracts them with extractZip and reports to the listener with the caller's tag.
 * mIsDownloading blocks a second start until a result arrives.
 */
package com.lanlano.ad.zip;

import com.lanlano.ad.util.Http;
import com.lanlano.ad.util.HttpListener;
import com.lanlano.ad.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDownloader implements HttpListener {
	
	private String mURL = "";
	private String mPath = "";
	private ZipDownloaderListener mListener = null;
	private Object mTag = null;
	private boolean mIsDownloading = false;
	private Http mHttp = null;
	
	public ZipDownloader(String aURL, String aPath, Object aTag, ZipDownloaderListener aListener) {
		mURL = aURL;
		mPath = aPath;
		mTag = aTag;
		mListener = aListener;
		mIsDownloading = false;
		// Adds a trailing slash so entry names can be appended directly; a null or empty path is
		// left unchanged.
		if (mPath != null && mPath.length() > 0 && mPath.endsWith("/") == false) {
			mPath = mPath +"/";
		}
		mHttp = new Http(mURL, "", this);
	}
	
	/* download file */
	public void startDownload() {
		// Repeat calls are ignored while a request is pending; every onHttpFinish branch clears
		// the flag.
		if (mIsDownloading == false) {
			mIsDownloading = true;
			mHttp.startOnQueue();
		}
	}
	
	/* extract zip file */
	public static void extractZip(String aPath, byte[] aData) throws Exception {
		String path = aPath;
		if (path != null && path.length() > 0 && path.endsWith("/") == false) {
			path = path +"/";
		}
		
		ZipInputStream zipIn = null;
		try {
			zipIn = new ZipInputStream(new ByteArrayInputStream(aData));
			
			ZipEntry zEntry = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Vector filepaths = new Vector();
			do {
				zEntry = zipIn.getNextEntry();
				if (zEntry != null) {
					baos.reset();
					byte[] buf = new byte[10240]; 
					int r; 
					do {
						r = zipIn.read(buf);
						if (r != -1) {
							baos.write(buf, 0, r);
						}
					}
					while (r != -1);
					
					// The folder is created only while no entry has been saved yet.
					if (filepaths.size() == 0) {
						File f = new File(path);
						f.mkdirs();
					}
					// skip entries whose names would resolve outside the target folder
					File target = new File(path + zEntry.getName());
					// Example: with path "/a/out/", entry "../x" resolves to "/a/x", which lacks
					// the "/a/out/" prefix, so it is skipped.
					if (!target.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
						continue;
					}
					// Entry names ending in "/" become folders through saveFile; other entries are
					// written from the buffered bytes, and baos is reset per entry.
					String filepath = Util.saveFile(path + zEntry.getName(), baos.toByteArray());
					filepaths.addElement(filepath);
				}
			}
			while (zEntry != null);
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			try {
				zipIn.close();
			}
			catch (Exception e1) {}
		}
	}
	
	/* Http callback listener */
	@Override
	public void onHttpFinish(boolean aState, Object aResult, Object aTag) {
		if (aState == true) {
			try {
				// ISO-8859-1 maps each char from 0 to 255 back to one byte, so the zip bytes come
				// back when the string was decoded the same way.
				ZipDownloader.extractZip(mPath, ((String) aResult).getBytes("ISO-8859-1"));
				
				mIsDownloading = false;
				if (mListener != null) {
					// On success the listener gets the raw zip bytes; on failure it gets the
					// exception or the Http result.
					mListener.onZipDownloaderFinish(true, ((String) aResult).getBytes("ISO-8859-1"), mTag);
				}
			}
			catch (Exception e) {
				mIsDownloading = false;
				if (mListener != null) {
					mListener.onZipDownloaderFinish(false, e, mTag);
				}
			}
		}
		else {
			mIsDownloading = false;
			if (mListener != null) {
				mListener.onZipDownloaderFinish(false, aResult, mTag);
			}
		}
	}
}
