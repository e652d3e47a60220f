/*
 * Parsed server reply that carries only a success flag.
 */
package com.bi.masjeed.models;

public class GeneralRequestResult {

	public boolean success;

	public GeneralRequestResult() {
	}

}
