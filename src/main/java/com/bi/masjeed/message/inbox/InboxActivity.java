/*
 * Shows the signed-in user's conversations, one row per other user, from a server fetch and from
 * live message broadcasts. onCreate builds the list, footer and swipe-to-refresh first, because
 * the request callbacks and the receiver write into those views and into lastMessages. A
 * successful fetch replaces the whole list. Each broadcast message updates or adds its
 * conversation and moves it to the top. Tapping a row marks it read and opens the message thread
 * with that user.
 */
package com.bi.masjeed.message.inbox;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.message.broadcastReceiver.MessageBroadcastReceiver;
import com.bi.masjeed.message.detail.MessageListActivity;
import com.bi.masjeed.models.LastMessage;
import com.bi.masjeed.models.Message;
import com.bi.masjeed.models.User;
import com.bi.masjeed.services.MessageService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class InboxActivity extends ActionBarActivity implements AdapterView.OnItemClickListener {

	/**
	 * The adapter is built on this same list object, so it is changed in place and never
	 * reassigned after setupListView.
	 */
	private ArrayList<LastMessage> lastMessages;
	private InboxAdapter listAdapter;
	private ListView listView;
	private View footerView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private View loadingView;
	private View reloadButton;

	private MessageBroadcastReceiver messageBroadcastReceiver;
	private IntentFilter messageBroadcastIntentFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_inbox);

		setupListView();

		// Runs after setupListView because its callbacks use listAdapter, footerView and
		// swipeRefreshLayout.
		requestInbox();

		setupBroadcastReceiver();

	}

	private void setupBroadcastReceiver(){
		messageBroadcastReceiver = new MessageBroadcastReceiver(new MessageBroadcastReceiver.OnReceiveMessage() {
			@Override
			public void onReceiveMessage(Message message) {
				updateMessageListWithMessage(message);
			}
		});

		// The action string must match the one the message broadcasts are sent with, or this
		// receiver gets nothing.
		messageBroadcastIntentFilter = new IntentFilter("messageBundleKey");

		registerReceiver(messageBroadcastReceiver, messageBroadcastIntentFilter);
	}

	@Override
	protected void onDestroy() {
		// Registered in onCreate, so it is unregistered here to pair with it.
		unregisterReceiver(messageBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Finds the conversation whose other party is the message's user, copies the message into it
	 * and moves it to index 0; if none matches, builds a new entry at index 0. For example, [A, B,
	 * C] with a message for B's user becomes [B, A, C]. If several entries match, each gets the
	 * new text but only the last match is moved.
	 */
	private void updateMessageListWithMessage(Message message) {
		LastMessage obsoleteLastMessage = null;
		int obsoleteLastMessagePosition = -1;
		int index = 0;
		for (LastMessage lastMessage : lastMessages) {
			// getUserIdWithContext gives the id of the other party, whichever side sent the stored
			// message.
			if(lastMessage.getUserIdWithContext(this).equals(message.user.idUser) ){
				obsoleteLastMessage = lastMessage;

				lastMessage.text = message.text;
				lastMessage.created = message.created;
				lastMessage.userFrom = message.senderId;
				lastMessage.userTo = message.receiverId;

				obsoleteLastMessagePosition = index;
			}
			index ++;
		}
		if(obsoleteLastMessage == null){
			LastMessage lastMessage = new LastMessage();
			lastMessage.created = message.created;
			lastMessage.text = message.text;
			lastMessage.userFrom = message.senderId;
			lastMessage.userTo = message.receiverId;

			// Only a new entry copies avatar and names; an existing one keeps the ones it had.
			lastMessage.avatar = message.user.avatar;
			lastMessage.username = message.user.userName;
			lastMessage.nickname = message.user.nickName;

			lastMessages.add(0, lastMessage);
		}else{
			LastMessage movedLastMessage = lastMessages.remove(obsoleteLastMessagePosition);
			lastMessages.add(0, movedLastMessage);
		}

		// Without this the list would not redraw after the reorder.
		listAdapter.notifyDataSetChanged();

	}

	private void requestInbox() {
		OnRequestCompleted onRequestCompleted = new OnRequestCompleted() {

			@Override
			public void onRequestSuccess(String response) {
				Type listType = new TypeToken<List<LastMessage>>(){}.getType();
				// The response is parsed as a JSON array of LastMessage.
				ArrayList<LastMessage> newMessageList = new Gson().fromJson(response, listType);

				// Clearing and refilling keeps the same list instance the adapter holds.
				lastMessages.clear();
				lastMessages.addAll(newMessageList);
				listAdapter.notifyDataSetChanged();
				
				// On success the footer is hidden, so a failure's reload button goes away too.
				footerView.setVisibility(View.GONE);
				swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void onRequestFail(VolleyError error) {
				// On failure the footer shows the reload button in place of the loading view.
				swipeRefreshLayout.setRefreshing(false);
				footerView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				reloadButton.setVisibility(View.VISIBLE);
			}

		};

		MessageService.fetchInbox(this, onRequestCompleted);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, such as the home arrow, closes this screen.
		finish();
		return super.onOptionsItemSelected(item);
	}

	private void setupListView() {
		lastMessages = new ArrayList<LastMessage>();

		listView = (ListView) findViewById(R.id.messageListView);
		listView.setOnItemClickListener(this);

		// The footer holds both a loading view and a reload button; only one is shown at a time.
		footerView = getLayoutInflater().inflate(
				R.layout.view_mosque_suggestion_footer, null, false);
		((TextView)footerView.findViewById(R.id.loadingTextView)).setText("Loading inbox messages");
		reloadButton = (Button) footerView.findViewById(R.id.reloadButton);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				reloadButton.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
				// The reload button hides itself and shows loading until the request ends.
				requestInbox();
			}
		});
		loadingView = footerView.findViewById(R.id.loadingView);


		// Added before setAdapter, since older ListView versions accept footers only before an
		// adapter is set.
		listView.addFooterView(footerView);

		listAdapter = new InboxAdapter(this, lastMessages);
		listView.setAdapter(listAdapter);

		setupSwipeRefresh();

	}

	private void setupSwipeRefresh(){
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);

		swipeRefreshLayout.setColorSchemeResources(R.color.timeline_profile_name_color);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestInbox();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// The loading footer row comes after the messages and opens nothing.
		if (position >= lastMessages.size()) {
			return;
		}
		LastMessage lastMessage = lastMessages.get(position);
		lastMessage.updateReadDate(this);

		// The tapped row is set to the default colour at once, matching the read state just
		// stored.
		TextView contentTextView = (TextView)view.findViewById(R.id.contentTextView);
		contentTextView.setTextColor(getResources().getColor(R.color.default_text_color));

		// The User passed on is built from this row's stored fields, with the other party's id.
		launchMessageDetailOfUser(lastMessage.getUserWithContext(this));
	}


	private void launchMessageDetailOfUser(User user) {
		Intent sendMessageDetailIntent = new Intent(this, MessageListActivity.class);
		sendMessageDetailIntent.putExtra("UserBundleKey", user);
		startActivity(sendMessageDetailIntent);
	}

}
