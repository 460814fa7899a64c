/*
 * Stand-in for the media server that LunaMediaCollectionExporter talks to (http://localhost:8180/las/...).
 * It is not that server: a small in-memory HTTP server on the JDK's com.sun.net.httpserver, for the tests
 * and the README's example. It checks the login, keeps collections and records, commits and counts them.
 * Start: MediaServerStub PORT USERNAME PASSWORD
 */
package mediaserver;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.CommitRequest;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.xml.PublisherMediaList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.xml.bind.JAXBContext;

/**
 * Every request under /las/ goes through handle, which takes a path ending in login.htm to login;
 * there a matching user name and password add a random session id and send it as a cookie. Any
 * other request needs a cookie naming a known session, or gets 401; then the method, the route
 * word and whether an id follows choose the action, with 405 for other pairs and 400 for any
 * exception. Stored records go into pending by id, the commit PUT moves all of them into
 * committed, and the count GET counts only committed records of the given collection key.
 */
public class MediaServerStub {
	private static final String COOKIE = "LASSESSION=";
	private static final Pattern ROUTE = Pattern.compile(".*/media/(template|records?|collection/records)(/[^/]+)?");

	private final HttpServer server;
	private final String username;
	private final String password;
	private final JAXBContext jaxb;
	private final Set<String> sessions = new HashSet<String>();
	private final Set<String> templates = new HashSet<String>();
	/** record id to its collection's id (institutionId~collectionId~uniqueCollectionId), before and after the commit */
	private final Map<String, String> pending = new HashMap<String, String>();
	private final Map<String, String> committed = new HashMap<String, String>();

	public MediaServerStub(int port, String username, String password) throws Exception {
		this.username = username;
		this.password = password;
		jaxb = JAXBContext.newInstance(MediaCollection.class, PublisherMedia.class, PublisherMediaList.class, CommitRequest.class);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/las/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] answer = new byte[0];
		int status = 200;
		try {
			String path = ex.getRequestURI().getPath();
			String cookies = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
			Matcher m = ROUTE.matcher(path);
			if (path.endsWith("/login.htm")) {
				status = login(ex, new String(body, StandardCharsets.UTF_8));
			} else if (sessions.stream().noneMatch(s -> cookies.contains(COOKIE + s))) {
				status = 401;
			} else if (!m.matches()) {
				status = 404;
			} else {
				String id = m.group(2) == null ? null : m.group(2).substring(1);
				switch (ex.getRequestMethod() + " " + m.group(1) + (id == null ? "" : " id")) {
				case "POST template":
					MediaCollection mc = read(body, MediaCollection.class);
					templates.add(mc.getInstitutionId() + "~" + mc.getCollectionId() + "~" + mc.getUniqueCollectionId());
					answer = body;
					break;
				case "DELETE template id":
					status = templates.remove(id) ? 200 : 404;
					break;
				case "POST record":
					store(read(body, PublisherMedia.class));
					answer = body;
					break;
				case "POST records":
					read(body, PublisherMediaList.class).getMedia().forEach(this::store);
					break;
				case "PUT record":
					read(body, CommitRequest.class);
					committed.putAll(pending);
					pending.clear();
					break;
				case "DELETE record id":
				case "DELETE records id":
					status = 404;
					for (String recordId : id.split(",")) {
						if (pending.remove(recordId) != null | committed.remove(recordId) != null) {
							status = 200;
						}
					}
					break;
				case "GET collection/records id":
					answer = String.valueOf(committed.values().stream().filter(id::equals).count()).getBytes(StandardCharsets.UTF_8);
					break;
				case "DELETE collection/records id":
					status = pending.values().removeIf(id::equals) | committed.values().removeIf(id::equals) ? 200 : 404;
					break;
				default:
					status = 405;
				}
			}
		} catch (Exception e) {
			status = 400;
		}
		ex.getResponseHeaders().set("Content-Type", answer == body ? "application/xml" : "text/plain");
		ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		ex.getResponseBody().write(answer);
		ex.close();
	}

	/** checks the form's user name and password; when right, a new session cookie */
	private int login(HttpExchange ex, String form) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		if (!username.equals(fields.get("username")) || !password.equals(fields.get("password"))) {
			return 401;
		}
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + session + "; Path=/");
		return 200;
	}

	private void store(PublisherMedia m) {
		pending.put(m.id(), m.getInstitutionId() + "~" + m.getCollectionId() + "~" + m.getUniqueCollectionId());
	}

	private <T> T read(byte[] body, Class<T> type) throws Exception {
		return type.cast(jaxb.createUnmarshaller().unmarshal(new ByteArrayInputStream(body)));
	}

	public static void main(String[] args) throws Exception {
		MediaServerStub stub = new MediaServerStub(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("media server stand-in on http://localhost:" + stub.port() + "/las/");
	}
}
