// Stand-in for the app's play reports: POST <serverAddress>media/played (MoboNetUtil.mediaFilePlayed,
// a MediaInfoBean: user_id, file_hash, file_name, file_ext, file_size, file_duration, file_width,
// file_height, time_zone, open_time) keeps the report and answers {"result":"success"}.
package com.talrolio.standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayReportService implements StandInServer.Service {

	private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();

	/** Keeps the posted report; 400 for a request that carries none. */
	public synchronized StandInServer.Response handle(StandInServer.Request request) throws IOException {
		Map<String, String> report;
		try {
			report = new Gson().fromJson(request.bodyText(), new TypeToken<Map<String, String>>() {}.getType());
		} catch (RuntimeException e) {
			report = null;
		}
		if (!"POST".equals(request.method) || report == null)
			return StandInServer.Response.text(400, "text/plain", "no report");
		reports.add(report);
		return StandInServer.Response.json("{\"result\":\"success\"}");
	}

	/** The reports received, oldest first, each as the fields it was sent with. */
	public synchronized List<Map<String, String>> reports() {
		return new ArrayList<Map<String, String>>(reports);
	}
}
