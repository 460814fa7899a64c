package com.selmevia.publisher.common.http;

import com.selmevia.insight.core.http.LunaHttpClient;

public class HttpClientFactory {

	/** a new client, with a session of its own */
	public LunaHttpClient newInstance() {
		return new LunaHttpClient();
	}
}
