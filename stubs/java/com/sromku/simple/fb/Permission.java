package com.sromku.simple.fb;

/**
 * Stand-in for Simple Facebook's Permission (a plain stand-in, not the real library): what a
 * login grants.
 */
public enum Permission {
    PUBLISH_ACTION
}
