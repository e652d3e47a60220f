/*
 * Push notification payload; type selects which of post or message is used.
 */
package com.bi.masjeed.models;

public class NotificationItem {

	/**
	 * Values of type, one per notification kind.
	 */
	public static final int NOTIFICATION_TYPE_LIKE = 1;
	public static final int NOTIFICATION_TYPE_COMMENT = 2;
	public static final int NOTIFICATION_TYPE_NEW_POST = 3;
	public static final int NOTIFICATION_TYPE_MESSAGE = 4;

	public int type;
	public Post post;
	public User receiver;
	public String serverMessage;

	public Message message;
}
