/*
 * Post parsed from JSON and passed as a Parcelable, with its user and mosque nested as
 * Parcelables. rating maps to likeCount and is_liked holds an int flag.
 */
package com.bi.masjeed.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Post implements Parcelable{

	@SerializedName("id")
	public String postID;
	
	public String attachment;
	public String type;
	public String text;
	public String created;
	public User user;
	
	@SerializedName("masjid")
	public Mosque mosque;

	@SerializedName("rating")
	public int likeCount; 
	
	@SerializedName("comment_count")
	public int commentCount;

	@SerializedName("is_liked")
	public int isLiked;
	
	public boolean isDeleted;

	public Post() {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in Post(Parcel).
		dest.writeString(postID);
		dest.writeString(attachment);
		dest.writeString(type);
		dest.writeString(text);
		dest.writeString(created);
		// Nested objects go through their own CREATORs; reading needs their class loaders.
		dest.writeParcelable(user, 0);
		dest.writeParcelable(mosque, 0);
		dest.writeInt(likeCount);
		dest.writeInt(commentCount);
		dest.writeInt(isLiked);
		dest.writeByte((byte) (isDeleted ? 1 : 0));
	}
	
	public Post(Parcel parcel){
		postID = parcel.readString();
		attachment = parcel.readString();
		type = parcel.readString();
		text = parcel.readString();
		created = parcel.readString();
		user = parcel.readParcelable(User.class.getClassLoader());
		mosque = parcel.readParcelable(Mosque.class.getClassLoader());
		likeCount = parcel.readInt();
		commentCount = parcel.readInt();
		isLiked = parcel.readInt();
		isDeleted = parcel.readByte() != 0;
	}

	/**
	 * Required by Parcelable so Android can rebuild a Post from a Parcel.
	 */
	public static Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>(){

		@Override
		public Post createFromParcel(Parcel source) {
			return new Post(source);
		}

		@Override
		public Post[] newArray(int size) {
			return new Post[size];
		}
		
	};
	
}
