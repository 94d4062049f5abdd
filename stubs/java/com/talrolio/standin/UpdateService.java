// Stand-in for the app's update service (GET <serverAddress>update?package=<pkg>&version=<versionCode>,
// asked by RecommendLib.checkUpdate): it knows the newest version it is given and where that
// version is downloaded, and tells an app older than that where to get it.
package com.talrolio.standin;

import java.io.IOException;
import java.net.URLDecoder;

public class UpdateService implements StandInServer.Service {

	private int newestVersionCode;
	private String downloadUrl1;
	private String downloadUrl2;

	public UpdateService(int newestVersionCode, String downloadUrl1, String downloadUrl2) {
		setNewest(newestVersionCode, downloadUrl1, downloadUrl2);
	}

	/** A new release: its versionCode, its download page (Chinese users) and its direct download. */
	public synchronized void setNewest(int versionCode, String url1, String url2) {
		newestVersionCode = versionCode;
		downloadUrl1 = url1;
		downloadUrl2 = url2;
	}

	/**
	 * Answers {"versionCode": newest}, with the download addresses (those it has) when the asking
	 * app's version is older than the newest; 400 when the request names no version.
	 */
	public synchronized StandInServer.Response handle(StandInServer.Request request) throws IOException {
		String version = parameter(request.query, "version");
		int asking;
		try {
			asking = Integer.parseInt(version);
		} catch (NumberFormatException e) {
			return StandInServer.Response.text(400, "text/plain", "no version");
		}
		StringBuilder json = new StringBuilder("{\"versionCode\":").append(newestVersionCode);
		if (asking < newestVersionCode) {
			if (downloadUrl1 != null)
				json.append(",\"downloadUrl1\":").append(quote(downloadUrl1));
			if (downloadUrl2 != null)
				json.append(",\"downloadUrl2\":").append(quote(downloadUrl2));
		}
		return StandInServer.Response.json(json.append('}').toString());
	}

	static String parameter(String query, String name) throws IOException {
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name))
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
		}
		return null;
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
