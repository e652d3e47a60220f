package com.bi.masjeed.models;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Comment {

	public String text;
	public String created;
	public User user;

	public Comment() {
	}

	/**
	 * A comment the signed-in user writes now. Its user is a copy, so the adapter can change it
	 * without touching the shared user.
	 */
	public Comment(String text, Context context) {
		this.text = text;
		this.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

		User sharedUser = User.getSharedUser(context);
		user = new User();
		user.idUser = sharedUser.idUser;
		user.userName = sharedUser.userName;
		user.nickName = sharedUser.nickName;
		user.avatar = sharedUser.avatar;
		user.idUserInPost = sharedUser.idUser;
	}
}
