/*
 * Looks up an app resource id from its name and type, within the app's own package.
 */
package com.garralin.sbh.tool.lists.views;

import android.content.Context;

public class ViewTools {
	/**
	 * 按名称取应用资源的id，没有时返回0
	 */
	public static int getResId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
