package com.garvabex.mobile.channel;

import com.garvabex.mobile.channel.utils.ChannelUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Example: one channel call through the default client. The HttpServer is a
 * stand-in for an app's back end: it answers each channel call with what it
 * received, the api and paraData among them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {

	@Test
	public void callTheBackEnd() throws Exception {
		// Port 0 lets the system choose a free port; the real one is read back below.
		HttpServer backEnd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		backEnd.createContext("/", exchange -> {
			// The body is echoed unchanged, so the reply shows the api and paraData that were
			// sent.
			byte[] channelObject = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, channelObject.length);
			exchange.getResponseBody().write(channelObject);
			exchange.close();
		});
		backEnd.start();

		ChannelAsynHttpClient client = ChannelClientFactory.getInstance()
				.initDefaultChannelClient("http://127.0.0.1:"
						+ backEnd.getAddress().getPort(), "/gateway");
		final Object[] reply = new Object[1];
		client.call(RuntimeEnvironment.getApplication(), "user.find",
				ChannelUtils.makeParams("Tom", 30), new JsonObjectHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, Object response) {
						reply[0] = response;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Object response, Throwable exception) {
						reply[0] = exception;
					}
				});
		// loopj posts its callbacks to the main looper
		for (int i = 0; i < 500 && reply[0] == null; i++) {
			// This runs at most 500 rounds of about 10 ms. If no callback arrives, reply stays
			// null and "reply: null" is printed.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		System.out.println("reply: " + reply[0]);
		// stop(0) closes at once without waiting for open exchanges.
		backEnd.stop(0);
	}
}
