/*
 * Stand-in for Google Play services' Plus sign-in (a plain stand-in, not the real library). The
 * signed-in user is the device's first Google account (AccountManager, type "com.google").
 */
package com.google.android.gms.plus;

import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api API = new Api("com.google");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final class AccountApi {
        public static String getAccountName(GoogleApiClient client) {
            return AccountManager.get(client.getContext()).getAccountsByType("com.google")[0].name;
        }
    }

    public static final class PeopleApi {
        /** The display name is the account name's part before the "@". */
        public static Person getCurrentPerson(GoogleApiClient client) {
            return new Person(AccountApi.getAccountName(client).split("@")[0]);
        }
    }
}
