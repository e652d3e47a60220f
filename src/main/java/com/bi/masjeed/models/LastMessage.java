/*
 * Latest message of one conversation, parsed from the inbox JSON. Its read state is stored in
 * default shared preferences as the created string of the last opened message, keyed by the other
 * party's id.
 */
package com.bi.masjeed.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.annotations.SerializedName;

public class LastMessage {

	private static final String READ_DATE_PREFIX_KEY = "isReadPrefixKey";

	@SerializedName("user_from")
	public String userFrom;
	
	@SerializedName("user_to")
	public String userTo;
	
	public String created;
	public String text;
	
	public String username;
	public String nickname;
	public String avatar;
	
	/**
	 * With no nickname the name is the username up to its first @, so "abc@def" gives "abc"; a
	 * null username with no nickname throws.
	 */
	public String getName(){
		return nickname != null && nickname.length() > 0 ? nickname : username.split("@")[0];
	}
	
	public String getUserIdWithContext(Context context){
		User user = User.getSharedUser(context);
		// Whichever side is the signed-in user, this returns the other one's id.
		return user.idUser.equals(userTo) ? userFrom : userTo; 
	}
	
	public User getUserWithContext(Context context){
		User user = new User();
		user.idUser = getUserIdWithContext(context);
		user.userName = username;
		user.nickName = nickname;
		user.avatar = avatar;
		
		return user;
	}
	
	public boolean isRead(Context context){
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Read means the stored created value equals this message's created; a newer message has a
		// different value, so it shows unread again.
		String createdDate = sharedPref.getString(READ_DATE_PREFIX_KEY+getUserIdWithContext(context), "");
		return createdDate.equals(created);  
	}
	
	public void updateReadDate(Context context){
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();

		// Stores this created value so isRead turns true until a newer message arrives.
		editor.putString(READ_DATE_PREFIX_KEY+getUserIdWithContext(context), created);

		editor.commit();
	}
}
