/*
 * Tests the page's fetchUrl, through the bridge and by direct call, against an in-process
 * HttpServer that url() starts on the first call on a free loopback port. The handler logs each
 * request's method, URI, Content-Type and body into requests. It answers "answer N" with the
 * current status, so a test can check what was sent and whether a reply came from the network or
 * from the cache. fetch sends a bridge call and polls for the app._result script that carries that
 * call's answer.
 */
package cn.fensadex.jzgds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import cn.fensadex.common.AppObject;
import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;

/** The page's fetchUrl against a small HTTP server of the test's own on 127.0.0.1. */
public class FetchUrlTest extends AppTestCase
{
	/**
	 * The handler adds entries on the server's threads while the test reads them, hence a
	 * copy-on-write list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Read by the handler for each answer, so a test sets it before making its request.
	 */
	private int status = 200;
	private HttpServer server;

	/** The server's address of the path; each answer is "answer N", N counting the requests. */
	private String url(String path) throws Exception
	{
		// Starts the server on the first call; later calls reuse it and only build the address.
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
						+ exchange.getRequestHeaders().getFirst("Content-Type") + " "
						+ new String(exchange.getRequestBody().readAllBytes(), "utf-8"));
				// The count is taken after the add, so the first request gets "answer 1", the
				// second "answer 2", and so on.
				byte[] answer = ("answer " + requests.size()).getBytes("utf-8");
				// Sends the length up front, so the body goes out with a fixed length rather than
				// in chunks.
				exchange.sendResponseHeaders(status, answer.length);
				exchange.getResponseBody().write(answer);
				exchange.close();
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop(0);
	}

	/** What the page gets back from app.fetchUrl(callback, args...). */
	private String fetch(int callid, String... args) throws Exception
	{
		// Each argument is URL-encoded into its own path segment, so slashes and spaces inside
		// URLs or bodies stay in one argument.
		StringBuilder request = new StringBuilder("app/" + callid + "/fetchUrl");
		for (String arg : args)
			request.append('/').append(URLEncoder.encode(arg, "utf-8"));
		bridge(main, request.toString());
		// The call id in the prefix matches only this call's answer. The substring strips the
		// prefix and the closing parenthesis: "javascript:app._result(11,\"answer 1\")" gives
		// "\"answer 1\"".
		String prefix = "javascript:app._result(" + callid + ",";
		// Polls up to 500 times at 10 ms, 5 seconds in all, before failing.
		for (int i = 0; i < 500; i++, Thread.sleep(10)) {
			String last = lastLoaded(main);
			if (last.startsWith(prefix))
				return last.substring(prefix.length(), last.length() - 1);
		}
		throw new AssertionError("no answer to " + request);
	}

	@Test
	public void fetchUrlGetsPostsFormsAndJsonAndUploadsAppFiles() throws Exception
	{
		// The space in the query is sent as '+'. A plain GET has no Content-Type, logged as
		// "null", and an empty body.
		assertEquals("\"answer 1\"", fetch(11, url("get?q=a b")));
		assertEquals("GET /get?q=a+b null ", requests.get(0));

		// A second argument in form syntax is posted as a urlencoded body; its space becomes '+'.
		fetch(12, url("form"), "a=1&b=x y");
		assertEquals("POST /form application/x-www-form-urlencoded a=1&b=x+y", requests.get(1));
		// In a JSON argument, method and charset act as options and are not sent; the other keys
		// become form fields, percent-encoded in the given charset.
		fetch(13, url("json"), "{\"a\":\"\u4e2d\",\"method\":\"PUT\",\"charset\":\"gbk\"}");
		assertEquals("PUT /json application/x-www-form-urlencoded a=%D6%D0", requests.get(2));

		File file = new File(Constant.BASE_FOLDER, "Updates/up.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("file text".getBytes("utf-8"));
		out.close();
		// A third argument "name=path" uploads a file under BASE_FOLDER as a multipart part named
		// by the key, with the file's own name. The JSON fields become plain parts.
		assertEquals("\"answer 4\"", fetch(14, url("up"), "{\"a\":\"1\"}", "doc=Updates/up.txt"));
		String upload = requests.get(3);
		assertTrue(upload, upload.startsWith("POST /up multipart/form-data; boundary="));
		assertTrue(upload, upload.contains("name=\"a\"\r\n\r\n1\r\n--"));
		assertTrue(upload, upload.contains("name=\"doc\"; filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nfile text\r\n--"));
		fetch(15, url("up2"), "b=x y", "doc=Updates/up.txt");
		upload = requests.get(4);
		// With a form-string body, field b is sent as a plain part and doc is sent only as a file
		// part.
		assertTrue(upload, upload.contains("name=\"b\"\r\n\r\nx y\r\n--") && !upload.contains("name=\"doc\"\r\n"));
	}

	@Test
	public void answersAreServedFromCachesOfTheirUrlAndBodyWithinTheirCacheTime() throws Exception
	{
		String url = url("page");
		assertEquals("\"answer 1\"", fetch(11, url));
		// The second fetch of the same URL is served from the cache: the server still counts one
		// request.
		assertEquals("\"answer 1\"", fetch(12, url));
		assertEquals(1, requests.size());
		assertTrue(CommonTool.cachePathOfURL(url).isFile());

		// Ages the cache file by 5 s. A cache_time of 10 still serves it, but 2 fetches again.
		CommonTool.cachePathOfURL(url).setLastModified(System.currentTimeMillis() - 5000);
		assertEquals("\"answer 1\"", fetch(13, url, "{\"method\":\"GET\",\"cache_time\":10}"));
		assertEquals("\"answer 2\"", fetch(14, url, "{\"method\":\"GET\",\"cache_time\":2}"));
		assertEquals(2, requests.size());

		// Bodies are part of the cache key: a=2 makes a new request, and a=1 then gets its own
		// cached "answer 3".
		assertEquals("\"answer 3\"", fetch(15, url, "a=1"));
		assertEquals("\"answer 4\"", fetch(16, url, "a=2"));
		assertEquals("\"answer 3\"", fetch(17, url, "a=1"));
	}

	@Test
	public void postFalseIsAGetThatLeavesNoCacheFile() throws Exception
	{
		String url = url("fresh");
		// "false" as the body makes a GET that is neither served from nor written to the cache.
		assertEquals("\"answer 1\"", fetch(11, url, "false"));
		assertEquals("GET /fresh null ", requests.get(0));
		assertFalse(CommonTool.cachePathOfURL(url).exists());
	}

	@Test
	public void aStatusOtherThan200AnswersMinus9WithTheMessage() throws Exception
	{
		status = 404;
		// A one-element holder, so the lambda can store the callback's code and result for the
		// loop to poll.
		final Object[][] answer = { null };
		AppObject.shared().fetchUrl(url("missing"), null, null, (errcode, result) -> answer[0] = new Object[] { errcode, result });
		for (int i = 0; i < 500 && answer[0] == null; i++)
			Thread.sleep(10);
		assertArrayEquals(new Object[] { -9, "Status code: 404" }, answer[0]);
	}

	@Test
	public void systemFileUrlsAnswerFalse() throws Exception
	{
		assertEquals("false", bridge(main, "app/0/fetchUrl/file%3A%2F%2F%2Fdata%2Fdata%2Fx"));
		assertEquals("false", bridge(main, "app/0/fetchUrl/file%3A%2F%2F%2Fsys%2Fx"));
	}
}
