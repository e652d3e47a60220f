/*
 * Server reply holding the id of a newly made post.
 */
package com.bi.masjeed.models;

import com.google.gson.annotations.SerializedName;

public class NewPost {

	@SerializedName("id")
	public String postID;

	public NewPost() {
	}

}
