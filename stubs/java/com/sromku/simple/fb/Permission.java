/*
 * Stand-in for Simple Facebook's Permission (a plain stand-in, not the real library): what a
 * login grants.
 */
package com.sromku.simple.fb;

public enum Permission {
    PUBLISH_ACTION
}
