/*
 * Stand-in for Google Play services' Plus Person (a plain stand-in, not the real library).
 */
package com.google.android.gms.plus.model.people;

public class Person {
    private final String displayName;

    public Person(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
