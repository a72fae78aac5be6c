package com.galtero.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands for the publisher's content server, which can't be had. It serves the sample publication in
 * stubs/data on 127.0.0.1:PORT and computes each answer from that data and the request. Started in-process by tests and the start runner
 * (start()/stop()), or alone with main().
 */
public class StubServer {

	/** The one place the port is set; res/values/urls.xml points at it. */
	public static final int PORT = 8731;
	public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";

	private static final String XML = "text/xml; charset=utf-8";
	private static final String HTML = "text/html; charset=utf-8";
	/** issue.php leaves these out: they answer the other requests. */
	private static final Set<String> NOT_IN_ISSUE_XML = Set.of("links", "text", "contents", "advertisers", "rollovers", "slideshow", "HTML5Overlays");

	/**
	 * Robolectric loads this class once per sandbox, so the running server is kept JVM-wide (in the system
	 * properties, under this key): whichever copy starts it first serves, any copy can stop it.
	 */
	private static final String RUNNING_KEY = StubServer.class.getName() + ":" + PORT;

	private static final File DATA_DIR = new File("stubs/data");
	private static Element mPublication;
	/** Issue data by id, in archive order (newest first). */
	private static Map<Integer, Element> mIssues;
	/** Archive entry (publication.xml <issue>) by issue id. */
	private static Map<Integer, Element> mArchiveEntries;
	/** Subscriptions imported by subscription_import.php: purchase token (iLogin receipt_id) -> {reader id, subscription id}. */
	private static Map<String, String[]> mImportedReceipts;

