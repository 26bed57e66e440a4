/*
 * Serializable Gson model of one comment: the author User, the comment text and createdAt as a
 * long, set in the constructor and read only through getters.
 */
package com.lanlano.picstory.module.comment;

import com.google.gson.annotations.SerializedName;
import com.lanlano.picstory.module.user.User;

import java.io.Serializable;

public class Comments implements Serializable{

    /**
     * A fixed serialVersionUID keeps serialized instances readable by other builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -5400083089547137767L;

    @SerializedName("user")
    private User user;

    @SerializedName("comment")
    private String comment;

    @SerializedName("createdAt")
    private long createdAt;

    public Comments(User user, long createdAt, String comment) {
        super();
        this.user = user;
        this.createdAt = createdAt;
        this.comment = comment;
    }

    public User getUser(){
        return user;
    }
    public long getCreatedAt(){
        return createdAt;
    }

    public String getComment(){
        return comment;
    }
}
