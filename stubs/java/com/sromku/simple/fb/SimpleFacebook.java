/*
 * Stand-in for Simple Facebook (a plain stand-in for a sign-in and sharing service, not the real
 * library). The user is logged in when the device holds a Facebook account (AccountManager, type
 * "com.facebook.auth.login"); a publish completes when logged in and fails otherwise. Listeners
 * are called on the main looper.
 */
package com.sromku.simple.fb;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Photo;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class SimpleFacebook {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SimpleFacebook(Activity activity) {
        this.activity = activity;
    }

    public static SimpleFacebook getInstance(Activity activity) {
        return new SimpleFacebook(activity);
    }

    private Account account() {
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.facebook.auth.login");
        return accounts.length > 0 ? accounts[0] : null;
    }

    public boolean isLogin() {
        return account() != null;
    }

    public void login(final OnLoginListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Account account = account();
                if (account != null) {
                    listener.onLogin(account.name, Collections.singletonList(Permission.PUBLISH_ACTION), new ArrayList<Permission>());
                } else {
                    listener.onFail("No Facebook account on this device");
                }
            }
        });
    }

    public void publish(Feed feed, OnPublishListener listener) {
        publish(listener);
    }

    public void publish(Photo photo, boolean showDialog, OnPublishListener listener) {
        publish(listener);
    }

    private void publish(final OnPublishListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onThinking();
                if (isLogin()) {
                    listener.onComplete(UUID.randomUUID().toString());
                } else {
                    listener.onFail("Not logged in to Facebook");
                }
            }
        });
    }

    /** Login opens no screen on this device, so no result is awaited. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