	public static void start() throws IOException {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(RUNNING_KEY) == null)
				System.getProperties().put(RUNNING_KEY, serve());
		}
	}

	public static void stop() {
		synchronized (System.getProperties()) {
			HttpServer server = (HttpServer) System.getProperties().remove(RUNNING_KEY);
			if (server != null)
				server.stop(0);
		}
	}

	private static HttpServer serve() throws IOException {
		mPublication = load(new File(DATA_DIR, "publication.xml"));
		mIssues = new LinkedHashMap<Integer, Element>();
		mArchiveEntries = new LinkedHashMap<Integer, Element>();
		for (Element entry : children(mPublication, "issue")) {
			int id = Integer.parseInt(entry.getAttribute("issue_id"));
			mArchiveEntries.put(id, entry);
			mIssues.put(id, load(new File(DATA_DIR, "issues/" + id + ".xml")));
		}
		mImportedReceipts = new HashMap<String, String[]>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", StubServer::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Content server for " + DATA_DIR + " at " + BASE_URL);
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<String, String>();
		int status = 200;
		String type = XML;
		byte[] body;
		try {
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String pair : raw.split("&")) {
					int eq = pair.indexOf('=');
					q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			String answer;
			if (path.startsWith("/files/")) {
				File f = new File(DATA_DIR, path.substring(1)).getCanonicalFile();
				boolean ok = f.isFile() && f.getPath().startsWith(new File(DATA_DIR, "files").getCanonicalPath());
				body = ok ? Files.readAllBytes(f.toPath()) : null;
				type = ok ? contentType(f.getName()) : XML;
			} else {
				switch (path) {
				case "/archive.php": answer = archive(q); break;
				case "/orientation.php": answer = orientation(q); break;
				case "/iLogin.php": answer = login(q); break;
				case "/iLogin_pub.php": answer = loginPub(q); break;
				case "/issue.php": answer = issueXml(q); break;
				case "/page.php": answer = page(q); break;
				case "/contents.php": answer = contents(q); break;
				case "/advertisers.php": answer = perIssue(q, "advertisers"); break;
				case "/help.php": answer = issue(q, "id_issue") == null ? null : xml(mPublication.getElementsByTagName("help").item(0), null); break;
				case "/media.php": answer = media(q); break;
				case "/keywords.php": answer = keywords(q); break;
				case "/search.php": answer = search(q); break;
				case "/rollovers.php": answer = rollovers(q); break;
				case "/slideshow.php": answer = linkDocument(q, "slideshow"); break;
				case "/overlay.php": answer = linkDocument(q, "HTML5Overlays"); break;
				case "/subscriptions.php": answer = subscriptions(q); break;
				case "/subscription_import.php": answer = subscriptionImport(ex); break;
				case "/html_helpers/product.php": type = HTML; answer = product(q); break;
				case "/login.php": type = HTML; answer = webSubscription(q); break;
				default: answer = null;
				}
				body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
			}
			if (body == null) {
				status = 404;
				type = XML;
				body = "<error>not found</error>".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 400;
			type = XML;
			body = ("<error>" + esc(String.valueOf(e)) + "</error>").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
		ex.close();
	}

	// ---- answers (null = unknown id, 404) ----

	/** archive.php?id_publication=M&limit=L&index=I[&search_string=s]: issues I..I+L-1 of the (filtered) list. */
	private static String archive(Map<String, String> q) {
		if (!q.get("id_publication").equals(mPublication.getAttribute("id")))
			return null;
		String filter = q.get("search_string");
		List<Element> list = new ArrayList<Element>();
		for (Element e : mArchiveEntries.values())
			if (filter == null || e.getAttribute("issue_name").toLowerCase(Locale.US).contains(filter.toLowerCase(Locale.US)))
				list.add(e);
		int index = Integer.parseInt(q.get("index"));
		int end = Math.min(list.size(), index + Integer.parseInt(q.get("limit")));
		StringBuilder sb = header();
		sb.append("<archive");
		attrs(sb, (Element) mPublication.getElementsByTagName("archive").item(0));
		sb.append(" issue_count=\"").append(list.size()).append("\">\n");
		for (int i = Math.max(index, 0); i < end; i++) {
			sb.append("<issue");
			attrs(sb, list.get(i));
			sb.append(" order_index=\"").append(i + 1).append("\"/>\n");
		}
		return sb.append("</archive>").toString();
	}

	private static String orientation(Map<String, String> q) {
		Integer id = issue(q, "id_issue");
		if (id == null)
			return null;
		return header().append("<orientations><orientation name=\"portrait\" issue_id=\"").append(id)
				.append("\"/><orientation name=\"landscape\" issue_id=\"").append(id).append("\"/></orientations>").toString();
	}

	/** iLogin.php?id_issue=N[&reader_login&reader_password|&coupon_id|&receipt_id]: free, or settings with a grant or what is missing. */
	private static String login(Map<String, String> q) {
		Integer id = issue(q, "id_issue");
		if (id == null)
			return null;
		Element settings = first(mArchiveEntries.get(id), "settings");
		if (settings == null)
			return header().append("<auth/>").toString();
		StringBuilder sb = header().append("<auth><settings issue_id=\"").append(id).append('"');
		attrs(sb, settings);
		sb.append("/>");
		String grant = grant(q, id);
		return sb.append(grant != null ? grant : "<missing>reader_login</missing><missing>reader_password</missing>").append("</auth>").toString();
	}

	/** iLogin_pub.php?id_publication=M[&credentials]: a grant for every protected issue the account opens. */
	private static String loginPub(Map<String, String> q) {
		if (!mPublication.getAttribute("id").equals(q.get("id_publication")))
			return null;
		StringBuilder grants = new StringBuilder();
		boolean anyProtected = false;
		for (Map.Entry<Integer, Element> e : mArchiveEntries.entrySet())
			if (first(e.getValue(), "settings") != null) {
				anyProtected = true;
				String grant = grant(q, e.getKey());
				if (grant != null)
					grants.append(grant);
			}
		if (anyProtected && grants.length() == 0)
			grants.append("<missing>reader_login</missing><missing>reader_password</missing>");
		return header().append("<auth>").append(grants).append("</auth>").toString();
	}

	/** The reader or coupon element if the request's credentials open protected issue id, else null. */
	private static String grant(Map<String, String> q, int id) {
		String login = q.get("reader_login"), coupon = q.get("coupon_id"), receipt = q.get("receipt_id");
		if (login != null)
			for (Element r : children(mPublication, "reader"))
				if (r.getAttribute("login").equals(login) && r.getAttribute("password").equals(q.get("reader_password"))
						&& opens(r, id))
					return "<reader id=\"" + r.getAttribute("id") + "\" remaining_views=\"unlimited\" issue_id=\"" + id + "\"/>";
		if (coupon != null)
			for (Element c : children(mPublication, "coupon"))
				if (c.getAttribute("coupon_id").equals(coupon) && opens(c, id))
					return "<coupon id=\"" + c.getAttribute("id") + "\" coupon_id=\"" + esc(coupon)
							+ "\" remaining_views=\"unlimited\" issue_id=\"" + id + "\"/>";
		String[] imported = receipt == null ? null : mImportedReceipts.get(receipt);
		if (imported != null && offered(subscription(imported[1]), id))
			return "<reader id=\"" + imported[0] + "\" remaining_views=\"unlimited\" issue_id=\"" + id + "\"/>";
		return null;
	}

	private static boolean opens(Element account, int id) {
		return Arrays.asList(account.getAttribute("issues").split(" ")).contains(String.valueOf(id));
	}

	private static String issueXml(Map<String, String> q) {
		Integer id = issue(q, "id_issue");
		return id == null ? null : xml(mIssues.get(id), NOT_IN_ISSUE_XML);
	}

	/** page.php?id=P&id_issue=-N: the links of page (or interstitial) P of issue N. */
	private static String page(Map<String, String> q) {
		Integer id = issue(q, "id_issue");
		if (id == null)
			return null;
		Element page = null;
		for (Element e : descendants(mIssues.get(id), "*"))
			if (e.getAttribute("id").equals(q.get("id")))
				page = e;
		if (page == null)
			return null;
		Element links = first(page, "links");
		return links == null ? header().append("<links/>").toString() : xml(links, null);
	}

	/** contents.php?id_issue=-N&full=1 (the issue's contents) or ?id_article=A&full=1 (that one article). */
	private static String contents(Map<String, String> q) {
		if (q.get("id_article") == null)
			return perIssue(q, "contents");
		for (Element issue : mIssues.values())
			for (Element c : descendants(issue, "content"))
				if (c.getAttribute("article_id").equals(q.get("id_article")))
					return header().append("<contents>").append(element(c)).append("</contents>").toString();
		return null;
	}

	/** The issue's element of that name, or an empty one. */
	private static String perIssue(Map<String, String> q, String name) {
		Integer id = issue(q, "id_issue");
		if (id == null)
			return null;
		Element e = first(mIssues.get(id), name);
		return e == null ? header().append('<').append(name).append("/>").toString() : xml(e, null);
	}

	/** media.php?id_issue=-N: the video (type 2) and audio (type 5) links of the issue's pages. */
	private static String media(Map<String, String> q) {
		Integer id = issue(q, "id_issue");
		if (id == null)
			return null;
		StringBuilder video = new StringBuilder(), audio = new StringBuilder();
		for (Element page : children(mIssues.get(id), "page"))
			for (Element link : descendants(page, "*")) {
				String type = link.getAttribute("type");
				if (!type.equals("2") && !type.equals("5"))
					continue;
				StringBuilder sb = type.equals("2") ? video : audio;
				sb.append("<item sequential_page=\"").append(page.getAttribute("sequential_page"))
					.append("\" link_id=\"").append(link.getAttribute("link_id"))
					.append(type.equals("2") ? "\" mp4_url=\"" + esc(link.getAttribute("mp4_url")) : "\" url=\"" + esc(link.getAttribute("url")))
					.append("\" popup=\"").append(link.getAttribute("popup").equals("true"))
					.append("\" name=\"").append(esc(link.getAttribute("description"))).append("\"/>");
			}
		return header().append("<richmedia><video>").append(video).append("</video><audio>").append(audio)
				.append("</audio></richmedia>").toString();
	}

	/** keywords.php?id_issue=-N: every page's words (its text, its articles) for offline search. */
	private static String keywords(Map<String, String> q) {
		Integer id = issue(q, "id_issue");
		if (id == null)
			return null;
		Element issue = mIssues.get(id);
		StringBuilder sb = header().append("<searches issue_name=\"").append(esc(issue.getAttribute("issueName")))
				.append("\" publication_name=\"").append(esc(issue.getAttribute("publicationName"))).append("\">");
		for (Element page : children(issue, "page"))
			sb.append("<search page=\"").append(page.getAttribute("sequential_page")).append("\" pic_url=\"")
				.append(esc(page.getAttribute("thumb"))).append("\" title=\"").append(esc(pageTitle(issue, page))).append("\">")
				.append(esc(pageWords(issue, page))).append("</search>");
		return sb.append("</searches>").toString();
	}

	/** search.php?scope=issue|all&id_issue=N&mode=all|any|phrase&keyword=k: the pages whose words match. */
	private static String search(Map<String, String> q) {
		Integer id = issue(q, "id_issue");
		boolean all = "all".equals(q.get("scope"));
		if (id == null && !all)
			return null;
		String keyword = q.get("keyword").trim().toLowerCase(Locale.US);
		List<String> terms = Arrays.asList(keyword.split("\\s+"));
		StringBuilder sb = header().append("<searches>");
		for (Element issue : mIssues.values()) {
			if (!all && !issue.getAttribute("issueid").equals(String.valueOf(id)))
				continue;
			for (Element page : children(issue, "page")) {
				String words = pageWords(issue, page);
				String lower = " " + words.toLowerCase(Locale.US).replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
				List<String> hits = new ArrayList<String>();
				for (String t : terms)
					if (lower.contains(" " + t + " "))
						hits.add(t);
				boolean match = keyword.length() > 0 && ("phrase".equals(q.get("mode")) ? lower.contains(" " + keyword + " ")
						: "any".equals(q.get("mode")) ? hits.size() > 0 : hits.size() == terms.size());
				if (!match)
					continue;
				String seq = page.getAttribute("sequential_page");
				sb.append("<search issueid=\"").append(issue.getAttribute("issueid")).append("\" page=\"").append(seq)
					.append("\" title=\"").append(esc(pageTitle(issue, page))).append("\" pic_url=\"").append(esc(page.getAttribute("thumb")))
					.append("\" issue_name=\"").append(esc(issue.getAttribute("issueName")))
					.append("\" publication_name=\"").append(esc(issue.getAttribute("publicationName"))).append("\">")
					.append(esc(words.length() > 120 ? words.substring(0, 120) + "..." : words));
				for (String h : hits)
					sb.append("<word page=\"").append(seq).append("\">").append(esc(h)).append("</word>");
				sb.append("</search>");
			}
		}
		return sb.append("</searches>").toString();
	}

	/** rollovers.php?id=P: the rollovers of page P (any issue). */
	private static String rollovers(Map<String, String> q) {
		String pageId = q.get("id");
		boolean known = false;
		StringBuilder sb = header().append("<rollovers>");
		for (Element issue : mIssues.values()) {
			for (Element page : children(issue, "page"))
				known |= page.getAttribute("id").equals(pageId);
			for (Element r : descendants(issue, "rollover"))
				if (text(first(r, "page_id")).equals(pageId))
					sb.append(element(r));
		}
		return known ? sb.append("</rollovers>").toString() : null;
	}

	/** slideshow.php / overlay.php ?id=L: the document of link L (a <slideshow> or <HTML5Overlays> of its issue). */
	private static String linkDocument(Map<String, String> q, String name) {
		for (Element issue : mIssues.values())
			for (Element e : children(issue, name))
				if (e.getAttribute("link_id").equals(q.get("id")))
					return xml(e, null);
		return null;
	}

	/** subscriptions.php?id_publication=M or ?id_issue=-N: the subscriptions offered (none for a free issue). */
	private static String subscriptions(Map<String, String> q) {
		Integer id = null;
		if (q.get("id_publication") != null) {
			if (!q.get("id_publication").equals(mPublication.getAttribute("id")))
				return null;
		} else if ((id = issue(q, "id_issue")) == null)
			return null;
		StringBuilder sb = header().append("<subscriptions>");
		if (id == null || first(mArchiveEntries.get(id), "settings") != null)
			for (Element s : descendants(mPublication, "subscription"))
				if (id == null || offered(s, id))
					sb.append(element(s));
		return sb.append("</subscriptions>").toString();
	}

	private static Element subscription(String id) {
		for (Element s : descendants(mPublication, "subscription"))
			if (s.getAttribute("id").equals(id))
				return s;
		return null;
	}

	private static boolean offered(Element subscription, int issueId) {
		return subscription != null && (subscription.getAttribute("owner_type").equals("publication")
				|| subscription.getAttribute("owner_id").equals(String.valueOf(issueId)));
	}

	/**
	 * POST subscription_import.php, body (as SubscriptionQuestionnaireAndBuyProcessor sends it)
	 * <subscription_import subscription_id="S" purchase_token="T" ...><FIELD>value</FIELD>...</subscription_import>.
	 * Needs a known subscription and a purchase token (the answers are left out when the questionnaire is skipped
	 * or a purchase is restored); the token then opens the subscription's issues through iLogin ...&receipt_id=T.
	 */
	private static String subscriptionImport(HttpExchange ex) throws Exception {
		if (!ex.getRequestMethod().equals("POST"))
			throw new IllegalArgumentException("POST expected");
		Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())).getDocumentElement();
		Element s = subscription(doc.getAttribute("subscription_id"));
		if (s == null)
			return null;
		String receipt = doc.getAttribute("purchase_token");
		if (receipt.length() == 0)
			throw new IllegalArgumentException("purchase_token missing");
		synchronized (mImportedReceipts) {
			if (!mImportedReceipts.containsKey(receipt))
				mImportedReceipts.put(receipt, new String[] { String.valueOf(6001 + mImportedReceipts.size()), s.getAttribute("id") });
			return header().append("<subscription_import result=\"ok\" subscription_id=\"").append(s.getAttribute("id"))
					.append("\" receipt_id=\"").append(esc(receipt)).append("\" reader_id=\"")
					.append(mImportedReceipts.get(receipt)[0]).append("\"/>").toString();
		}
	}

	/** html_helpers/product.php?rid=R&i=N...: the product page of rollover R. */
	private static String product(Map<String, String> q) {
		for (Element issue : mIssues.values())
			for (Element r : descendants(issue, "rollover"))
				if (text(first(r, "id")).equals(q.get("rid")))
					return page(text(first(r, "title")), "<p>" + esc(text(first(r, "description_long"))) + "</p><p>Price: "
							+ esc(text(first(r, "price"))) + "</p><p><a href=\"" + esc(text(first(r, "purchase_url"))) + "\">Buy now</a></p>");
		return null;
	}

	/** login.php?btx_hl=1&i=N: the web subscription page for issue N. */
	private static String webSubscription(Map<String, String> q) {
		Integer id = issue(q, "i");
		if (id == null)
			return null;
		StringBuilder list = new StringBuilder("<ul>");
		for (Element s : descendants(mPublication, "subscription"))
			if (offered(s, id))
				list.append("<li>").append(esc(s.getAttribute("description"))).append(": ").append(esc(s.getAttribute("price"))).append("</li>");
		return page("Subscribe to " + mArchiveEntries.get(id).getAttribute("issue_name"), list.append("</ul>").toString());
	}

	// ---- helpers ----

	/** The known issue id given (negated or not) in parameter name, else null. */
	private static Integer issue(Map<String, String> q, String name) {
		String v = q.get(name);
		Integer id = v == null ? null : Math.abs(Integer.parseInt(v));
		return id != null && mIssues.containsKey(id) ? id : null;
	}

	/** The page's words: its own text, then titles and texts of the articles on it. */
	private static String pageWords(Element issue, Element page) {
		StringBuilder sb = new StringBuilder(text(first(page, "text")));
		for (Element c : descendants(issue, "content"))
			if (c.getAttribute("page").equals(page.getAttribute("sequential_page")))
				sb.append(' ').append(c.getAttribute("title")).append(' ').append(text(c).replaceAll("<[^>]*>", " "));
		return sb.toString().replaceAll("\\s+", " ").trim();
	}

	private static String pageTitle(Element issue, Element page) {
		for (Element c : descendants(issue, "content"))
			if (c.getAttribute("page").equals(page.getAttribute("sequential_page")))
				return c.getAttribute("title");
		return page.getAttribute("name");
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		switch (ext) {
		case "png": return "image/png";
		case "jpg": return "image/jpeg";
		case "pdf": return "application/pdf";
		case "mp3": return "audio/mpeg";
		case "mp4": return "video/mp4";
		case "html": return HTML;
		case "css": return "text/css";
		case "xml": return XML;
		default: return "application/octet-stream";
		}
	}

	private static Element load(File f) throws IOException {
		try {
			String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("~/", BASE_URL);
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Can't read " + f, e);
		}
	}

	private static StringBuilder header() {
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}

	/** The element as an XML document, leaving out descendants named in skip. */
	private static String xml(Node n, Set<String> skip) {
		StringBuilder sb = header();
		write(sb, n, skip);
		return sb.toString();
	}

	private static String element(Node n) {
		StringBuilder sb = new StringBuilder();
		write(sb, n, null);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Node n, Set<String> skip) {
		if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
			if (n.getNodeValue().trim().length() > 0) // the data files' indentation is left out
				sb.append(esc(n.getNodeValue()));
		} else if (n.getNodeType() == Node.ELEMENT_NODE && (skip == null || !skip.contains(n.getNodeName()))) {
			sb.append('<').append(n.getNodeName());
			attrs(sb, (Element) n);
			if (!n.hasChildNodes()) {
				sb.append("/>");
				return;
			}
			sb.append('>');
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
				write(sb, c, skip);
			sb.append("</").append(n.getNodeName()).append('>');
		}
	}

	private static void attrs(StringBuilder sb, Element e) {
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++)
			sb.append(' ').append(a.item(i).getNodeName()).append("=\"").append(esc(a.item(i).getNodeValue())).append('"');
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String text(Element e) {
		return e == null ? "" : e.getTextContent().trim();
	}

	private static Element first(Element parent, String name) {
		List<Element> l = children(parent, name);
		return l.isEmpty() ? null : l.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> l = new ArrayList<Element>();
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(name))
				l.add((Element) c);
		return l;
	}

	private static List<Element> descendants(Element parent, String name) {
		List<Element> l = new ArrayList<Element>();
		NodeList nl = parent.getElementsByTagName(name);
		for (int i = 0; i < nl.getLength(); i++)
			l.add((Element) nl.item(i));
		return l;
	}
}
