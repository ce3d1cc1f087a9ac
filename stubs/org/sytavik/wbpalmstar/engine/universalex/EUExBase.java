/*
 * Stand-in for the hybrid engine's plug-in base class. The engine is not part of this project:
 * here the JavaScript that the plug-in sends to its page, and the widgets that it closes, are
 * printed.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public abstract class EUExBase {
	public Context mContext;

	public EUExBase(Context context) {
		mContext = context;
		EUExUtil.init(context);
	}

	public void onCallback(String js) {
		System.out.println(js);
	}

	public void finishWidget(String resultInfo, String appId, boolean animate) {
		System.out.println("finishWidget " + appId + " " + resultInfo);
	}

	public abstract void clean();
}
