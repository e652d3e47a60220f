/*
 * Shows the conversation between the signed-in user and one other user, whose User comes from the
 * launching intent. The first page of six replaces the list on start and on swipe-refresh. Older
 * pages are appended when the list is scrolled to its footer, and sent or broadcast messages are
 * inserted at index 0. The footer is also the paging marker: it stays visible while more pages may
 * exist or after a failure, when it offers a reload button. isLoading is set by each fetch and
 * cleared by its callback, and it stops scrolling from starting a second page request.
 */
package com.bi.masjeed.message.detail;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.message.broadcastReceiver.MessageBroadcastReceiver;
import com.bi.masjeed.models.Message;
import com.bi.masjeed.models.User;
import com.bi.masjeed.services.MessageService;
import com.bi.masjeed.services.OnRequestCompleted;
import com.bi.masjeed.view.RequestProgressDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MessageListActivity extends ActionBarActivity implements AbsListView.OnScrollListener{

    /**
     * The other participant, not the signed-in user. It supplies the title and the id for fetching
     * and sending, and it becomes the user of every message not sent by the signed-in user.
     */
    private User user;
    private EditText messageEditText;
    private ListView listView;
    private ImageButton submitButton;
    private MessageListAdapter listAdapter;
    /**
     * The adapter holds this same list, so any change here appears after notifyDataSetChanged. New
     * messages go in at index 0 and fetched pages are appended at the end.
     */
    private ArrayList<Message> messageList;
    private RequestProgressDialog requestProgressDialog;
    /**
     * Page size. A page shorter than this is taken as the last one and hides the footer.
     */
    private final int NUMBER_OF_MESSAGE_PER_PAGE = 6;
    private View reloadButton;
    private View footerView;
    private View loadingView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private IntentFilter messageBroadcastIntentFilter;
    private MessageBroadcastReceiver messageBroadcastReceiver;
    /*
    * scroll related variable
    * */
    private int currentFirstVisibleItem;
    /**
     * Set by onScroll and read by isNeedToLoadMore once scrolling stops.
     */
    private int currentVisibleItemCount;
    private int currentScrollState;
    private int totalItemCount;
    /**
     * True while a refresh or a page request is in flight. isScrollCompleted starts no new page
     * request until it clears.
     */
    private boolean isLoading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        // This must run before setupData, because refreshMessage's callbacks use the adapter,
        // footer and swipe layout created here.
        setupListOutlets();
        setupData();
        setupBroadcastReceiver();

    }

    private void setupBroadcastReceiver(){
        messageBroadcastReceiver = new MessageBroadcastReceiver(new MessageBroadcastReceiver.OnReceiveMessage() {
            @Override
            public void onReceiveMessage(Message message) {
                // Only messages whose user id matches this conversation's partner are shown. The
                // sender is then reassigned from senderId, so a message from the signed-in user is
                // flagged as theirs.
                if (message.user.idUser.equals(user.idUser)) {
                    setUserInMessage(message, User.getSharedUser(MessageListActivity.this));
                    messageList.add(0, message);
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
        // Listens for the action "messageBundleKey", the same string the receiver uses as its
        // extra key.
        messageBroadcastIntentFilter = new IntentFilter("messageBundleKey");
        registerReceiver(messageBroadcastReceiver, messageBroadcastIntentFilter);
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registration in onCreate; without it the receiver stays registered
        // after the activity is gone.
        unregisterReceiver(messageBroadcastReceiver);
        super.onDestroy();
    }

    private void setupData(){
        // A user under "gcmUserKey" takes precedence over one under "UserBundleKey".
        user = getIntent().getParcelableExtra("gcmUserKey");
        if (user == null) {
            user = getIntent().getParcelableExtra("UserBundleKey");
        }
        setupActionBar();
        refreshMessage();
    }

    private void setupActionBar() {
        getSupportActionBar().setTitle(user.getName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selected menu item closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void setupListOutlets(){
        setupListView();
        messageEditText = (EditText)findViewById(R.id.messageEditText);
        submitButton = (ImageButton)findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
    }

    private void setupListView(){
        messageList = new ArrayList<>();
        listView = (ListView)findViewById(R.id.messageListView);
        listView.setOnScrollListener(this);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer holds a loading view and a reload button, and the fetch callbacks switch
        // between them.
        footerView = inflater.inflate(R.layout.view_mosque_suggestion_footer, null, false);
        ((TextView)footerView.findViewById(R.id.loadingTextView)).setText("Loading messages");

        reloadButton = (Button)footerView.findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadButton.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                // A reload retries as a page request from the current list size, even when the
                // failed request was a refresh.
                requestMoreMessage(user.idUser);
            }
        });
        loadingView = footerView.findViewById(R.id.loadingView);
        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(footerView);

        listAdapter = new MessageListAdapter(this,messageList);
        listView.setAdapter(listAdapter);
        setupSwipeRefresh();
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.timeline_profile_name_color);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshMessage();
            }
        });
    }

    private void sendMessage() {
        final String messageText = messageEditText.getText().toString();
        // Empty text sends nothing.
        if (messageText != null && messageText.length() > 0) {
            requestProgressDialog = new RequestProgressDialog(this,"Sending message...");
            requestProgressDialog.show();
            // On success the message is added locally rather than refetched. On failure only the
            // dialog closes, and the typed text stays in the field.
            MessageService.sendMessageToUser(user.idUser, messageText, this, new OnRequestCompleted() {
                @Override
                public void onRequestSuccess(String response) {
                    requestProgressDialog.dismiss();
                    addNewMessageWithText(messageText);
                    messageEditText.setText("");
                }

                @Override
                public void onRequestFail(VolleyError error) {
                    requestProgressDialog.dismiss();
                }
            });
        }
    }

    private void addNewMessageWithText(String messageText) {
        // A locally built message has no user. The adapter shows "Me" for current-user messages,
        // so it never reads one.
        Message message = new Message();
        message.isCurentUserMessage = true;
        message.text = messageText;
        Calendar currentCallendar = Calendar.getInstance();
        // Device-local time in the pattern yyyy-MM-dd HH:mm:ss, the string the adapter passes to
        // the date formatter.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        message.created = format.format(currentCallendar.getTime());
        messageList.add(0, message);
        listAdapter.notifyDataSetChanged();
    }

    private void refreshMessage(){
        isLoading = true;
        // Offset 0 fetches the first page. On success it replaces the whole list, so locally added
        // messages give way to server data.
        MessageService.fetchMessageOfUser(user.idUser, NUMBER_OF_MESSAGE_PER_PAGE, 0, this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                isLoading = false;
                Type listType = new TypeToken<List<Message>>(){}.getType();
                ArrayList<Message> newMessageList = new Gson().fromJson(response, listType);
                setUserInMessages(newMessageList);
                messageList.clear();
                messageList.addAll(newMessageList);
                listAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                // Six messages returned keep the footer visible, so scrolling can load more. Four
                // mean the end was reached and hide it.
                if (newMessageList.size() < NUMBER_OF_MESSAGE_PER_PAGE) {
                    footerView.setVisibility(View.GONE);
                } else {
                    footerView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onRequestFail(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
                isLoading = false;
                Log.i("error", "error gan");
                // On failure the footer switches to the reload button.
                footerView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void requestMoreMessage(final String userID) {
        isLoading = true;
        int numberOfLoadedMessage = messageList.size();
        // The offset is one less than the number of loaded messages, or 0 when none are loaded.
        // With 6 loaded, the request starts at 5.
        MessageService.fetchMessageOfUser(userID, NUMBER_OF_MESSAGE_PER_PAGE, numberOfLoadedMessage > 0 ? numberOfLoadedMessage - 1 : 0, this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                Type listType = new TypeToken<List<Message>>(){}.getType();
                ArrayList<Message> newMessageList = new Gson().fromJson(response, listType);
                setUserInMessages(newMessageList);
                messageList.addAll(newMessageList);
                listAdapter.notifyDataSetChanged();
                isLoading = false;
                // A full page leaves the footer visible, so reaching it again loads the next page.
                if (newMessageList.size() < NUMBER_OF_MESSAGE_PER_PAGE) {
                    footerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onRequestFail(VolleyError error) {
                RequestErrorHandler.showErrorWithVolleyError(error, MessageListActivity.this);
                isLoading = false;
                // The footer stays visible but swaps its loading view for the reload button.
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setUserInMessages(ArrayList<Message> messages) {
        User currentUser = User.getSharedUser(this);
        for (Message message : messages) {
            setUserInMessage(message, currentUser);
        }
    }

    private void setUserInMessage(Message message, User currentUser) {
        // Messages are split by senderId. The signed-in user's messages get that user and the
        // flag, and all others get the conversation partner.
        if (message.senderId.equals(currentUser.idUser)) {
            message.user = currentUser;
            message.isCurentUserMessage = true;
        } else {
            message.user = user;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        currentScrollState = scrollState;
        // Loading is triggered only by a change in scroll state, so a page is requested when the
        // list comes to rest, not on every scroll event.
        this.isScrollCompleted();
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        currentFirstVisibleItem = firstVisibleItem;
        currentVisibleItemCount = visibleItemCount;
        this.totalItemCount = totalItemCount;
    }

    private void isScrollCompleted() {
        if (this.isNeedToLoadMore() && currentScrollState == SCROLL_STATE_IDLE && isLoading == false) {
            requestMoreMessage(this.user.idUser);
        }
    }

    private boolean isNeedToLoadMore(){
        // totalItemCount includes the footer. With 6 messages plus the footer, a first visible
        // item of 2 and 5 visible items give 7 >= 7, so the footer is on screen.
        if (currentFirstVisibleItem + currentVisibleItemCount >= totalItemCount && footerView.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    private void reloadMessageAfterSend() {
        // Shows the refresh spinner, then refetches the first page.
        swipeRefreshLayout.setRefreshing(true);
        this.refreshMessage();
    }
}
