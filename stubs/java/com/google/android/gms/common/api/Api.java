/*
 * Stand-in for Google Play services' Api (a plain stand-in, not the real library): an API a
 * GoogleApiClient connects to, and the type of device account it needs (null for none).
 */
package com.google.android.gms.common.api;

public final class Api {
    final String accountType;

    public Api(String accountType) {
        this.accountType = accountType;
    }
}
