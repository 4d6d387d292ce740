// Stand-in for the web sites the app fetches from, which cannot be had here: 3g.dict.cn,
// www.vocab-site.example, www.iciba.com, res.iciba.com, www.jszx100.com, bcs.duapp.com,
// cn.bing.com, www.zdic.net, hanyu.iciba.com, www.vocab-source.example, sync.vocabapp.example,
// quiz-server.example and auth.learnsite.example. One small HTTP server on 127.0.0.1:80
// (stubs/hosts points those names here) answers each by its Host header and path, computing
// every answer from the request and the data files in stubs/sites/data.
package stubsites;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubSites {
	static final Path DATA = Paths.get("stubs/sites/data");
	/** The fields each kind of record has, its kind included. */
	static final Map<String, Integer> FIELDS = Map.of("en", 10, "zi", 5, "ci", 7, "cy", 7, "version", 2, "user", 4, "exam", 5);
	static final Map<String, String[]> dict = new HashMap<>();
	static final Map<String, String[]> sites = new HashMap<>();
	static final List<String[]> exams = new ArrayList<>();
	static Connection sync, quiz;
	static ServerSocket server;

	/** Starts the sites once; later calls return at once. */
	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		for (String[] f : records("dict.txt"))
			dict.put(f[0] + ":" + f[1], f);
		for (String[] f : records("sites.txt")) {
			if (f[0].equals("exam"))
				exams.add(f);
			else
				sites.put(f[0] + (f[0].equals("user") ? ":" + f[2] : ""), f);
		}
		sync = new org.h2.Driver().connect("jdbc:h2:mem:sync;MODE=MySQL;DB_CLOSE_DELAY=-1", new java.util.Properties());
		sync.createStatement().execute("create table save(userid int, word varchar(100), firsttime varchar(20), nexttime varchar(20),"
				+ " lasttime varchar(20), validtime varchar(30), showcount varchar(10), primary key(userid, word))");
		quiz = new org.h2.Driver().connect("jdbc:h2:mem:quiz;MODE=MySQL;DB_CLOSE_DELAY=-1", new java.util.Properties());
		quiz.createStatement().execute("create table exam(id int primary key, body varchar(200), question varchar(400), answer varchar(200), type varchar(20))");
		keepQuestions(exams.size());
		server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** The lines of a data file that are not comments, split into their fields, empty ones kept. */
	static List<String[]> records(String file) throws Exception {
		List<String[]> records = new ArrayList<>();
		for (String line : Files.readAllLines(DATA.resolve(file)))
			if (!line.startsWith("#") && !line.isEmpty()) {
				String[] fields = line.split("\\s*\\|\\s*", -1);
				if (!FIELDS.getOrDefault(fields[0], -1).equals(fields.length))
					throw new IllegalStateException(file + ": " + fields[0] + " needs " + FIELDS.get(fields[0]) + " fields: " + line);
				records.add(fields);
			}
		return records;
	}

	/** Hands the quiz table fewer rows than a quiz needs, or all of them again. */
	public static void keepQuestions(int count) throws Exception {
		quiz.createStatement().execute("delete from exam");
		PreparedStatement ps = quiz.prepareStatement("insert into exam values(?,?,?,?,?)");
		for (int i = 0; i < Math.min(count, exams.size()); i++) {
			String[] e = exams.get(i);
			ps.setInt(1, i + 1);
			ps.setString(2, e[2]);
			ps.setString(3, e[3]);
			ps.setString(4, e[4]);
			ps.setString(5, e[1]);
			ps.execute();
		}
	}

	static String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				b.write(c);
		return b.toString("UTF-8");
	}

	static void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			String request = readLine(in);
			String host = "";
			int length = 0;
			for (String h; !(h = readLine(in)).isEmpty();) {
				int colon = h.indexOf(':');
				String name = h.substring(0, colon).trim().toLowerCase();
				if (name.equals("host"))
					host = h.substring(colon + 1).trim().replaceAll(":\\d+$", "");
				if (name.equals("content-length"))
					length = Integer.parseInt(h.substring(colon + 1).trim());
			}
			byte[] form = in.readNBytes(length);
			String target = request.substring(request.indexOf(' ') + 1, request.lastIndexOf(' '));
			int qm = target.indexOf('?');
			String path = URLDecoder.decode((qm < 0 ? target : target.substring(0, qm)).replace("+", "%2B"), "UTF-8");
			Map<String, String> q = params(qm < 0 ? "" : target.substring(qm + 1));
			q.putAll(params(new String(form, StandardCharsets.UTF_8)));
			Object body = answer(host, path, q);
			byte[] bytes = body == null ? "not found".getBytes(StandardCharsets.UTF_8)
					: body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
			OutputStream out = socket.getOutputStream();
			out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: "
					+ (body instanceof byte[] ? "application/octet-stream" : "text/html; charset=utf-8") + "\r\nContent-Length: "
					+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(bytes);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static Map<String, String> params(String query) throws Exception {
		Map<String, String> m = new HashMap<>();
		for (String p : query.split("&")) {
			int eq = p.indexOf('=');
			if (eq > 0)
				m.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
		}
		return m;
	}

	/** The answer for one request: a String page, the bytes of a file, or null for 404. */
	static Object answer(String host, String path, Map<String, String> q) throws Exception {
		switch (host) {
		case "3g.dict.cn":
			return dictPage(q.getOrDefault("q", ""));
		case "www.vocab-site.example":
			if (path.equals("/android/version.txt"))
				return sites.get("version")[1] + "\n";
			String[] w = dict.get("en:" + q.getOrDefault("word", ""));
			if (w == null)
				return null;
			return "<wordlib>" + (w[7].isEmpty() ? "" : "<same>" + w[7] + "</same>") + "<enen>" + w[8] + "</enen></wordlib>";
		case "www.iciba.com":
			String word = path.substring(1);
			return "<html><body><h1>" + word + "</h1>" + (sound(word) ? "<a href=\"http://res.iciba.com/resource/amp3/1/0/"
					+ word + ".mp3\">play</a>" : "") + "</body></html>";
		case "res.iciba.com":
		case "www.jszx100.com":
			String name = path.substring(path.lastIndexOf('/') + 1).replace(".mp3", "");
			return sound(name) ? Files.readAllBytes(DATA.resolve("silence.mp3")) : null;
		case "bcs.duapp.com":
			String pic = path.substring(path.lastIndexOf('/') + 1).replace("_1.jpg", "");
			return picture(pic) ? Files.readAllBytes(DATA.resolve(pic + ".jpg")) : null;
		case "cn.bing.com":
			String key = q.getOrDefault("q", "");
			return "<div class=\"imgpt\">" + (picture(key) ? "<img class=\"mimg\" src=\"http://bcs.duapp.com/ws-image/" + key.charAt(0) + "/"
					+ key + "_1.jpg\" />" : "") + "</div>";
		case "www.zdic.net":
			return charPage(URLDecoder.decode(path.replace("/zd/zi/", "").replace(".htm", "").replace("Zdic", "%"), "UTF-8"));
		case "hanyu.iciba.com":
			return wordPage(path);
		case "www.vocab-source.example":
			Path books = DATA.resolve("books");
			if (path.endsWith("/list.asp")) {
				StringBuilder list = new StringBuilder();
				for (String f : new TreeSet<>(List.of(books.toFile().list())))
					list.append(f).append("\n");
				return list.toString();
			}
			Path book = books.resolve(path.substring(path.lastIndexOf('/') + 1));
			return Files.exists(book) ? new String(Files.readAllBytes(book), StandardCharsets.UTF_8) : null;
		case "sync.vocabapp.example":
			if (path.equals("/saveword.php"))
				return save(q.get("userid"), q.getOrDefault("words", ""));
			return rows(sync, q.get("sql"));
		case "quiz-server.example":
			return rows(quiz, q.get("sql"));
		case "auth.learnsite.example":
			String[] user = sites.get("user:" + q.getOrDefault("username", ""));
			return user != null && user[3].equals(q.get("password")) ? "<id>" + user[1] + "</id>" : "0";
		default:
			return null;
		}
	}

	static boolean sound(String word) {
		String[] w = dict.get("en:" + word);
		return w != null && w[9].contains("sound");
	}

	static boolean picture(String word) {
		String[] w = dict.get("en:" + word);
		return w != null && w[9].contains("picture");
	}

	static String dictPage(String word) {
		String[] w = dict.get("en:" + word);
		if (w == null)
			return "<html><body><div class=\"nfo\">没有找到“" + word + "”的释义</div></body></html>";
		String pos = Map.of("n", "名词", "v", "动词", "adj", "形容词", "adv", "副词").get(w[4]);
		StringBuilder p = new StringBuilder("<html><body>\n<div class=\"phonetic\"><span>" + w[2] + "</span>\n</div>\n");
		p.append("<div class=\"exp\">").append(w[3].replace(";", "<br/>")).append("</div>\n");
		p.append("<section class=\"stbox\">\n<h3>例句与用法</h3>\n<div>■用作").append(pos).append("</div>\n");
		for (String ex : w[5].split(";;")) {
			String[] pair = ex.split("=");
			Matcher m = Pattern.compile("(?i)\\b" + Pattern.quote(word) + "\\w*").matcher(pair[0]);
			p.append("<p>").append(m.replaceAll("<em class=hot>$0</em>")).append("<br/>").append(pair[1]).append("</p>\n");
		}
		p.append("</section>\n<p class=\"transformc\">");
		for (String f : w[6].split(" "))
			if (!f.isEmpty())
				p.append("变形：<a href=\"/s.php?q=").append(f).append("\">").append(f).append("</a>&nbsp;");
		return p.append("</p>\n</body></html>").toString();
	}

	static String charPage(String c) {
		String[] z = dict.get("zi:" + c);
		if (z == null)
			return null;
		StringBuilder p = new StringBuilder("<html><body><h1>" + c + "</h1>\n");
		for (String word : z[4].split(","))
			p.append("<a href=\"/c/").append(word).append(".htm\" class=cz>").append(word).append("</A> ");
		p.append("\n<div>基本解释</div>\n<span class=\"dicpy\">").append(z[2]).append("<script>spz(\"").append(z[2]).append("\");</script></span>\n");
		for (String ex : z[3].split(";"))
			p.append("<p class=\"zdct1\">").append(ex).append("</p>\n");
		return p.append("<div>详细解释</div>\n</body></html>").toString();
	}

	static String wordPage(String path) throws Exception {
		String[] parts = path.split("/");
		String word = parts[parts.length - 1];
		String[] c = dict.get("ci:" + word), y = dict.get("cy:" + word);
		if (parts.length == 3) {
			String kind = c != null ? "cizu" : y != null ? "chengyu" : null;
			return "<html><head>" + (kind == null ? "" : "<meta http-equiv=\"refresh\" content=\"0;url=/hy/" + kind + "/"
					+ URLEncoder.encode(word, "UTF-8") + "\">") + "</head><body>" + word + "</body></html>";
		}
		if (parts[2].equals("cizu") && c != null)
			return "<div class=\"js12\"><font color=\"#008097\">" + c[2] + "</font></div>\n<span class=\"js212\"></span>" + c[3]
					+ "<br/>\n<span>[例句]&nbsp;&nbsp;</span>" + c[4] + "<br/>\n<span>[同义]&nbsp;&nbsp;</span>" + c[5]
					+ "<br/>\n<span>[反义]&nbsp;&nbsp;</span>" + c[6] + "<br/>\n";
		if (parts[2].equals("chengyu") && y != null)
			return "<div class=\"cy12\">" + y[2] + "</div>\n<ul><li><span>[释义]&nbsp;&nbsp;</span>" + y[3]
					+ "</li>\n<li><span>[近义]&nbsp;&nbsp;</span><a href=\"/cy/" + y[5] + "/\">" + y[5]
					+ "</a></li>\n<li><span>[反义]&nbsp;&nbsp;</span><a href=\"/cy/" + y[6] + "/\">" + y[6]
					+ "</a></li>\n<li><span>[例句]&nbsp;&nbsp;</span>" + y[4] + "</li></ul>\n";
		return null;
	}

	/** Stores each line key,nexttime,showcount,firsttime,lasttime,validday of the user, one row a word. */
	static synchronized String save(String userid, String words) throws Exception {
		PreparedStatement del = sync.prepareStatement("delete from save where userid=? and word=?");
		PreparedStatement ins = sync.prepareStatement("insert into save values(?,?,?,?,?,?,?)");
		int n = 0;
		for (String line : words.split("\n")) {
			String[] f = line.split(",", -1);
			if (f.length != 6)
				continue;
			del.setInt(1, Integer.parseInt(userid));
			del.setString(2, f[0]);
			del.execute();
			String[] v = { f[0], f[3], f[1], f[4], f[5], f[2] };
			ins.setInt(1, Integer.parseInt(userid));
			for (int i = 0; i < v.length; i++)
				ins.setString(i + 2, v[i].equals("null") ? "0000-00-00 00:00:00" : v[i]);
			ins.execute();
			n++;
		}
		return "ok " + n;
	}

	/** Runs the query it is given: rows joined by <||>, fields by <|>. */
	static synchronized String rows(Connection db, String sql) throws Exception {
		StringBuilder out = new StringBuilder();
		try (ResultSet rs = db.createStatement().executeQuery(sql)) {
			int cols = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				if (out.length() > 0)
					out.append("<||>");
				for (int i = 1; i <= cols; i++)
					out.append(i > 1 ? "<|>" : "").append(rs.getString(i) == null ? "" : rs.getString(i));
			}
		}
		return out.toString();
	}
}
