/*
 * Turns the activity's message list into rows. It inflates view_message_item_right for the
 * signed-in user's messages and view_message_item_left for others, then fills in name, text and
 * date.
 */
package com.bi.masjeed.message.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bi.masjeed.R;
import com.bi.masjeed.models.Message;
import com.bi.masjeed.mosqueTimeLine.TimeLineAdapter;

import java.util.ArrayList;

public class MessageListAdapter extends BaseAdapter {

    /**
     * The same list the activity changes. getCount reads its size directly, so each change must be
     * followed by notifyDataSetChanged.
     */
    private ArrayList<Message> messageList;
    private Context context;

    public MessageListAdapter(Context context,ArrayList<Message> messageList){
        this.context = context;
        this.messageList = messageList;
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call, and isCurentUserMessage picks the layout.
        LayoutInflater inflater = LayoutInflater.from(context);
        Message message = messageList.get(i);
        View rootView;
        if (message.isCurentUserMessage) {
            rootView = inflater.inflate(R.layout.view_message_item_right, null);
        } else {
            rootView = inflater.inflate(R.layout.view_message_item_left, null);
        }
        setContentWithMessage(message,rootView);
        return rootView;
    }

    private void setContentWithMessage(Message message,View rootView){
        TextView nameTextView = (TextView)rootView.findViewById(R.id.nameTextView);
        TextView contentTextView = (TextView)rootView.findViewById(R.id.contentTextView);
        TextView dateTextView = (TextView)rootView.findViewById(R.id.dateTextView);
        if (message.isCurentUserMessage) {
            // The signed-in user's messages show "Me" and need no user set. Others read the name
            // from message.user.
            nameTextView.setText("Me");
        } else {
            nameTextView.setText(message.user.getName());
        }
        contentTextView.setText(stripHtml(message.text));
        dateTextView.setText(TimeLineAdapter.getFormatedDateFromDateString(message.created));
    }
    /**
     * Removes every span from '<' to the next '>', so "<b>Hi</b>" becomes "Hi". A '<' with no
     * later '>' is kept, and null gives an empty string.
     */
    public static String stripHtml(String html) {
        if(html == null) return "";
        return html.replaceAll("<[^>]*>", "");
    }
}
