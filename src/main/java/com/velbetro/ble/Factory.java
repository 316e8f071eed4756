/*
 * Returns the Controller that AsyncEngine.getController builds for the given Android context.
 */
package com.velbetro.ble;

import android.content.Context;

public class Factory {
	public static final Controller getController(Context context) {
		return AsyncEngine.getController(context);
	}
}
