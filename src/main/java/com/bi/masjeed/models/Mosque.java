/*
 * Mosque record parsed from JSON and passed between screens as a Parcelable. Most string fields
 * default to empty, and level_0 to level_2 map to country, province and city.
 */
package com.bi.masjeed.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Mosque implements Parcelable {

	/**
	 * isActive and similar fields hold numeric strings, with "1" for true.
	 */
	public static final String BOOLEAN_TRUE_STRING = "1";

	@SerializedName("id")
	public String mosqueID = "";

	public String name = "";

	@SerializedName("lat")
	public String latitude = "";

	@SerializedName("lng")
	public String longitude = "";

	/**
	 * Not written to the Parcel, so distance reads back as zero.
	 */
	public double distance;

	public String image = "";

	@SerializedName("tentang")
	public String about = "";

	public String info = "";
	
	@SerializedName("layanan")
	public String service = "";
	
	public String event = "";

	public String program = "";

	@SerializedName("is_active")
	public String isActive = "0";

	@SerializedName("follower_count")
	public String followerNumber = "0";

	public String created = "";
	public String address;
	
	@SerializedName("level_0")
	public String country;
	@SerializedName("level_1")
	public String province;
	@SerializedName("level_2")
	public String city;
	
	/**
	 * Joins city, province and country, skipping null or empty ones; city "X", no province and
	 * country "Y" give "X, Y".
	 */
	public String getMininumAddress(){
		String address = "";
						
		if(city != null && city.length() > 0){
			address += city;
		}
		
		if(province != null && province.length() > 0){
			if(address.length() > 0){
				address += ", ";
			}
			
			address += province;
		}
		
		if(country != null && country.length() > 0){
			if(address.length() > 0){
				address += ", ";
			}
			
			address += country;
		}
		
		return address;
	}
	
	/**
	 * Set only from JSON; rating, address, imageBitmap and isNotificationOff are not parceled.
	 */
	public String rating;

	@SerializedName("is_following")
	public int isFollowing = 1;

	public boolean isBitmapLoaded;
	public Bitmap imageBitmap;

	@SerializedName("masjid_id")
	public String mosqueIDInPost;
	
	public boolean isNotificationOff;

	public Mosque() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in Mosque(Parcel) exactly, or fields land in
		// the wrong place.
		dest.writeString(mosqueID);
		dest.writeString(name);
		dest.writeString(latitude);
		dest.writeString(longitude);
		dest.writeString(image);
		dest.writeString(about);
		dest.writeString(info);
		dest.writeString(service);
		dest.writeString(event);
		dest.writeString(program);
		dest.writeString(isActive);
		dest.writeString(followerNumber);
		dest.writeString(created);
		dest.writeInt(isFollowing);
		dest.writeByte((byte) (isBitmapLoaded ? 1 : 0));
		dest.writeString(mosqueIDInPost);
		dest.writeString(country);
		dest.writeString(province);
		dest.writeString(city);
	}

	public Mosque(Parcel parcel) {
		mosqueID = parcel.readString();
		name = parcel.readString();
		latitude = parcel.readString();
		longitude = parcel.readString();
		image = parcel.readString();
		about = parcel.readString();
		info = parcel.readString();
		service = parcel.readString();
		event = parcel.readString();
		program = parcel.readString();
		isActive = parcel.readString();
		followerNumber = parcel.readString();
		created = parcel.readString();
		isFollowing = parcel.readInt();
		isBitmapLoaded = parcel.readByte() != 0;
		mosqueIDInPost = parcel.readString();
		country = parcel.readString();
		province = parcel.readString();
		city = parcel.readString();
	}

	/**
	 * Required by Parcelable so Android can rebuild a Mosque from a Parcel.
	 */
	public static Parcelable.Creator<Mosque> CREATOR = new Parcelable.Creator<Mosque>() {

		@Override
		public Mosque createFromParcel(Parcel source) {
			return new Mosque(source);
		}

		@Override
		public Mosque[] newArray(int size) {
			return new Mosque[size];
		}

	};

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Null or empty gives false; "1" gives true and "0" false; a value that is not a number throws
	 * NumberFormatException.
	 */
	public boolean getIsActive(){
		boolean result = false;
		
		if(isActive != null && isActive.length() > 0){
			int isActiveFlag = Integer.parseInt(isActive);
			if(isActiveFlag > 0){
				result = true;
			}else{
				result = false;
			}
		}
		
		return result;
	}
	
}
