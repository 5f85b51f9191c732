// Stub: a small working replacement of the publisher's content server (test and start only; JDK only).
// Every answer is built per request from data.txt beside this class; formats: shared PROTOCOL.md.
package com.galtero.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds an in-memory tree of Node records from the data.txt resource beside this class, with each
 * line attached under the latest node of its parent kind: issues and offers under the magazine,
 * pages and advertisers under an issue, fields under an offer, links under the latest interstitial
 * of the current page or else the page, and other kinds under a page. The tree is read-only once
 * the constructor returns, and start must run before stop, since start creates the server and pool
 * that stop shuts down and also sets the base URL that turns "$" values into absolute links. Each
 * request goes from handle to answer, which routes on the path and either writes XML from the tree
 * or generates PNG, PDF or small media bytes on the fly. A null answer or a RuntimeException
 * becomes a 404 with an error element. registerReader and registerCoupon fill the maps that auth
 * checks, and the statistics and subscription-import lists record what clients sent so callers can
 * inspect it.
 */
public class StubServer {
	public static final int PORT = 8431;

	static class Node {
		String kind;
		Node up;
		Map<String, String> a = new LinkedHashMap<String, String>();
		List<Node> kids = new ArrayList<Node>();

		String g(String k) { return a.containsKey(k) ? a.get(k) : ""; }

		int i(String k) { return Integer.parseInt(a.get(k)); }

		List<Node> k(String kind) {
			List<Node> r = new ArrayList<Node>();
			for (Node n : kids) if (n.kind.equals(kind)) r.add(n);
			return r;
		}
	}

	private Node mag;
	private final Map<Integer, Node> issues = new LinkedHashMap<Integer, Node>();
	private final Map<Integer, Node> pages = new HashMap<Integer, Node>();
	private final Set<String> media = new HashSet<String>();
	private final Map<String, String[]> readers = new HashMap<String, String[]>();
	private final Set<String> coupons = new HashSet<String>();
	private final List<String> stats = new CopyOnWriteArrayList<String>();
	private final List<String> imports = new CopyOnWriteArrayList<String>();
	private HttpServer server;
	private ExecutorService pool;
	private String base;

	public StubServer() throws IOException {
		Scanner in = new Scanner(StubServer.class.getResourceAsStream("data.txt"), "UTF-8");
		Map<String, Node> last = new HashMap<String, Node>();
		while (in.hasNextLine()) {
			String line = in.nextLine().trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|");
			Node n = new Node();
			n.kind = f[0];
			for (int i = 1; i < f.length; i++) {
				int e = f[i].indexOf('=');
				String v = f[i].substring(e + 1);
				n.a.put(f[i].substring(0, e), v);
				if (v.startsWith("$media/") || v.startsWith("media/")) media.add(v.substring(v.indexOf("media/")));
			}
			String up = n.kind.equals("link") ? (last.containsKey("inter") ? "inter" : "page")
					: n.kind.matches("issue|offer") ? "magazine" : n.kind.matches("page|advertiser") ? "issue"
					: n.kind.equals("field") ? "offer" : "page";
			if (n.kind.equals("magazine")) mag = n;
			else {
				n.up = last.get(up);
				if (n.kind.equals("page")) {
					n.a.put("index", "" + n.up.k("page").size());
					last.remove("inter");
				}
				n.up.kids.add(n);
			}
			last.put(n.kind, n);
			if (n.kind.equals("issue")) issues.put(n.i("id"), n);
			if (n.kind.matches("page|inter")) pages.put(n.i("id"), n);
		}
		in.close();
	}

