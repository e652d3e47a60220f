/*
 * Scroll direction reported when a touch ends: stopped, up or down.
 */
package com.desmond.parallaxviewpager;

public enum ScrollState {
	STOP, UP, DOWN
}
