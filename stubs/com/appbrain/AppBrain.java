/*
 * Stand-in for the AppBrain ad SDK, which is not served here: the app only starts it, so it does
 * nothing and shows no ads.
 */
package com.appbrain;

import android.content.Context;

public class AppBrain {

	public static void initApp(Context context) {
	}
}
