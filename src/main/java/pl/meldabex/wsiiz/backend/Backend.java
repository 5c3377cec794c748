/*
 * Abstract backend contract: each call sends JSON args, returns a request id at once, and reports
 * later through Callback.
 */
package pl.meldabex.wsiiz.backend;

import org.json.JSONObject;

public abstract class Backend {

	public static interface Callback {
		void run(int rid, JSONObject result);
	}
	
	public abstract int login(JSONObject args, Callback callback);
	public abstract int invokerRequest(JSONObject args, Callback callback);
	
}