	public void start(int port) throws IOException {
		base = "http://localhost:" + port + "/";
		pool = Executors.newFixedThreadPool(4);
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Lets the reader (login, password) read the paid issue; returns the reader id the server gives. */
	public synchronized int registerReader(int issueId, String login, String password) {
		int id = 1001 + readers.size();
		readers.put(issueId + "/" + login, new String[] {password, "" + id});
		return id;
	}

	public synchronized void registerCoupon(int issueId, String code) {
		coupons.add(issueId + "/" + code);
	}

	/** Query strings of the statistics reports received, in order. */
	public List<String> statsReports() {
		return stats;
	}

	/** Bodies of the subscription imports received, in order. */
	public List<String> subscriptionImports() {
		return imports;
	}

	public static void main(String[] args) throws IOException {
		new StubServer().start(PORT);
		System.out.println("Stub server on http://localhost:" + PORT + "/ (stop with Ctrl-C)");
	}

	private void handle(HttpExchange x) throws IOException {
		String p = x.getRequestURI().getPath();
		byte[] b = null;
		try {
			b = answer(p, query(x.getRequestURI().getRawQuery()), x);
		} catch (RuntimeException e) {
			b = null;
		}
		String ext = p.substring(p.lastIndexOf('.') + 1);
		String type = ext.equals("png") ? "image/png" : ext.equals("pdf") ? "application/pdf"
				: ext.equals("mp3") ? "audio/mpeg" : ext.equals("mp4") ? "video/mp4"
				: ext.equals("swf") ? "application/x-shockwave-flash"
				: html(p) ? "text/html; charset=utf-8" : "text/xml; charset=utf-8";
		x.getResponseHeaders().set("Content-Type", b == null ? "text/plain" : type);
		int code = b == null ? 404 : 200;
		if (b == null) b = ("<error>" + esc(p) + "</error>").getBytes(StandardCharsets.UTF_8);
		if (x.getRequestMethod().equals("HEAD")) {
			x.getResponseHeaders().set("Content-Length", "" + b.length);
			x.sendResponseHeaders(code, -1);
		} else {
			x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
		}
		x.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) for (String kv : raw.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private byte[] answer(String p, Map<String, String> q, HttpExchange x) throws IOException {
		if (p.equals("/xml/subscription_import/")) {
			imports.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			return new byte[0];
		}
		if (p.equals("/stats")) {
			stats.add(x.getRequestURI().getQuery());
			return new byte[0];
		}
		if (p.equals("/help.png")) return png(480, 640, 0x455A64);
		if (p.startsWith("/media/")) return media.contains(p.substring(1)) ? file(p) : null;
		String is = q.containsKey("i") ? q.get("i") : q.get("id_issue");
		Node issue = is == null ? null : issues.get(Math.abs(Integer.parseInt(is)));
		if (p.equals("/pub/subscriptions")) return issue == null ? null : xml(subscriptions(issue));
		if (html(p)) return utf("<html><body><h1>" + esc(p) + "</h1></body></html>");
		if (p.equals("/issues")) return mag.g("mid").equals(q.get("id_magazine")) ? xml(issueList()) : null;
		if (p.equals("/search")) return xml(search(q.get("q"), q.get("in"), "1".equals(q.get("mode")), issue));
		String[] f = p.split("[/._]");
		if (f.length >= 4) {
			Node n = pages.get(Integer.parseInt(f[2]));
			Node c = issues.get(Integer.parseInt(f[2]));
			if (f[1].equals("cover") && c != null) {
				int w = f.length == 5 ? 320 : c.i("w");
				return png(w, w * c.i("h") / c.i("w"), hex(c.g("color")));
			}
			if (n == null) return null;
			Node ni = issueOf(n);
			if (f[1].equals("img")) return png(ni.i("w"), ni.i("h"), hex(n.g("color")));
			if (f[1].equals("thumb")) return png(96, 96 * ni.i("h") / ni.i("w"), hex(n.g("color")));
			if (f[1].equals("pdf")) return pdf(ni.i("w"), ni.i("h"), hex(n.g("color")));
			return null;
		}
		if (issue == null) return null;
		if (p.equals("/issue")) return xml(issueXml(issue));
		if (p.equals("/links")) return xml(links(issue, pages.get(Integer.parseInt(q.get("id")))));
		if (p.equals("/contents")) return xml(contents(issue));
		if (p.equals("/advertisers")) return xml(advertisers(issue));
		if (p.equals("/media")) return xml(mediaList(issue));
		if (p.equals("/keywords")) return xml(keywords(issue));
		if (p.equals("/auth")) return xml(auth(issue, q));
		return null;
	}

	private static Node issueOf(Node n) {
		while (!n.kind.equals("issue")) n = n.up;
		return n;
	}

	private String v(String s) {
		return s.startsWith("$") ? base + s.substring(1) : s;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Appends the name/value pairs as attributes, $ values made absolute. */
	private StringBuilder at(StringBuilder b, String... kv) {
		for (int i = 0; i < kv.length; i += 2) b.append(' ').append(kv[i]).append("=\"").append(esc(v(kv[i + 1]))).append('"');
		return b;
	}

	/** Opens an element with the attributes; the caller closes it. */
	private StringBuilder el(StringBuilder b, String tag, String... kv) {
		return at(b.append('<').append(tag), kv);
	}

	private StringBuilder copy(StringBuilder b, Node n, String... keys) {
		for (String k : keys) at(b, k, n.g(k));
		return b;
	}

	private static boolean html(String p) {
		return p.matches("/(web|share)/.*|/pub/.*\\..*");
	}

	private static byte[] utf(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] xml(StringBuilder b) {
		return utf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + b);
	}

	private StringBuilder issueList() {
		StringBuilder b = el(new StringBuilder(), "magazine", "mid", mag.g("mid"), "name", mag.g("name"), "rightToLeft", "0",
				"printerid", mag.g("printerid"), "publisherid", mag.g("publisherid"), "reportGeo", "0", "news", "",
				"news_url", "", "news_icon", "", "iphone_url", "", "ipad_url", "", "iphone_apple_identifier", "",
				"ipad_apple_identifier", "").append(">\n");
		int order = 1;
		for (Node i : issues.values()) {
			String id = i.g("id");
			el(b, "issue", "issue_id", id, "issue_name", i.g("name"), "img", "$cover/" + id + ".png",
					"img_320", "$cover/" + id + "_320.png", "url", "$web/" + id, "order_index", "" + order++,
					"deleted", "0", "active", "1", "rightToLeft", "1".equals(i.g("rtl")) ? "1" : "0", "pub_url", "$",
					"email", mag.g("email"), "description", i.g("description"), "issue_code", i.g("code"),
					"pIssueId", "0", "altIssueId", "0").append("/>\n");
		}
		return b.append("</magazine>\n");
	}

	private void pageAttrs(StringBuilder b, Node n, Node i) {
		String id = n.g("id");
		at(b, "id", id, "width", i.g("w"), "height", i.g("h"), "url", "$img/" + id + ".png",
				"thumb", "$thumb/" + id + ".png", "pdf", "$pdf/" + id + ".pdf");
	}

	private StringBuilder issueXml(Node i) {
		String id = i.g("id");
		StringBuilder b = el(new StringBuilder(), "issue", "issueid", id, "magazineid", mag.g("mid"),
				"publisherid", mag.g("publisherid"), "printerid", mag.g("printerid"), "issueName", i.g("name"),
				"publicationName", mag.g("name"), "images_width", i.g("w"), "images_height", i.g("h"),
				"rightToLeft", "" + "1".equals(i.g("rtl")), "offline_search", "keywords?id_issue=-" + id,
				"publisher_mail", mag.g("email"), "news", i.g("news"), "news_url", i.g("news_url"),
				"news_icon", i.g("news_icon"), "omnitureActive", "false", "Analytics_URL", "$stats",
				"subscription", "false", "bookmarkActive", "true").append(">\n");
		for (Node n : i.k("page")) {
			int seq = n.i("index") + 1;
			el(b, "page", "sequential_page", "" + seq, "sequence", "" + seq, "name", n.g("name"),
					"iphoneImage", "$img/" + n.g("id") + ".png");
			pageAttrs(b, n, i);
			b.append(">");
			for (Node s : n.k("inter")) {
				b.append("<interstitials>");
				pageAttrs(b.append("<Android"), s, i);
				b.append("/></interstitials>");
			}
			b.append("</page>\n");
		}
		return b.append("<search_type><type id=\"1\" name=\"This issue\" url=\"issue\"/>")
				.append("<type id=\"2\" name=\"All issues\" url=\"all\"/></search_type>\n</issue>\n");
	}

	private StringBuilder links(Node issue, Node page) {
		StringBuilder b = new StringBuilder("<links>\n");
		if (page != null && issueOf(page) == issue) for (Node l : page.k("link")) {
			b.append("<link");
			for (String k : l.a.keySet()) copy(b, l, k);
			if (!l.a.containsKey("alpha")) b.append(" alpha=\"40\"");
			if (!l.a.containsKey("color")) b.append(" color=\"0000FF\"");
			b.append("/>\n");
		}
		return b.append("</links>\n");
	}

	private StringBuilder contents(Node issue) {
		StringBuilder b = new StringBuilder("<contents>\n");
		for (Node p : issue.k("page"))
			for (Node c : p.k("article"))
				el(b, "content", "id", c.g("id"), "page", p.g("index"), "title", c.g("title"), "author", c.g("author"),
						"share_url", c.g("share_url")).append('>').append(esc(c.g("body"))).append("</content>\n");
		return b.append("</contents>\n");
	}

	private StringBuilder advertisers(Node issue) {
		StringBuilder b = new StringBuilder("<advertisers>\n");
		for (Node a : issue.k("advertiser")) {
			copy(b.append("<advertiser"), a, "title", "url", "phone", "email").append('>');
			el(b, "link", "internal_page_no", a.g("page"), "url", "", "type", "1", "ad_id", a.g("ad_id"),
					"description", a.g("description")).append("/></advertiser>\n");
		}
		return b.append("</advertisers>\n");
	}

	private StringBuilder mediaList(Node issue) {
		StringBuilder b = new StringBuilder("<media>\n");
		for (Node p : issue.k("page"))
			for (Node l : p.k("link"))
				if (l.g("type").matches("2|5"))
					el(b, "item", "type", l.g("type"), "page", "" + (p.i("index") + 1), "link_id", l.g("link_id"),
							"title", l.g("description"), "url", l.g(l.g("type").equals("2") ? "mp4_url" : "url")).append("/>\n");
		return b.append("</media>\n");
	}

	/** The words of a page, each with the rectangle where it stands on the page. */
	private static String[] words(Node p) {
		return p.g("words").toLowerCase().split(" ");
	}

	private static String[] rect(int j, String w) {
		int y = 80 + 60 * j;
		return new String[] {"x1", "40", "y1", "" + y, "x2", "" + (40 + 20 * w.length()), "y2", "" + (y + 40)};
	}

	private StringBuilder hit(StringBuilder b, String tag, String page, int j, String w) {
		String[] r = rect(j, w);
		return el(b, tag, "page", page, r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
	}

	private StringBuilder keywords(Node issue) {
		Map<String, StringBuilder> m = new LinkedHashMap<String, StringBuilder>();
		for (Node p : issue.k("page")) {
			String[] ws = words(p);
			for (int j = 0; j < ws.length; j++) {
				if (!m.containsKey(ws[j])) m.put(ws[j], el(new StringBuilder(), "word", "text", ws[j]).append('>'));
				hit(m.get(ws[j]), "hit", p.g("index"), j, ws[j]).append("/>");
			}
		}
		StringBuilder b = new StringBuilder("<keywords>\n");
		for (StringBuilder w : m.values()) b.append(w).append("</word>\n");
		return b.append("</keywords>\n");
	}

	/** Pages holding all (or, with any, one) of the words of text, in the issue or, for "all", in every issue. */
	private StringBuilder search(String text, String in, boolean any, Node issue) {
		List<String> terms = Arrays.asList(text == null ? new String[0] : text.toLowerCase().trim().split("\\s+"));
		StringBuilder b = new StringBuilder("<results>\n");
		for (Node i : "all".equals(in) || issue == null ? issues.values() : Collections.singleton(issue))
			for (Node p : i.k("page")) {
				String[] ws = words(p);
				StringBuilder h = new StringBuilder();
				Set<String> found = new HashSet<String>();
				for (int j = 0; j < ws.length; j++)
					if (terms.contains(ws[j]) && !ws[j].isEmpty()) {
						found.add(ws[j]);
						hit(h, "word", p.g("index"), j, ws[j]).append('>').append(ws[j]).append("</word>");
					}
				if (found.isEmpty() || !any && found.size() < new HashSet<String>(terms).size()) continue;
				el(b, "result", "issueid", i.g("id"), "page", p.g("index"), "url_mag", "$web/" + i.g("id"),
						"title", p.g("name"), "pic", "$thumb/" + p.g("id") + ".png", "issue_name", i.g("name"),
						"publication_name", mag.g("name")).append("><text>").append(esc(p.g("words")))
						.append("</text>").append(h).append("</result>\n");
			}
		return b.append("</results>\n");
	}

	private synchronized StringBuilder auth(Node i, Map<String, String> q) {
		String id = i.g("id"), reader = "", coupon = "";
		boolean paid = "1".equals(i.g("paid"));
		String[] r = readers.get(id + "/" + q.get("login"));
		if (paid && r != null && r[0].equals(q.get("password"))) reader = r[1];
		else if (paid && q.get("coupon") != null && coupons.contains(id + "/" + q.get("coupon"))) coupon = q.get("coupon");
		return el(new StringBuilder(), "authorization", "free", "" + !paid, "reader_id", reader, "coupon", coupon,
				"preview_begin", paid ? i.g("preview_begin") : "0", "preview_pages", paid ? i.g("preview_pages") : "0",
				"payment", paid ? i.g("payment") : "false", "reg_url", i.g("reg_url")).append("/>\n");
	}

	private StringBuilder subscriptions(Node issue) {
		StringBuilder b = new StringBuilder("<subscriptions>\n");
		for (Node o : mag.k("offer")) {
			copy(b.append("<subscription"), o, "payment_method", "description", "price").append(">\n");
			el(b, "item", "issue_name", issue.g("name"), "publication_name", mag.g("name"),
					"subscription_type", o.g("subscription_type")).append("/>\n");
			for (Node f : o.k("field")) {
				copy(b.append("<field"), f, "name", "type", "description", "required").append('>');
				if (f.a.containsKey("values")) for (String s : f.g("values").split(",")) {
					String[] iv = s.split(":");
					el(b, "value", "id", iv[0], "name", iv[1]).append("/>");
				}
				b.append("</field>\n");
			}
			b.append("</subscription>\n");
		}
		return b.append("</subscriptions>\n");
	}

	private static int hex(String s) {
		return Integer.parseInt(s, 16);
	}

	/** Small files of the media types: a few silent MP3 frames, an MP4 file-type box, an empty SWF, a PNG icon. */
	private static byte[] file(String p) throws IOException {
		if (p.endsWith(".png")) return png(64, 64, 0x607D8B);
		byte[] b;
		if (p.endsWith(".mp3")) {
			b = new byte[417 * 4];
			for (int f = 0; f < b.length; f += 417) System.arraycopy(new byte[] {-1, -5, -112, 0}, 0, b, f, 4);
		} else if (p.endsWith(".mp4")) {
			b = utf("\0\0\0\030ftypisom\0\0\2\0isommp41\0\0\0\010free");
		} else if (p.endsWith(".swf")) {
			b = new byte[] {'F', 'W', 'S', 10, 15, 0, 0, 0, 0, 0, 12, 1, 0, 0, 0};
		} else return null;
		return b;
	}

	/** A solid-colour RGB PNG of w x h. */
	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(z);
		byte[] row = new byte[1 + 3 * w];
		for (int x = 0; x < w; x++) {
			row[1 + 3 * x] = (byte) (rgb >> 16);
			row[2 + 3 * x] = (byte) (rgb >> 8);
			row[3 + 3 * x] = (byte) rgb;
		}
		for (int y = 0; y < h; y++) d.write(row);
		d.close();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(o);
		out.write(new byte[] {-119, 'P', 'N', 'G', 13, 10, 26, 10});
		ByteArrayOutputStream hd = new ByteArrayOutputStream();
		DataOutputStream hdr = new DataOutputStream(hd);
		hdr.writeInt(w);
		hdr.writeInt(h);
		hdr.write(new byte[] {8, 2, 0, 0, 0});
		chunk(out, "IHDR", hd.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return o.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** A one-page PDF of w x h points filled with the page's colour. */
	static byte[] pdf(int w, int h, int rgb) {
		String s = String.format(Locale.US, "%.3f %.3f %.3f rg 0 0 %d %d re f", (rgb >> 16 & 255) / 255f,
				(rgb >> 8 & 255) / 255f, (rgb & 255) / 255f, w, h);
		String[] obj = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + w + " " + h + "]/Contents 4 0 R>>",
				"<</Length " + s.length() + ">>stream\n" + s + "\nendstream"};
		StringBuilder b = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
		for (int i = 0; i < obj.length; i++) {
			xref.append(String.format("%010d 00000 n \n", b.length()));
			b.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
		}
		int x = b.length();
		b.append(xref).append("trailer\n<</Size 5/Root 1 0 R>>\nstartxref\n").append(x).append("\n%%EOF\n");
		return utf(b.toString());
	}
}
