/*
 * Turns the service's JSON files into typed lists. The three public methods share getJson, which
 * does one blocking GET and returns the body as text. The two movie lists also share toMovieList
 * for parsing. A null result always means "no data": a bad status, an I/O error and bad JSON all
 * end as null, never as an exception.
 */
package com.talrolio.mobo.android.nil.online.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrolio.android.nil.tv.Global;
import com.talrolio.mobo.android.nil.online.data.MediaKindInfo;
import com.talrolio.mobo.android.nil.online.data.MovieInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Reads the online service's JSON lists (plain GETs under Global.serverAddress):
 * online/kinds.json (the hot kinds), online/kind/&lt;kind id&gt;.json (the movies of a kind) and
 * online/posters.json (the carousel's movies). Each call blocks, so run it off the UI thread;
 * it returns null when the request or the JSON fails.
 */
public class DataSource {

	/**
	 * One Gson instance serves every parse; it keeps no per-call state.
	 */
	private Gson gson = new Gson();

	public ArrayList<MediaKindInfo> getHotKindList() {
		String json = getJson("online/kinds.json");
		if (json == null)
			return null;
		try {
			// The anonymous TypeToken subclass keeps the element type, so Gson builds
			// MediaKindInfo objects rather than maps.
			return gson.fromJson(json, new TypeToken<ArrayList<MediaKindInfo>>(){}.getType());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public ArrayList<MovieInfo> getMovieList(MediaKindInfo kind) {
		String json;
		try {
			// The id is URL-encoded, so an id of "a b" asks for online/kind/a+b.json. An encoding
			// failure returns null, the same as a failed request.
			json = getJson("online/kind/" + URLEncoder.encode(kind.id, "UTF-8") + ".json");
		} catch (Exception e) {
			return null;
		}
		return toMovieList(json);
	}

	public ArrayList<MovieInfo> getScrollMovieList() {
		// A null from getJson passes straight through; toMovieList turns it back into null.
		return toMovieList(getJson("online/posters.json"));
	}

	private ArrayList<MovieInfo> toMovieList(String json) {
		if (json == null)
			return null;
		try {
			return gson.fromJson(json, new TypeToken<ArrayList<MovieInfo>>(){}.getType());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private String getJson(String path) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(Global.serverAddress + path).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 returns null without reading the body. The finally block
			// still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// Reads 4096-byte chunks until read returns -1, which ends the loop through the "> 0"
			// test.
			while ((count = in.read(buffer)) > 0) {
				data.write(buffer, 0, count);
			}
			in.close();
			// The bytes are decoded as UTF-8 only after the whole body has arrived, so a character
			// split across two chunks still decodes whole.
			return data.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// This runs on every exit, including the early null return and the exception path.
			if (conn != null)
				conn.disconnect();
		}
	}
}
