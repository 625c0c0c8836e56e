// Stand-in on 127.0.0.1 for the two outside servers that MainActivity reaches: Google's
// search-by-image upload and the store's app page.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class StubServer {

	public static final String UPLOAD_PROPERTY = "image_search.upload_url";
	public static final String STORE_PROPERTY = "image_search.store_url";

	private final HttpServer server;
	public final String base;

	/** Serves on the given port (0: any free one); the store page names storeVersion. */
	public StubServer(int port, String storeVersion) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/searchbyimage/upload", this::upload);
		server.createContext("/store/apps/details", exchange -> reply(exchange, 200,
				"<html><body><div itemprop=\"softwareVersion\">" + storeVersion + " </div>\n"
				+ "<div itemprop=\"description\">Search Google images by a keyword, an image address,"
				+ " or a picture from the gallery.</div></body></html>\n"));
		server.start();
	}

	/** Points the app at this server, as the system properties that MainActivity reads. */
	public StubServer use() {
		System.setProperty(UPLOAD_PROPERTY, base + "/searchbyimage/upload");
		System.setProperty(STORE_PROPERTY, base + "/store/apps/details?id=kr.bralevia.image_search");
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The results address that an upload of these image bytes is sent on to. */
	public String resultAddress(byte[] image) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(image)) {
				hex.append(String.format("%02x", b));
			}
			return base + "/search?tbs=sbi:" + hex + "&len=" + image.length;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Takes the multipart part "encoded_image" and answers with a redirect page, as Google does. */
	private void upload(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]*).*", "$1");
		for (String part : body.split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			if (head > 0 && part.substring(0, head).contains("name=\"encoded_image\"")) {
				byte[] image = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				String address = resultAddress(image);
				exchange.getResponseHeaders().set("Location", address);
				reply(exchange, 302, "<HTML><HEAD><TITLE>302 Moved</TITLE></HEAD><BODY>\n"
						+ "<H1>302 Moved</H1>\nThe document has moved\n"
						+ "<A HREF=\"" + address + "\">here</A>.\n</BODY></HTML>\n");
				return;
			}
		}
		reply(exchange, 400, "no encoded_image\n");
	}

	private static void reply(HttpExchange exchange, int status, String page) throws IOException {
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

}
