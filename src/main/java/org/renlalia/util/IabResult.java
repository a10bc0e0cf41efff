package org.renlalia.util;

// Result of an in-app billing call: Play's response code (0 is OK) and a message
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	/**
	 * Only 0 succeeds; a user cancel (1) is a failure too.
	 */
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
