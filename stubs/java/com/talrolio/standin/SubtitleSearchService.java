// Stand-in for the app's online subtitle search (Global.SubtitleSearchUrl, asked by the players'
// online subtitle dialog, OnlineSubtitleDialogCreateLib) and for the downloads its answers name.
// It searches the subtitle files and archives of the folder it is given by their names:
//   GET <prefix>search/<word>+<word>?page=N  ->  [{"name":..., "spath":...}, ...], [] past the end
//   GET <prefix>files/<name>                 ->  the file as it is (zip, rar or subtitle)
// Route it at its prefix ("/subtitle/", the path of Global.SubtitleSearchUrl's parent).
package com.talrolio.standin;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SubtitleSearchService implements StandInServer.Service {

	/** The kinds of file it offers: archives and subtitle files. */
	static final String[] KINDS = {"zip", "rar", "srt", "ass", "ssa", "smi", "lrc", "idx", "sub"};

	private final File folder;
	private final String prefix;
	private final int pageSize;

	/** Searches the files of folder, pageSize answers a page, under the routed prefix. */
	public SubtitleSearchService(File folder, String prefix, int pageSize) {
		this.folder = folder;
		this.prefix = prefix;
		this.pageSize = pageSize;
	}

	public StandInServer.Response handle(StandInServer.Request request) throws IOException {
		String rest = request.path.substring(prefix.length());
		if (rest.startsWith("search/"))
			return search(request, rest.substring("search/".length()));
		if (rest.startsWith("files/")) {
			File file = new File(folder, URLDecoder.decode(rest.substring("files/".length()), "UTF-8"));
			if (file.getParentFile().equals(folder) && file.isFile() && isOffered(file.getName()))
				return new StandInServer.Response(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
		return StandInServer.Response.text(404, "text/plain", "not found");
	}

	/**
	 * The page's files (1 is the first page) whose names hold every word, in name order; the words
	 * come joined by '+'. Each answer's spath is this service's download address on the asked host.
	 */
	private StandInServer.Response search(StandInServer.Request request, String words) throws IOException {
		List<String> wanted = new ArrayList<String>();
		for (String word : words.split("\\+"))
			if (word.length() > 0)
				wanted.add(URLDecoder.decode(word, "UTF-8").toLowerCase(Locale.ROOT));
		List<String> found = new ArrayList<String>();
		String[] names = folder.list();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names) {
				boolean all = isOffered(name) && new File(folder, name).isFile();
				for (String word : wanted)
					all &= name.toLowerCase(Locale.ROOT).contains(word);
				if (all)
					found.add(name);
			}
		}
		int page;
		try {
			page = Math.max(1, Integer.parseInt(UpdateService.parameter(request.query, "page")));
		} catch (NumberFormatException e) {
			page = 1;
		}
		StringBuilder json = new StringBuilder("[");
		for (int i = (page - 1) * pageSize; i < Math.min(found.size(), page * pageSize); i++) {
			String name = found.get(i);
			String spath = "http://" + request.host + prefix + "files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
			if (json.length() > 1)
				json.append(',');
			json.append("{\"name\":").append(UpdateService.quote(name)).append(",\"spath\":").append(UpdateService.quote(spath)).append('}');
		}
		return StandInServer.Response.json(json.append(']').toString());
	}

	static boolean isOffered(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		for (String kind : KINDS)
			if (lower.endsWith("." + kind))
				return true;
		return false;
	}
}
