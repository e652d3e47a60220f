/*
 * A chat message that Gson fills from the server's JSON and that can travel between screens in a
 * Parcel. writeToParcel and the Parcel constructor must handle the fields in the same order,
 * because a Parcel holds no field names. Android rebuilds a message through CREATOR.
 */
package com.bi.masjeed.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Message implements Parcelable {

	/**
	 * Gson maps the JSON key user_from to this field and user_to to receiverId.
	 */
	@SerializedName("user_from")
	public String senderId;

	@SerializedName("user_to")
	public String receiverId;

	public String text;
	public String created;
	public User user;
	public boolean isCurentUserMessage;

	public Message() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(senderId);
		dest.writeString(receiverId);
		dest.writeString(text);
		dest.writeString(created);
		dest.writeParcelable(user, 0);
		// The flag goes in as 1 or 0, and any other int reads back as false.
		dest.writeInt(isCurentUserMessage ? 1 : 0);
	}

	public Message(Parcel parcel) {
		senderId = parcel.readString();
		receiverId = parcel.readString();
		text = parcel.readString();
		created = parcel.readString();
		// User's class loader lets the nested Parcelable be found, and a null user comes back as
		// null.
		user = parcel.readParcelable(User.class.getClassLoader());
		isCurentUserMessage = parcel.readInt() == 1;
	}

	/**
	 * Android looks this field up by the name CREATOR, so it must stay public and static.
	 */
	public static Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {

		@Override
		public Message createFromParcel(Parcel source) {
			return new Message(source);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}

	};
}
