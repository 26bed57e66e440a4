/*
 * Immutable pair of a MediaStore bucket id and display name; the name doubles as toString so an
 * ArrayAdapter can show it directly.
 */
package com.lanlano.picstory.module.gallery;

/**
 * A MediaStore image bucket (folder). The id is null for the "all photos" entry. toString gives
 * the name, which the bucket spinner shows.
 */
public class MediaStoreBucket {

	private final String mBucketId;
	private final String mBucketName;

	public MediaStoreBucket(String id, String name) {
		mBucketId = id;
		mBucketName = name;
	}

	public String getId() {
		return mBucketId;
	}

	public String getName() {
		return mBucketName;
	}

	@Override
	public String toString() {
		return mBucketName;
	}
}
