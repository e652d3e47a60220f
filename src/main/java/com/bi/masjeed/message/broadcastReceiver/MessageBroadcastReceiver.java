/*
 * Forwards a Message parcel, taken from the broadcast's "messageBundleKey" extra, to the callback
 * given to the constructor. A broadcast is dropped when there is no callback or no such extra, so
 * listeners only receive non-null messages.
 */
package com.bi.masjeed.message.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bi.masjeed.models.Message;

public class MessageBroadcastReceiver extends BroadcastReceiver{

    private OnReceiveMessage onReceiveMessage;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (onReceiveMessage != null) {
            Message message = intent.getParcelableExtra("messageBundleKey");
            if (message != null) {
                onReceiveMessage.onReceiveMessage(message);
            }
        }
    }

    public MessageBroadcastReceiver(OnReceiveMessage onReceiveMessage){
        this.onReceiveMessage = onReceiveMessage;
    }

    public interface OnReceiveMessage{
        public void onReceiveMessage(Message message);
    }
}
