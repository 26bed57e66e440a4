/*
 * Gson model of a comment list reply: the "count" value and the "comments" array of Comments
 * objects, whose list getComments returns directly.
 */
package com.lanlano.picstory.module.comment;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CommentData {

    @SerializedName("count")
    private int count;

    @SerializedName("comments")
    private List<Comments> comments = new ArrayList<Comments>();

    public CommentData(int count, List<Comments> comments) {
        this.count = count;
        this.comments = comments;
    }

    public List<Comments> getComments(){
        return comments;
    }
}
