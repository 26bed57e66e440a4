/*
 * Holds the addresses the app calls or downloads from, as static strings built at class
 * initialization by appending a path to one of two bases: BASE_API_URL for server actions and
 * MEDIA_BASE_URL for media assets. Derived fields capture their base's value once. So if a
 * non-final field such as FRAME_BASE_URL is reassigned later, FRAME_THUMB_URL, which was built
 * from it, does not change. Two entries point outside both bases and are absolute.
 */
package com.lanlano.picstory.common.util;

public class URLConsts {
	// Base
	public static final String BASE_API_URL = "https://www.snapfeed.example/";
	/**
	 * Each asset path below is appended directly, so this must keep its trailing slash: "thumb/"
	 * then gives MEDIA_BASE_URL followed by thumb/.
	 */
	public static final String MEDIA_BASE_URL = "http://media.snapfeed.example/";
	
	public static final String TERMS_AND_CONDITIONS = MEDIA_BASE_URL + "toc.html";
	
	
	//Avatar
	public static String PHOTO_THUMB_URL = MEDIA_BASE_URL + "thumb/";
	public static String OLD_PHOTO_THUMB_URL = MEDIA_BASE_URL + "avatar/";
	
	//CoverPages
	public static String COVERPAGE_BASE_URL = MEDIA_BASE_URL;
	
	//FRAMES
	public static String FRAME_BASE_URL = MEDIA_BASE_URL + "frame/";
	public static String FRAME_CAT_BASE_URL = MEDIA_BASE_URL + "framecat/";
	/**
	 * Ends in "thumb_" with no slash, so a file name appended to it becomes a prefixed name in the
	 * frame folder: "a.png" gives frame/thumb_a.png under the media base.
	 */
	public static String FRAME_THUMB_URL = FRAME_BASE_URL + "thumb_";
	
	//STICKERS
	public static String STICKER_BASE_URL = MEDIA_BASE_URL + "sticker/";
	public static String STICKER_CAT_BASE_URL = MEDIA_BASE_URL + "stickercat/";
	/**
	 * Same prefix pattern as FRAME_THUMB_URL, under sticker/.
	 */
	public static String STICKER_THUMB_URL = STICKER_BASE_URL + "thumb_";
	
	// EMOJI
	public static String EMOJI_URL = MEDIA_BASE_URL + "emoji/";
	
	// SHAPES
	public static String SHAPE_BASE_URL = MEDIA_BASE_URL + "shape/";
	
	//FRAME MASKS
	public static String FRAME_MASK_BASE_URL = MEDIA_BASE_URL + "mask/";
	
	// FILTERS
	public static String FILTER_URL = MEDIA_BASE_URL + "filters/";
	
	// ICON FONTS
	public static final String URL_FONT = MEDIA_BASE_URL + "assets/fonts/";
	
	// ICON PANEL
	public static final String URL_ICON_PANEL = MEDIA_BASE_URL + "assets/drawable/xxhdpi/";
	
	// Auth
	public static final String URL_LOGIN = BASE_API_URL + "user/login";
	public static final String URL_CHECK_SESSION = BASE_API_URL + "user/checkSession";
	public static final String URL_REGISTER = BASE_API_URL + "user/register";
	public static final String URL_SEARCH = BASE_API_URL + "user/search";
	public static final String URL_LOGOUT = BASE_API_URL + "user/logout";
	public static final String URL_FORGOT_PASSWORD = BASE_API_URL + "user/forgotPassword";
	
	// Profile
	public static final String URL_USER_PROFILE = BASE_API_URL + "user/profile";
	public static final String URL_USER_GETFOLLOWING = BASE_API_URL + "user/getFollowing";
	public static final String URL_USER_GETFOLLOWERS = BASE_API_URL + "user/getFollowers";
	public static final String URL_FOLLOW = BASE_API_URL + "user/follow";
	public static final String URL_UPDATE_PROFILE = BASE_API_URL + "user/updateProfile";
	public static final String URL_GETPHOTOS = BASE_API_URL + "user/getPhotos";
	/**
	 * Not final, unlike its neighbours, so any code can repoint it at runtime.
	 */
	public static String URL_UPDATE_PUSH = BASE_API_URL + "user/updatePush";
	
	// STICKER
	public static String URL_STICKER = BASE_API_URL + "sticker/getStickers";
	
	// Home newsfeed
	public static final String URL_GETFOLLOWING = BASE_API_URL + "Feed/getFollowing";
	public static final String URL_GETPOPULAR = BASE_API_URL + "Feed/getPopular";
	public static final String URL_GETPOPULARV2 = BASE_API_URL + "Feed/getPopularV2";
	public static final String URL_GETNEARBY = BASE_API_URL + "Feed/getNearby";
	
	// Others
	public static final String URL_GETIPADDRESS = "http://api.externalip.net/ip";
	/**
	 * A format template rather than a ready address: String.format fills lat then lng as %f, six
	 * decimals by default, so 1.5 becomes 1.500000; the default-locale form of String.format can
	 * write a comma as the decimal mark.
	 */
	public static final String URL_REVERSE_GEOCODE = "https://203.0.113.10:3000/geocoder/getLocation?lat=%f&lng=%f";
	
	// Posting
	public static final String URL_GETFRAMES = BASE_API_URL + "frame/getFrames";
	public static final String URL_POST_PHOTO = BASE_API_URL + "photo/postPhotoV2";
	
	// Photo
	public static final String URL_GETLIKES = BASE_API_URL + "photo/getLikes";
	public static final String URL_GETCOMMENTS = BASE_API_URL + "photo/getComments";
	public static final String URL_POSTLIKE = BASE_API_URL + "photo/like";
	public static final String URL_POSTADDTOPOPULAR = BASE_API_URL + "photo/addToPopular";
	public static final String URL_POSTDELETEFROMPOPULAR = BASE_API_URL + "photo/deleteFromPopular";
	public static final String URL_POSTCOMMENT = BASE_API_URL + "photo/postComment";
	public static final String URL_POSTSPAM = BASE_API_URL + "photo/flag";
	public static final String URL_POSTDELETE = BASE_API_URL + "photo/delete";
	public static final String URL_GET_PHOTO_DETAIL = BASE_API_URL + "photo/getDetails";
	
}
