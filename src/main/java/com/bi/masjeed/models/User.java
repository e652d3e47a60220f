/*
 * Signed-in user's profile and token, kept in default shared preferences and also used as a plain
 * user record parsed from JSON or passed in a Parcel. getSharedUser returns one static instance
 * refreshed from preferences on each call; saveUserInformationWithContext writes one back and
 * deleteUser removes the keys. Followed mosques are held as a JSON string and parsed on demand.
 */
package com.bi.masjeed.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class User implements Parcelable {

	/**
	 * Cached signed-in user, shared by every getSharedUser caller.
	 */
	private static User user;

	@SerializedName("id")
	public String idUser;
	@SerializedName("username")
	public String userName;
	@SerializedName("nickname")
	public String nickName;
	public String email;
	public String created;
	public String avatar;
	public String token;
	public Bitmap avatarBitmap;
	public String followedMosqueString;
	private static final String ID_USER_KEY = "idUserKey";
	private static final String USER_NAME_KEY = "userNameKey";
	private static final String NICK_NAME_KEY = "nickNameKey";
	private static final String EMAIL_KEY = "emailKey";
	private static final String CREATED_KEY = "createdKey";
	private static final String AVATAR_KEY = "avatarKey";
	private static final String TOKEN_KEY = "tokenKey";
	private static final String FOLLOWED_MOSQUE_KEY = "followedMosqueKey";

	@SerializedName("user_id")
	public String idUserInPost;

	/**
	 * Reloads from preferences on every call, so callers see the latest saved values but all share
	 * one object.
	 */
	public static User getSharedUser(Context context) {

		if (user == null) {
			user = new User();
		}

		user.loadUserDataWithContext(context);

		return user;
	}

	public void deleteUser(Context context) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();

		// Putting null removes the key, so the next load gets the defaults.
		editor.putString(USER_NAME_KEY, null);
		editor.putString(ID_USER_KEY, null);
		editor.putString(NICK_NAME_KEY, null);
		editor.putString(EMAIL_KEY, null);
		editor.putString(CREATED_KEY, null);
		editor.putString(AVATAR_KEY, null);
		editor.putString(TOKEN_KEY, null);
		editor.putString(FOLLOWED_MOSQUE_KEY, null);

		editor.commit();

	}

	/**
	 * Missing keys give empty strings, and "[]" for followed mosques so getFollowedMosque yields
	 * an empty list.
	 */
	private void loadUserDataWithContext(Context context) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);

		userName = sharedPref.getString(USER_NAME_KEY, "");
		idUser = sharedPref.getString(ID_USER_KEY, "");
		nickName = sharedPref.getString(NICK_NAME_KEY, "");
		email = sharedPref.getString(EMAIL_KEY, "");
		created = sharedPref.getString(CREATED_KEY, "");
		avatar = sharedPref.getString(AVATAR_KEY, "");
		token = sharedPref.getString(TOKEN_KEY, "");
		followedMosqueString = sharedPref.getString(FOLLOWED_MOSQUE_KEY, "[]");
	}

	public Bitmap getAvatarBitmap(Context context) {
		return null;
	}

	/**
	 * Null fields are skipped, so their stored values are kept rather than cleared.
	 */
	public void saveUserInformationWithContext(Context context) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();

		if (userName != null) {
			editor.putString(USER_NAME_KEY, userName);
		}
		if (idUser != null) {
			editor.putString(ID_USER_KEY, idUser);
		}
		if (nickName != null) {
			editor.putString(NICK_NAME_KEY, nickName);
		}
		if (email != null) {
			editor.putString(EMAIL_KEY, email);
		}
		if (created != null) {
			editor.putString(CREATED_KEY, created);
		}
		if (avatar != null) {
			editor.putString(AVATAR_KEY, avatar);
		}
		if (token != null) {
			editor.putString(TOKEN_KEY, token);
		}

		editor.commit();

		if (avatarBitmap != null) {
		}

		// Followed mosques are written in a second commit after the other fields.
		if (followedMosqueString != null) {
			editor.putString(FOLLOWED_MOSQUE_KEY, followedMosqueString);
		}

		editor.commit();
	}

	/**
	 * Reads the static cached user, not this object, so getSharedUser must have run first.
	 */
	public boolean isLoggedIn() {
		return user.token != null && user.token.length() > 0;
	}

	public User() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match User(Parcel); the token travels in the Parcel too.
		dest.writeString(userName);
		dest.writeString(idUser);
		dest.writeString(nickName);
		dest.writeString(email);
		dest.writeString(created);
		dest.writeString(avatar);
		dest.writeString(token);
		dest.writeString(idUserInPost);
	}

	public User(Parcel parcel) {
		userName = parcel.readString();
		idUser = parcel.readString();
		nickName = parcel.readString();
		email = parcel.readString();
		created = parcel.readString();
		avatar = parcel.readString();
		token = parcel.readString();
		idUserInPost = parcel.readString();
	}

	public static Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}

	};

	/**
	 * Parses followedMosqueString as a JSON array of Mosque.
	 */
	public ArrayList<Mosque> getFollowedMosque() {
		Type listType = new TypeToken<List<Mosque>>() {
		}.getType();
		return new Gson().fromJson(
				followedMosqueString, listType);
	}
	
	/**
	 * With no nickname the name is the username up to its first @.
	 */
	public String getName(){
		return nickName != null && nickName.length() > 0 ? nickName : userName.split("@")[0];
	}
}
