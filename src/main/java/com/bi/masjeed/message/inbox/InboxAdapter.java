/*
 * Binds each conversation entry to an inbox row view, showing name, message text without HTML,
 * formatted date and avatar. Rows whose latest message has not been opened are drawn with black
 * text. Tapping the name or the avatar opens the profile of the other party. The list comes from
 * InboxActivity and is the same object it changes, so getCount follows its edits.
 */
package com.bi.masjeed.message.inbox;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bi.masjeed.R;
import com.bi.masjeed.message.detail.MessageListAdapter;
import com.bi.masjeed.models.LastMessage;
import com.bi.masjeed.models.User;
import com.bi.masjeed.mosqueTimeLine.TimeLineAdapter;
import com.bi.masjeed.services.VolleyImageManager;
import com.bi.masjeed.userProfile.UserProfileActivity;
import com.bi.masjeed.view.VolleyImageView;

import java.util.ArrayList;

public class InboxAdapter extends BaseAdapter {

	private ArrayList<LastMessage> lastMessages;
	private Context context;

	public InboxAdapter(Context context, ArrayList<LastMessage> lastMessages) {
		super();
		this.context = context;
		this.lastMessages = lastMessages;
	}

	@Override
	public int getCount() {
		return lastMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return lastMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across reorders.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		// A fresh row is inflated on each call, so no row keeps an earlier message's unread
		// colour.
		View view = LayoutInflater.from(context).inflate(R.layout.view_inbox_item, null);

		setContentWithLastMessage(lastMessages.get(position), view);

		return view;
	}

	private void setContentWithLastMessage(final LastMessage lastMessage, View rootview) {
		TextView nameTextView = (TextView) rootview
				.findViewById(R.id.profileNameTextView);

		nameTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				launchUserProfileOfLastMessage(lastMessage);
			}
		});

		TextView dateTextView = (TextView) rootview
				.findViewById(R.id.dateTextView);

		TextView contentTextView = (TextView) rootview
				.findViewById(R.id.contentTextView);
		// Only unread rows are recoloured; read rows keep the layout's text colour.
		if(!lastMessage.isRead(context)){
			contentTextView.setTextColor(context.getResources().getColor(
				R.color.black));			
		}

		nameTextView.setText(lastMessage.getName());
		// The message text may hold HTML, which is stripped for the one-line preview.
		contentTextView.setText(MessageListAdapter.stripHtml(lastMessage.text));
		dateTextView.setText(TimeLineAdapter.getFormatedDateFromDateString(lastMessage.created));

		setProfileImage(lastMessage, rootview);
	}

	private void setProfileImage(final LastMessage lastMessage, View rootView) {
		VolleyImageView profileImage = (VolleyImageView) rootView
				.findViewById(R.id.profileImage);

		profileImage.setDefaultImageResId(R.drawable.deafult_foto_profile_user);

		profileImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				launchUserProfileOfLastMessage(lastMessage);
			}
		});

		// Without an avatar the default image set above stays.
		if (lastMessage.avatar != null && lastMessage.avatar.length() > 0) {
			profileImage.setImageUrl(VolleyImageManager.getProfileImageUrl(lastMessage.avatar),
					VolleyImageManager.getImageLoaderWithContext(context));
		}
	}

	/**
	 * Built from the row's fields, so the User carries the other party's id but no email or token.
	 */
	private void launchUserProfileOfLastMessage(LastMessage lastMessage) {
		User user = lastMessage.getUserWithContext(context);
		Intent userProfileIntent = new Intent(context, UserProfileActivity.class);
		userProfileIntent.putExtra("UserBundleKey", user);
		context.startActivity(userProfileIntent);

	}

}
