/*
 * Keeps a list of zip cache entries, each with a URL, folder path, timestamp and expiry, under the
 * data folder's zip/ directory, and saves it as a JSON array in zip/index.txt. getInstance builds
 * the shared object lazily; construction creates the directory, reads the index, drops expired
 * entries and rewrites the file. addZipCache removes expired entries, then evicts the oldest until
 * free space covers the new data, and records the entry; it writes no data itself. getZipCache
 * maps a URL to its folder when a named file in it is non-empty.
 */
package com.lanlano.ad;

import com.lanlano.ad.util.Util;
import com.lanlano.ad.zip.ZipCacheData;

import java.io.File;
import java.util.Vector;

import org.json.JSONArray;

/**
 * CacheManager manages the cache system
 * 
 */
public class CacheManager {
	// Cache path
	private String cachePath = "";
	
	// Zip cache data vector (metadata of zip cache files)
	private Vector<ZipCacheData> mZipCacheData;
	
	// Instance of this class for the singleton design pattern
	private static CacheManager instance=null;

	/**
	 * Default CacheManager constructor
	 */
	public CacheManager() {
		// Initialize cache directory
		initCacheDirectory();
		// Load zip cache data
		loadZipCacheData();
		// Clean expired zip cache files
		cleanExpiredZipCache();
	}	
	
	/**
	 * Singleton design pattern (only one CacheManager at a time)
	 */
	public static CacheManager getInstance() 
	{
	   // Built on the first call; every later call returns that same object.
	   if(instance==null)
	      instance=new CacheManager();
	   return instance;
	}
	
	/**
	 * Initialize cache directory ("zip/" inside the data folder)
	 */
	private void initCacheDirectory() {
		try {
			// cachePath ends with a slash, so later code appends names directly. If getDataFolder
			// throws, cachePath stays empty.
			cachePath = Util.getDataFolder(null)+"zip/";
			new File(cachePath).mkdirs();
		} catch (Exception e) {
			// Nothing to do!
		}
	}
	
	/**
	 * Load zip cache data
	 */
	private void loadZipCacheData() {
		// Initialize zip cache data vector
		mZipCacheData = new Vector<ZipCacheData>();
		
		// A missing or unreadable index or invalid JSON leaves the list empty, while a single bad
		// entry is skipped and the rest are kept.
		try {
			// Load index.txt file from cache folder
			byte[] data = Util.loadFile(cachePath + "index.txt");
			// Create JSONArray from data
			JSONArray jsonList = new JSONArray(new String(data));
			// Parse all cache data items
			for(int i=0; i<jsonList.length(); i++) {
				try {
					ZipCacheData zipCacheData = new ZipCacheData();
					zipCacheData.setJSONObject(jsonList.getJSONObject(i));
					mZipCacheData.addElement(zipCacheData);
				} catch (Exception e) {
					// Nothing to do!
				}
			}
		} catch (Exception e) {
			// Nothing to do!
		}
	}
	
	/**
	 * Save zip cache data
	 */
	private void saveZipCacheData() {
		try {
			// Saving zip cache data to index.txt
			JSONArray jsonList = new JSONArray();
			// Parsing all cache data items
			for(int i=0; i<mZipCacheData.size(); i++) {
				try {
					ZipCacheData zipCacheData = mZipCacheData.elementAt(i);
					jsonList.put(zipCacheData.getJSONObject());
				} catch (Exception e) {
					// Nothing to do!
				}
			}
			// The whole file is rewritten on each save, so an entry whose getJSONObject fails is
			// dropped from disk.
			Util.saveFile(cachePath + "index.txt", jsonList.toString().getBytes());
		} catch (Exception e) {
			// Nothing to do!
		}
	}
	
	/**
	 * Clean expired zip cache
	 */
	private void cleanExpiredZipCache() {
		// Parse all zip cache data
		for(int i=0; i<mZipCacheData.size(); i++) {
			ZipCacheData zipCacheData = mZipCacheData.elementAt(i);
			// Check if element is expired
			if(System.currentTimeMillis()>zipCacheData.getExpiry()) {
				// Delete expired element
				try {
					// Expiry is compared with currentTimeMillis, so it is an absolute time in
					// milliseconds. If deletion throws, the entry stays listed and i is not moved
					// back.
					Util.deleteFileOrDir(zipCacheData.getFilePath());
					// Remove cache data element
					mZipCacheData.removeElement(zipCacheData);
					// Moves back because removeElement shifts later items down; removing slot 2 of
					// 5 puts the old slot 3 into slot 2, which must be checked next.
					i--;
				} catch (Exception e) {
					// Nothing to do!
				}
			}
		}		
		// Saving zip cache data
		saveZipCacheData();
	}
	
	/**
	 * Add new zip cache, clean free space if necessary
	 */
	public void addZipCache(String URL, String filePath, long expiry, byte[] data) {
		// The loop stops when the list is empty, so the new entry is recorded even if free space
		// is still below data.length; data is used here only for its length.
		try {
			// Clean expired zip cache
			cleanExpiredZipCache();
			// Clean unexpired zip cache if not enough space is available for a new insert
			// while the cache list still have items
			while(mZipCacheData.size()>0 && 
					Util.getFreeSpace(cachePath)<data.length) {
				// Remove first element in the vector (First IN, First OUT)
				ZipCacheData zipCacheData = mZipCacheData.firstElement();
				// Delete associated file
				Util.deleteFileOrDir(zipCacheData.getFilePath());
				// Remove from vector
				mZipCacheData.removeElement(zipCacheData);				
				// Saving zip cache data
				saveZipCacheData();
			}
			// Store new zip cache
			filePath = cachePath + filePath;			
			// filePath is relative to the cache folder, so abc becomes the data folder + zip/abc.
			ZipCacheData zipCacheData = new ZipCacheData();
			zipCacheData.setURL(URL);
			zipCacheData.setFilePath(filePath);
			zipCacheData.setTimestamp(System.currentTimeMillis());
			zipCacheData.setExpiry(expiry);
			// Adding a URL that is already listed appends a second entry, but getZipCache stops at
			// the first match, the older one.
			mZipCacheData.addElement(zipCacheData);
			// Saving zip cache data
			saveZipCacheData();
		} catch (Exception e) {
			// Nothing to do!
		}
	}
	
	/**
	 * Get zip cache file path
	 * @param URL
	 * @return file path
	 */
	public String getZipCache(String URL, String fileName) {
		// Returns null when no entry has the URL, or when the first matching entry's fileName is
		// missing or empty, since File.length gives 0 for a missing file.
		String filePath = null;
		// Parse all zip cache data
		for(int i=0; i<mZipCacheData.size(); i++) {
			ZipCacheData zipCacheData = mZipCacheData.elementAt(i);
			// Check if element was found
			if(zipCacheData.getURL().equals(URL)) {
				// Check if file exist
				try {
					if(new File(zipCacheData.getFilePath() + "/" + fileName).length()>0) {
						filePath = zipCacheData.getFilePath();
					}
				} catch (Exception e) {
					// Nothing to do!
				}
				// Exit
				break;
			}
		}		
		return filePath;
	}
}
