/*
 * Robolectric tests that drive ChannelAsynHttpClient against a LoopbackServer and assert on what
 * the server recorded: method, path, raw query, headers and body. Each test gets a new server and
 * a default client bound to it with gateway "/gw". Requests are numbered from 1 in arrival order
 * within a test, and server.await(n) blocks until the n-th arrives. The channel object travels in
 * one of three ways: as the JSON body (call, the post and put overloads that take plain objects,
 * and the size lookup), as a "channelObject" query parameter, or as a form field. Callbacks run on
 * the main looper, so waits go through LoopbackServer.until.
 */
package com.garvabex.mobile.channel;

import android.content.Context;

import com.garvabex.mobile.channel.handlerchain.AyncHttpHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static com.garvabex.mobile.channel.LoopbackServer.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChannelAsynHttpClientTest {

	/**
	 * Robolectric's application context; it supplies the cache and files directories and shows the
	 * toasts checked below.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private LoopbackServer server;
	private ChannelAsynHttpClient client;

	/**
	 * Runs before every test, so request numbering restarts at 1 and the default client points at
	 * the new server's port.
	 */
	@Before
	public void startServer() throws IOException {
		server = new LoopbackServer();
		client = ChannelClientFactory.getInstance().initDefaultChannelClient(
				server.url(), "/gw");
	}

	@After
	public void stopServer() {
		server.close();
	}

	@Test
	public void registeredClientsSendToTheirOwnGateway() throws Exception {
		ChannelClientFactory factory = ChannelClientFactory.getInstance();
		ChannelAsynHttpClient first = factory.initChannelClient("first",
				server.url(), "/first/gw");
		// The base has a trailing slash and the gateway has none, yet the path is still "/second",
		// because getWholeUrl joins the two with exactly one slash.
		factory.initChannelClient("second", server.url() + "/", "second");
		// Registering named clients leaves the default client as it was.
		assertSame(client, factory.getDefaultChannelClient());
		assertSame(first, factory.getChannelClient("first"));

		factory.getChannelClient("first").call(context, "a", null, new TextReply());
		assertEquals("/first/gw", server.await(1).path);
		factory.getChannelClient("second").call(context, "b", null, new TextReply());
		assertEquals("/second", server.await(2).path);
		// The same second request also carries User-Agent "Android".
		assertEquals("Android", server.await(2).headers.getFirst("User-Agent"));
		// A timeout round-trip that sends no request.
		first.setTimeOut(4000);
		assertEquals(4000, first.getTimeOut());
	}

	@Test
	public void callPostsChannelObjectAsJson() throws Exception {
		// The list keeps its order and mixed types, so paraData becomes ["Tom",3].
		client.call(context, "user.find", Arrays.asList("Tom", 3), new TextReply());
		LoopbackServer.Request request = server.await(1);
		assertEquals("POST /gw", request.method + " " + request.path);
		assertEquals("application/json", request.headers.getFirst("Content-Type"));
		JSONObject channel = new JSONObject(request.body);
		assertEquals("user.find", channel.getString("api"));
		assertEquals("[\"Tom\",3]", channel.getJSONArray("paraData").toString());

		// A single object passed to post is wrapped in a one-element paraData array.
		client.post(context, "user.save", "Tom", new TextReply());
		assertEquals("[\"Tom\"]", new JSONObject(server.await(2).body)
				.getJSONArray("paraData").toString());
	}

	@Test
	public void getCarriesChannelObjectAndParamsInQuery() throws Exception {
		// With no params, a GET carries the channel object only as the "channelObject" query
		// parameter.
		client.get(context, "news.list", new TextReply());
		LoopbackServer.Request request = server.await(1);
		assertEquals("GET /gw", request.method + " " + request.path);
		assertEquals("news.list", channelObject(request.query).getString("api"));

		// With params, the caller's page=2 and channelObject share the query string.
		client.get(context, "news.list", new RequestParams("page", "2"), new TextReply());
		Map<String, String> query = params(server.await(2).query);
		assertEquals("2", query.get("page"));
		assertEquals("news.list", new JSONObject(query.get("channelObject")).getString("api"));
	}

	@Test
	public void postKeepsCallersBodyAndPutsChannelObjectInUrl() throws Exception {
		// A form post keeps the caller's body untouched and moves the channel object into the URL
		// query.
		client.post(context, "user.form", new RequestParams("name", "Tom"), new TextReply());
		LoopbackServer.Request form = server.await(1);
		assertEquals("name=Tom", form.body);
		assertTrue(form.headers.getFirst("Content-Type").startsWith(
				"application/x-www-form-urlencoded"));
		assertEquals("user.form", channelObject(form.query).getString("api"));

		// Caller headers, a raw entity and a content type all pass through unchanged; the channel
		// object again goes in the query.
		Header[] headers = { new BasicHeader("X-Token", "t1") };
		client.post(context, "user.xml", new StringEntity("<user/>"), "text/xml",
				headers, new TextReply());
		LoopbackServer.Request xml = server.await(2);
		assertEquals("<user/>", xml.body);
		assertEquals("text/xml", xml.headers.getFirst("Content-Type"));
		assertEquals("t1", xml.headers.getFirst("X-Token"));
		assertEquals("user.xml", channelObject(xml.query).getString("api"));
	}

	@Test
	public void putSendsChannelJsonOrCallersBody() throws Exception {
		// put with a plain object sends the channel JSON as the body, as call does.
		client.put(context, "user.update", "Tom", new TextReply());
		LoopbackServer.Request json = server.await(1);
		assertEquals("PUT", json.method);
		assertEquals("application/json", json.headers.getFirst("Content-Type"));
		assertEquals("user.update", new JSONObject(json.body).getString("api"));

		// put with RequestParams sends a form body and puts channelObject in the query.
		client.put(context, "user.form", new RequestParams("name", "Tom"), new TextReply());
		LoopbackServer.Request form = server.await(2);
		assertEquals("PUT name=Tom", form.method + " " + form.body);
		assertEquals("user.form", channelObject(form.query).getString("api"));
	}

	@Test
	public void deleteSendsChannelObjectAndHeaders() throws Exception {
		Header[] headers = { new BasicHeader("X-Token", "t1") };
		// The trailing 7 becomes paraData [7], and the X-Token header is sent along.
		client.delete(context, "user.remove", headers, 7, new TextReply());
		LoopbackServer.Request request = server.await(1);
		assertEquals("DELETE /gw", request.method + " " + request.path);
		assertEquals("t1", request.headers.getFirst("X-Token"));
		JSONObject channel = channelObject(request.query);
		assertEquals("user.remove", channel.getString("api"));
		assertEquals("[7]", channel.getJSONArray("paraData").toString());
	}

	@Test
	public void directCallsGoToTheApiAddress() throws Exception {
		// Direct calls use the api string itself as the path on the server URL. The channel
		// object's api is that string exactly as given.
		client.directGet(context, "direct/list", new RequestParams("q", "1"), new TextReply());
		LoopbackServer.Request get = server.await(1);
		assertEquals("GET /direct/list", get.method + " " + get.path);
		assertEquals("1", params(get.query).get("q"));
		assertEquals("direct/list", channelObject(get.query).getString("api"));

		// A leading slash still yields a single-slash path. For directPost, both q and
		// channelObject are in the form body rather than the query.
		client.directPost(context, "/direct/save", new RequestParams("q", "2"), new TextReply());
		LoopbackServer.Request post = server.await(2);
		assertEquals("POST /direct/save", post.method + " " + post.path);
		assertEquals("2", params(post.body).get("q"));
		assertEquals("/direct/save", channelObject(post.body).getString("api"));
	}

	@Test
	public void uploadFileSendsMultipartWithUploadType() throws Exception {
		RequestParams params = new RequestParams();
		params.put("file", write("upload.txt", "file-content"));
		client.uploadFile(context, "doc.upload", params, new TextReply());
		LoopbackServer.Request upload = server.await(1);
		assertEquals("POST /gw", upload.method + " " + upload.path);
		assertTrue(upload.headers.getFirst("Content-Type").startsWith("multipart/form-data"));
		// In the multipart body, a part's content sits between the blank line that ends its
		// headers and the next CRLF.
		assertTrue(upload.body.contains("\r\n\r\nfile-content\r\n"));
		JSONObject channel = channelObject(upload.query);
		assertEquals("doc.upload", channel.getString("api"));
		assertEquals("uploadFile", channel.getString("requestType"));
	}

	@Test
	public void uploadRangeFileResumesFromReportedOffset() throws Exception {
		String path = write("range.bin", "0123456789abcdef").getPath();
		// A reply of "0" makes the first upload send the whole file.
		server.reply = "0";
		client.uploadRangeFile(context, "doc.upload", path, "owner=me", new TextReply());
		// Request 1 is a JSON call to api "doc.uploadSize"; its first paraData entry is the file
		// identity.
		JSONObject size = new JSONObject(server.await(1).body);
		assertEquals("doc.uploadSize", size.getString("api"));
		String identity = size.getJSONArray("paraData").getString(0);
		LoopbackServer.Request first = server.await(2);
		Map<String, String> firstQuery = params(first.query);
		assertEquals(identity, firstQuery.get("fileIdentify"));
		// The extra "owner=me" argument reaches the server as a query parameter.
		assertEquals("me", firstQuery.get("owner"));
		// fileSize equals the byte length of the entire multipart body, not the 16-byte file. The
		// ISO-8859-1 decoding keeps one char per byte, so body.length() counts bytes.
		assertEquals(String.valueOf(first.body.length()), firstQuery.get("fileSize"));
		assertEquals("uploadFile", channelObject(first.query).getString("requestType"));
		assertTrue(first.body.contains("\r\n\r\n0123456789abcdef\r\n"));

		// A reply of "5" makes the retry start at byte 5, so upload request 4 holds "56789abcdef",
		// the last 11 of the 16 bytes.
		server.reply = "5";
		TextReply resumed = new TextReply();
		client.uploadRangeFile(context, "doc.upload", path, "owner=me", resumed);
		LoopbackServer.Request second = server.await(4);
		Map<String, String> secondQuery = params(second.query);
		assertEquals(identity, secondQuery.get("fileIdentify"));
		// The resumed upload reports the same fileSize as the first upload, not the length of its
		// own smaller body.
		assertEquals(firstQuery.get("fileSize"), secondQuery.get("fileSize"));
		assertTrue(second.body.contains("\r\n\r\n56789abcdef\r\n"));
		// The handler was given the resume offset through setStart.
		assertEquals(5, resumed.start);
	}

	@Test
	public void uploadRangeFileToastsMissingFileAndFailedSize() throws Exception {
		// A missing file returns null, shows a toast and sends no request.
		assertNull(client.uploadRangeFile(context, "doc.upload", "/no/such/file", "",
				new TextReply()));
		assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());

		// A 500 on the size lookup ends the upload with a toast. The count of 1 shows that neither
		// the missing-file attempt nor an upload reached the server.
		server.status = 500;
		client.uploadRangeFile(context, "doc.upload", write("x.bin", "x").getPath(), "",
				new TextReply());
		// The toast comes from an async callback, so the test waits on the main looper for it.
		LoopbackServer.until(() -> "获取上传文件信息失败".equals(
				ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.requests.size());
	}

	@Test
	public void downloadFileDeliversServedBytes() throws Exception {
		server.reply = "served bytes";
		File target = new File(context.getCacheDir(), "download.bin");
		// A one-element array, so the anonymous handler can set the flag.
		final boolean[] done = new boolean[1];
		client.downloadFile(context, "doc.get", new RequestParams("id", "9"),
				new FileAsyncHttpResponseHandler(target) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, File file) {
						done[0] = true;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, File file) {
					}
				});
		LoopbackServer.Request request = server.await(1);
		// The download params go in the form body, and requestType "downloadFile" is set in the
		// query.
		assertEquals("id=9", request.body);
		assertEquals("downloadFile", channelObject(request.query).getString("requestType"));
		// The file is read only after onSuccess, once the handler has written it.
		LoopbackServer.until(() -> done[0]);
		assertEquals("served bytes", new String(Files.readAllBytes(target.toPath()),
				StandardCharsets.UTF_8));
	}

	@Test
	public void jsonReplyBecomesGivenClassJsonOrString() {
		// Given a class, the JSON body is mapped onto a User.
		assertEquals("Tom", ((User) reply(200, "{\"name\":\"Tom\"}",
				new JsonReply(User.class))).name);
		// Without a class, a body that is not JSON is delivered as a String.
		assertEquals("plain text", reply(200, "plain text", new JsonReply()));
		// A body that looks like JSON but fails to parse yields null and logs under the handler's
		// tag.
		assertNull(reply(200, "{broken", new JsonReply()));
		assertFalse(ShadowLog.getLogsForTag("JsonObjectHttpResponseHandler").isEmpty());

		JsonReply failure = new JsonReply();
		// Status 500 routes to onFailure, and the "[1,2]" body is still parsed, into a JSONArray.
		assertTrue(reply(500, "[1,2]", failure) instanceof JSONArray);
		assertTrue(failure.failed);
	}

	@Test
	public void addedHandlersChangeRequestUntilOneEndsTheChain() throws Exception {
		// Handlers receive the request entity before sending and may change it; this one moves the
		// URL to "/moved".
		AyncHttpHandler move = entity -> {
			entity.setURL(server.url() + "/moved");
			return entity;
		};
		client.addHandler(move);
		client.call(context, "a", null, new TextReply());
		assertEquals("/moved", server.await(1).path);

		// A separate client, so the handlers added to it are independent of the default client's
		// handler.
		ChannelAsynHttpClient ended = ChannelClientFactory.getInstance()
				.initChannelClient("ended", server.url(), "/gw");
		// Marking the entity as an end handler stops the chain, so the later move handler never
		// runs and the path stays "/gw".
		ended.addHandler(entity -> {
			entity.setEndHandler(true);
			return entity;
		});
		ended.addHandler(move);
		ended.call(context, "b", null, new TextReply());
		assertEquals("/gw", server.await(2).path);
	}

	/**
	 * Sets the status and reply before the call, because the server reads both afresh for each
	 * request. The helper waits on the done flag rather than on a request count, so it can be
	 * called repeatedly within one test.
	 */
	private Object reply(int status, String body, JsonReply handler) {
		server.status = status;
		server.reply = body;
		client.call(context, "json", null, handler);
		LoopbackServer.until(() -> handler.done);
		return handler.response;
	}

	/**
	 * Parses the decoded "channelObject" parameter of a query or form body as JSON.
	 */
	private static JSONObject channelObject(String encoded) throws Exception {
		return new JSONObject(params(encoded).get("channelObject"));
	}

	/**
	 * Writes UTF-8 content into the app's files directory, replacing any earlier file of that
	 * name.
	 */
	private File write(String name, String content) throws IOException {
		File file = new File(context.getFilesDir(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Public with a public field, so Jackson can create and fill it.
	 */
	public static class User {
		public String name;
	}

	/**
	 * Ignores the reply; a RangeFileUploadResponseHandler, so that
	 * uploadRangeFile takes it too.
	 */
	static class TextReply extends RangeFileUploadResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString,
				Throwable throwable) {
		}
	}

	/**
	 * Records which callback ran and what it received. The done flag is what reply() polls.
	 */
	static class JsonReply extends JsonObjectHttpResponseHandler {
		Object response;
		boolean failed;
		boolean done;

		JsonReply() {
		}

		/**
		 * Passes the target class so successful bodies are mapped onto it.
		 */
		JsonReply(Class<?> responseClazz) {
			super(responseClazz);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, Object response) {
			this.response = response;
			done = true;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Object response,
				Throwable exception) {
			this.response = response;
			failed = true;
			done = true;
		}
	}
}
