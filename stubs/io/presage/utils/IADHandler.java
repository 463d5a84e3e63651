// Stand-in for the Presage ad SDK's callback interface, an ad service that is not served here.
package io.presage.utils;

public interface IADHandler {

	void onAdNotFound();

	void onAdFound();

	void onAdClosed();
}
