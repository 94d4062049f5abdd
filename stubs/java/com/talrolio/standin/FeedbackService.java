// Stand-in for the app's feedback service: POST <serverAddress>feedback (MoboNetUtil.postFeedback,
// a FeedbackBean: send_time, feedback_content, contact) keeps the feedback and answers
// {"result":"success"}.
package com.talrolio.standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedbackService implements StandInServer.Service {

	private final List<Map<String, String>> received = new ArrayList<Map<String, String>>();

	/** Keeps the posted feedback; 400 for a request that carries none. */
	public synchronized StandInServer.Response handle(StandInServer.Request request) throws IOException {
		Map<String, String> feedback;
		try {
			feedback = new Gson().fromJson(request.bodyText(), new TypeToken<Map<String, String>>() {}.getType());
		} catch (RuntimeException e) {
			feedback = null;
		}
		if (!"POST".equals(request.method) || feedback == null || feedback.get("feedback_content") == null)
			return StandInServer.Response.text(400, "text/plain", "no feedback");
		received.add(feedback);
		return StandInServer.Response.json("{\"result\":\"success\"}");
	}

	/** The feedback received, oldest first, each as the fields it was sent with. */
	public synchronized List<Map<String, String>> received() {
		return new ArrayList<Map<String, String>>(received);
	}
}
