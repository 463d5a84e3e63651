// Stand-in for the Presage ad SDK, an ad service that is not served here: it never finds an ad.
package io.presage;

import android.content.Context;

import io.presage.utils.IADHandler;

public class Presage {

	private static final Presage INSTANCE = new Presage();

	public static Presage getInstance() {
		return INSTANCE;
	}

	public void setContext(Context context) {
	}

	public void start() {
	}

	public void adToServe(String type, IADHandler handler) {
		handler.onAdNotFound();
	}
}
