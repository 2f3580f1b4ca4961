/*
 * Exercises NetworkManager against LoopbackServer instances. Each is opened in try-with-resources,
 * so its port is released when the test ends. A server answers every request with one fixed
 * status, content type, body and header set, and records each request. This lets a test check both
 * what the client returned and what it sent.
 */
package cn.o.android.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

	@Test
	public void loadDataReturnsTheBodyBytesAlsoOfAnImageReply() throws Exception {
		// The body includes 0xFF and a zero byte, which are not valid UTF-8 text. It must still
		// come back byte for byte, although the reply is marked as an image.
		byte[] body = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xFF, 10 };
		try (LoopbackServer server = new LoopbackServer(200, "image/png", body)) {
			assertArrayEquals(body, NetworkManager.loadData(server.url("/tile")));
		}
	}

	@Test
	public void sendReqGetsAndPostsAndKeepsTheHostsCookies() throws Exception {
		try (LoopbackServer server = new LoopbackServer(200, "text/plain; charset=UTF-8",
				"第一行\r\nsecond\n".getBytes(StandardCharsets.UTF_8), "Set-Cookie", "sid=42; Path=/")) {
			// The reply ends one line with CRLF and the last with LF. The result keeps a single \n
			// between the lines and drops the trailing newline.
			assertEquals("第一行\nsecond", NetworkManager.sendReq(server.url("/a?q=1"), false, null, null));
			List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("name", "地图"),
					new BasicNameValuePair("n", "1 2"));
			assertEquals("第一行\nsecond", NetworkManager.sendReq(server.url("/b"), true, form, null));

			LoopbackServer.Request get = server.requests.get(0), post = server.requests.get(1);
			assertEquals("GET", get.method);
			assertEquals("/a?q=1", get.uri);
			// The first request carries no cookie. The Set-Cookie on its reply is what the later
			// POST sends back, as sid=42 without the Path attribute.
			assertNull(get.cookie);
			assertEquals("POST", post.method);
			// The form is URL-encoded as UTF-8: the two Chinese characters become six %-escaped
			// bytes, and the space becomes +.
			assertEquals("name=%E5%9C%B0%E5%9B%BE&n=1+2", post.body);
			assertEquals("sid=42", post.cookie);
		}
	}

	@Test
	public void aReplyOtherThan200GivesNull() throws Exception {
		try (LoopbackServer server = new LoopbackServer(404, "text/plain", "gone".getBytes())) {
			// A 404 makes both calls return null. uploadFile is given null for both part lists
			// here.
			assertNull(NetworkManager.sendReq(server.url("/x"), false, null, null));
			assertNull(NetworkManager.uploadFile(server.url("/x"), true, null, null, null));
		}
	}

	@Test
	public void uploadFileSendsFileAndTextPartsInOneMultipartBody() throws Exception {
		File file = File.createTempFile("upload", ".bin");
		Files.write(file.toPath(), "file-bytes".getBytes());
		try (LoopbackServer server = new LoopbackServer(200, "text/plain", "ok\n".getBytes())) {
			String reply = NetworkManager.uploadFile(server.url("/up"), true,
					Arrays.<NameValuePair>asList(new BasicNameValuePair("title", "标题")),
					Arrays.<NameValuePair>asList(new BasicNameValuePair("photo", file.getPath())), null);
			assertEquals("ok", reply);
			LoopbackServer.Request r = server.requests.get(0);
			assertTrue(r.contentType.startsWith("multipart/form-data; boundary="));
			// The server stored the body as ISO-8859-1, which maps each byte to one char. Encoding
			// it back restores the raw bytes, which can then be decoded as UTF-8.
			String body = new String(r.body.getBytes("ISO-8859-1"), StandardCharsets.UTF_8);
			// The file part, carrying its key and the temp file's name and content, must come
			// before the text part and its value in the body.
			assertTrue(body, body.matches("(?s).*name=\"photo\"; filename=\"" + file.getName() + "\".*file-bytes.*"
					+ "name=\"title\".*标题.*"));
		}
	}
}
