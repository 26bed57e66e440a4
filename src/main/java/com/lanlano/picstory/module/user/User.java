/*
 * Models a user profile that Gson fills from the JSON keys given by SerializedName, and that
 * UserProfileData, UsersData, Comment and Likes embed. The nine-argument constructor can set
 * identity, avatar, cover, counts and followID. The contact and personal fields (bbmPIN,
 * mobileNumber, email, gender, birthday, aboutMe) are filled only by deserialization. Setters let
 * callers change the id, nickname and image ids in place, and several getters turn avatarID,
 * oldAvatarID and coverID into image URLs.
 */
package com.lanlano.picstory.module.user;

import com.google.gson.annotations.SerializedName;
import com.lanlano.picstory.common.util.URLConsts;

import java.io.Serializable;

public class User implements Serializable {

    private static final long serialVersionUID = -2289415814230697225L;

    // User attributes
    @SerializedName("id")
    private String id;

    @SerializedName("nickName")
    private String nickName;

    @SerializedName("avatarID")
    private String avatarID;
    
    @SerializedName("oldAvatarID")
    private String oldAvatarID;
    
    @SerializedName("bbmPIN")
    private String bbmPIN;
    
    @SerializedName("mobileNumber")
    private String mobileNumber;
    
    @SerializedName("email")
    private String email;
    
    @SerializedName("gender")
    private String gender;
    
    /**
     * Boxed Long, so a missing birthday stays null instead of becoming 0.
     */
    @SerializedName("birthday")
    private Long birthday;
    
    @SerializedName("aboutMe")
    private String aboutMe;
    
    @SerializedName("coverID")
    private String coverID;

    /**
     * The counts are plain ints and read 0 when the JSON leaves them out.
     */
    @SerializedName("photosCount")
    private int photosCount;

    @SerializedName("followersCount")
    private int followerCount;

    @SerializedName("followingCount")
    private int followingCount;

    @SerializedName("followID")
    private String followID;
    

    public User (String id, 
                 String nickname,
                 String avatarID,
                 String oldAvatarID,
                 String coverID,
                 int photosCount,
                 int followerCount,
                 int followingCount,
                 String followID) {
        this.id = id;
        this.nickName = nickname;
        this.avatarID = avatarID;
        this.oldAvatarID = oldAvatarID;
        this.coverID = coverID;
        this.photosCount = photosCount;
        this.followerCount = followerCount;
        this.followingCount = followingCount;
        this.followID = followID;
    }
    
    /**
     * Leaves every field at its default; UserProfileData uses it for its placeholder users value.
     */
    public User() {
        
    }

    public String getID() {
        return id;
    }
    
    public void setID(String uid) {
        this.id = uid;
    }

    public String getNickName() {
        return nickName;
    }
    
    public String getBBMPIN() {
        return bbmPIN;
    }
    
    public String getMobileNumber() {
        return mobileNumber;
    }
    
    public String getEmail() {
        return email;
    }
    
    public String getGender() {
        return gender;
    }
    
    public Long getBirthday() {
        return birthday;
    }

    public String getAboutMe() {
        return aboutMe;
    }
    
    public String getAvatarID() {
        return avatarID;
    }
    
    public String getOldAvatarID() {
        return oldAvatarID;
    }
    
    public void setCoverID(String coverID) {
        this.coverID = coverID;
    }
    
    public String getCoverID() {
    	return coverID; 
    }
    
    public void setAvatarID(String avatarID) {
        this.avatarID = avatarID;
    }
    
    public void setOldAvatarID(String oldAvatarID) {
        this.oldAvatarID = oldAvatarID;
    }

    public void setNickName(String nickname) {
        this.nickName = nickname;
    }

    public String getThumbNailImageUrl() {
        // Builds the same string as getPhotoImageUrl, a fixed media host followed by avatarID,
        // unlike getAvatarUserThumbnailUrl, which uses the URLConsts thumbnail prefix.
        return "http://media.example/" +avatarID;
    }

    public String getAvatarUserThumbnailUrl() {
        return URLConsts.PHOTO_THUMB_URL + avatarID;
    }

    
    public String getOldAvatarUserThumbnailUrl() {
        // Puts oldAvatarID under an avatar path on the fixed media host; a null oldAvatarID ends
        // the URL with the text null.
        return "http://media.example/avatar/" +oldAvatarID;
    }
    
    public String getPhotoImageUrl() {
        return "http://media.example/" +avatarID;
    }
    
    public String getCoverPageImageUrl() {
        // Joins COVERPAGE_BASE_URL and coverID, so setCoverID changes what this returns.
        return URLConsts.COVERPAGE_BASE_URL + coverID;
    }



    public int getPhotosCount() {
        return photosCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public String getFollowID() {
        return followID;
    }
}
