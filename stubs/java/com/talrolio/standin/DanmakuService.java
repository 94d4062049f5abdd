// Stand-in for the app's danmaku (barrage comment) service: POST <serverAddress>subtitle/post takes
// a sent danmaku (MoboNetUtil.postSubtitle: media_hash, send_time, subtitle_content "NNNNNN:text",
// video_name) and keeps it under the file's hash; GET <serverAddress>subtitle/get?hash=<md5>
// (MoboNetUtil.getSubtitle) lists the ones kept for that hash, oldest first, as
// [{"Content":"NNNNNN:text"}, ...].
package com.talrolio.standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DanmakuService implements StandInServer.Service {

	/** The danmakus sent for each hash, each with the fields it was sent with. */
	private final Map<String, List<Map<String, String>>> sent = new HashMap<String, List<Map<String, String>>>();

	/**
	 * A GET lists the hash's danmakus; a POST keeps one and answers {"result":"success"}. 400 for a
	 * request with no hash, or a POST with no content.
	 */
	public synchronized StandInServer.Response handle(StandInServer.Request request) throws IOException {
		if ("POST".equals(request.method)) {
			Map<String, String> danmaku;
			try {
				danmaku = new Gson().fromJson(request.bodyText(), new TypeToken<Map<String, String>>() {}.getType());
			} catch (RuntimeException e) {
				danmaku = null;
			}
			if (danmaku == null || danmaku.get("media_hash") == null || danmaku.get("subtitle_content") == null)
				return StandInServer.Response.text(400, "text/plain", "no hash or content");
			List<Map<String, String>> list = sent.get(danmaku.get("media_hash"));
			if (list == null) {
				list = new ArrayList<Map<String, String>>();
				sent.put(danmaku.get("media_hash"), list);
			}
			list.add(danmaku);
			return StandInServer.Response.json("{\"result\":\"success\"}");
		}
		String hash = UpdateService.parameter(request.query, "hash");
		if (hash == null)
			return StandInServer.Response.text(400, "text/plain", "no hash");
		List<Map<String, String>> listed = new ArrayList<Map<String, String>>();
		for (Map<String, String> danmaku : sent(hash)) {
			Map<String, String> item = new LinkedHashMap<String, String>();
			item.put("Content", danmaku.get("subtitle_content"));
			listed.add(item);
		}
		return StandInServer.Response.json(new Gson().toJson(listed));
	}

	/** The danmakus sent for the hash, oldest first, each as the fields it was sent with. */
	public synchronized List<Map<String, String>> sent(String hash) {
		List<Map<String, String>> list = sent.get(hash);
		return list == null ? Collections.<Map<String, String>>emptyList() : new ArrayList<Map<String, String>>(list);
	}
}
