// Stand-in for OpenSubtitles' XML-RPC API (http://api.opensubtitles.org/xml-rpc, asked by
// OpensubtitleLib) and its subtitle downloads (fetched by SubtitleDownloadThread). It answers from
// the folder it is given, which holds subtitle files and the movies they belong to:
//   LogIn(user, pass, language, useragent)     -> {token, status}
//   SearchSubtitles(token, [{moviehash, moviebytesize} | {query}, ...])
//       -> {status, data: [{SubFileName, SubFormat, LanguageName, SubDownloadsCnt, SubDownloadLink}]}
//          (data false when nothing matches); a movie of the folder with that hash and size gives
//          the subtitles named after it ("film.srt", "film.en.srt" for film.mp4), a query the
//          subtitles whose names hold every word of it.
//   GET DOWNLOAD_PATH<name>.gz                 -> the subtitle file, gzipped
// Route it at RPC_PATH and DOWNLOAD_PATH. The calls are read and answered with Apache XML-RPC's
// parser and writer.
package com.talrolio.standin;

import org.apache.ws.commons.serialize.XMLWriterImpl;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.util.SAXParsers;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class OpenSubtitlesService implements StandInServer.Service {

	public static final String RPC_PATH = "/xml-rpc";
	public static final String DOWNLOAD_PATH = "/en/download/filead/";
	static final String DOWNLOAD_HOST = "dl.opensubtitles.org";

	/** The subtitle files it offers (text subtitles, served one by one). */
	static final String[] KINDS = {"srt", "ass", "ssa", "smi", "lrc", "sub"};

	/** A client's configuration and type factory serve the parser and the writer. */
	private static final XmlRpcClientConfigImpl CONFIG = new XmlRpcClientConfigImpl();
	private static final TypeFactory TYPES = new XmlRpcClient().getTypeFactory();

	private final File folder;
	private final Set<String> tokens = new HashSet<String>();
	private final Map<String, Integer> downloads = new HashMap<String, Integer>();
	private int logins;

	public OpenSubtitlesService(File folder) {
		this.folder = folder;
	}

	public synchronized StandInServer.Response handle(StandInServer.Request request) throws IOException {
		if (request.path.startsWith(DOWNLOAD_PATH))
			return download(request.path.substring(DOWNLOAD_PATH.length()));
		if (!request.path.equals(RPC_PATH) || !"POST".equals(request.method))
			return StandInServer.Response.text(404, "text/plain", "not found");
		XmlRpcRequestParser call = new XmlRpcRequestParser(CONFIG, TYPES);
		try {
			XMLReader reader = SAXParsers.newXMLReader();
			reader.setContentHandler(call);
			reader.parse(new InputSource(new ByteArrayInputStream(request.body)));
		} catch (Exception e) {
			return StandInServer.Response.text(400, "text/plain", "not XML-RPC: " + e);
		}
		String method = call.getMethodName();
		List<?> params = call.getParams();

		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		// Any user name, password, language and user agent are let in, and the token is kept for
		// good, unlike OpenSubtitles, which turns down bad credentials with 401 Unauthorized and
		// unregistered user agents with 414 Unknown User Agent, and drops a token left idle.
		if (method.equals("LogIn")) {
			String token = "standin" + (++logins);
			tokens.add(token);
			answer.put("token", token);
			answer.put("status", "200 OK");
		} else if (method.equals("SearchSubtitles")) {
			if (params.size() < 2 || !tokens.contains(params.get(0))) {
				answer.put("status", "401 Unauthorized");
			} else {
				List<Object> data = new ArrayList<Object>();
				for (String name : search((Object[]) params.get(1)))
					data.add(describe(name));
				answer.put("status", "200 OK");
				answer.put("data", data.isEmpty() ? Boolean.FALSE : data);
			}
		} else {
			// Every other method gets a fault here, including LogOut and NoOperation, which
			// OpenSubtitles answers.
			return xml(null, "unknown method " + method);
		}
		return xml(answer, null);
	}

	/** The subtitle files matching any of the criteria, in name order. */
	private List<String> search(Object[] criteria) throws IOException {
		String[] names = folder.list();
		List<String> found = new ArrayList<String>();
		if (names == null)
			return found;
		Arrays.sort(names);
		for (Object item : criteria) {
			Map<?, ?> criterion = (Map<?, ?>) item;
			// Only moviehash with moviebytesize, or query, is read. sublanguageid and the other
			// criteria OpenSubtitles filters by are ignored, so every language matches.
			if (criterion.get("moviehash") != null && criterion.get("moviebytesize") != null) {
				String hash = criterion.get("moviehash").toString();
				long size = (long) Double.parseDouble(criterion.get("moviebytesize").toString());
				List<String> movies = new ArrayList<String>();
				for (String name : names) {
					File movie = new File(folder, name);
					if (!isSubtitle(name) && movie.isFile() && movie.length() == size && hash.equalsIgnoreCase(hashOf(movie)))
						movies.add(baseName(name).toLowerCase(Locale.ROOT) + ".");
				}
				for (String name : names)
					for (String movie : movies)
						if (isSubtitle(name) && name.toLowerCase(Locale.ROOT).startsWith(movie) && !found.contains(name))
							found.add(name);
			} else if (criterion.get("query") != null) {
				List<String> words = new ArrayList<String>();
				for (String word : criterion.get("query").toString().toLowerCase(Locale.ROOT).split("\\s+"))
					if (word.length() > 0)
						words.add(word);
				for (String name : names) {
					boolean all = isSubtitle(name) && !words.isEmpty();
					for (String word : words)
						all &= name.toLowerCase(Locale.ROOT).contains(word);
					if (all && !found.contains(name))
						found.add(name);
				}
			}
		}
		return found;
	}

	/** One answer of SearchSubtitles: what the folder tells of the file and how often it was fetched. */
	private Map<String, Object> describe(String name) throws IOException {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		// An answer holds only these five fields, where OpenSubtitles also gives the movie's name,
		// its IMDb id, the subtitle's ids and more.
		data.put("SubFileName", name);
		data.put("SubFormat", name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
		data.put("LanguageName", languageOf(name));
		data.put("SubDownloadsCnt", String.valueOf(downloads.containsKey(name) ? downloads.get(name) : 0));
		// The link names the file itself, while OpenSubtitles' download links name a numeric
		// subtitle file id.
		data.put("SubDownloadLink", "http://" + DOWNLOAD_HOST + DOWNLOAD_PATH
				+ URLEncoder.encode(name, "UTF-8").replace("+", "%20") + ".gz");
		return data;
	}

	private StandInServer.Response download(String rest) throws IOException {
		if (!rest.endsWith(".gz"))
			return StandInServer.Response.text(404, "text/plain", "not found");
		String name = URLDecoder.decode(rest.substring(0, rest.length() - 3), "UTF-8");
		File file = new File(folder, name);
		if (!file.getParentFile().equals(folder) || !file.isFile() || !isSubtitle(name))
			return StandInServer.Response.text(404, "text/plain", "not found");
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(gz);
		out.write(Files.readAllBytes(file.toPath()));
		out.close();
		downloads.put(name, (downloads.containsKey(name) ? downloads.get(name) : 0) + 1);
		return new StandInServer.Response(200, "application/x-gzip", gz.toByteArray());
	}

	static boolean isSubtitle(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		for (String kind : KINDS)
			if (lower.endsWith("." + kind))
				return true;
		return false;
	}

	static String baseName(String name) {
		return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	/** The language a name gives before its extension ("film.en.srt": English), else "Unknown". */
	static String languageOf(String name) {
		String base = baseName(name);
		String code = base.substring(base.lastIndexOf('.') + 1);
		if (base.indexOf('.') > 0 && code.matches("[A-Za-z]{2,3}")) {
			String language = new Locale(code).getDisplayLanguage(Locale.ENGLISH);
			if (!language.equalsIgnoreCase(code))
				return language;
		}
		return "Unknown";
	}

	/**
	 * OpenSubtitles' movie hash: the file's size plus the sums of the little-endian 64-bit words of
	 * its first and last 64 KiB, as 16 hex digits.
	 */
	static String hashOf(File file) throws IOException {
		long size = file.length();
		int chunk = (int) Math.min(65536, size);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try {
			long hash = size;
			for (long offset : new long[] {0, Math.max(0, size - 65536)}) {
				byte[] bytes = new byte[chunk];
				in.seek(offset);
				in.readFully(bytes);
				ByteBuffer words = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
				while (words.remaining() >= 8)
					hash += words.getLong();
			}
			return String.format("%016x", hash);
		} finally {
			in.close();
		}
	}

	/** The XML-RPC answer: the result, or a fault when faultString is given. */
	private static StandInServer.Response xml(Map<String, Object> result, String faultString) throws IOException {
		StringWriter xml = new StringWriter();
		XMLWriterImpl out = new XMLWriterImpl();
		out.setWriter(xml);
		out.setEncoding("UTF-8");
		out.setDeclarating(true);
		XmlRpcWriter writer = new XmlRpcWriter(CONFIG, out, TYPES);
		try {
			if (faultString == null)
				writer.write(CONFIG, result);
			else
				writer.write(CONFIG, -32601, faultString);
		} catch (SAXException e) {
			throw new IOException(e);
		}
		return StandInServer.Response.text(200, "text/xml; charset=utf-8", xml.toString());
	}
}
