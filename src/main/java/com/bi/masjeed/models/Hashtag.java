/*
 * Hashtag parsed from JSON, where rating maps to numberOfPost.
 */
package com.bi.masjeed.models;

import com.google.gson.annotations.SerializedName;

public class Hashtag {
	
	public String text;
	
	@SerializedName("id")
	public String idHashtag;
	
	@SerializedName("rating")
	public int numberOfPost;
}
