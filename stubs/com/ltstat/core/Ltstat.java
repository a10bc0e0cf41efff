// Stand-in for the Ltstat statistics SDK, a service that can't be had here: it sends nothing.
package com.ltstat.core;

import android.app.Activity;

public class Ltstat {
	public static void initOnCreate(Activity act) {
	}
}
