// Stand-in for the app's online catalogue (read by the online package's DataSource and
// ImageSource): the hot kinds (GET <serverAddress>online/kinds.json), the movies of a kind
// (online/kind/<id>.json), the carousel's movies (online/posters.json) and the poster pictures
// (online/poster/<file>), all from a catalogue file it is given, read anew on each request:
//   {"kinds":[{"id":"1","name":"Action","movies":["m1","m2"]}],
//    "carousel":["m2","m1"],
//    "movies":{"m1":{"chs_name":"..","year":"..","director":"..","actors":"..","summary":"..","poster":"m1.png"}}}
// A movie's "poster" names a picture file in the catalogue's folder; the lists give it as the
// poster_url under which this service serves it. Route "/online/" here.
package com.talrolio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;

public class OnlineService implements StandInServer.Service {

	private final File catalogue;

	public OnlineService(File catalogue) {
		this.catalogue = catalogue;
	}

	public StandInServer.Response handle(StandInServer.Request request) throws IOException {
		String path = request.path.substring(request.path.indexOf("/online/") + "/online/".length());
		if (path.startsWith("poster/"))
			return poster(URLDecoder.decode(path.substring("poster/".length()), "UTF-8"));
		JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(catalogue.toPath()), "UTF-8")).getAsJsonObject();
		String base = "http://" + request.host + "/online/poster/";
		if (path.equals("kinds.json")) {
			JsonArray kinds = new JsonArray();
			for (JsonElement kind : data.getAsJsonArray("kinds")) {
				JsonObject k = new JsonObject();
				k.add("id", kind.getAsJsonObject().get("id"));
				k.add("name", kind.getAsJsonObject().get("name"));
				kinds.add(k);
			}
			return StandInServer.Response.json(kinds.toString());
		}
		if (path.equals("posters.json"))
			return StandInServer.Response.json(movies(data, data.getAsJsonArray("carousel"), base).toString());
		if (path.startsWith("kind/") && path.endsWith(".json")) {
			String id = URLDecoder.decode(path.substring("kind/".length(), path.length() - ".json".length()), "UTF-8");
			for (JsonElement kind : data.getAsJsonArray("kinds"))
				if (id.equals(kind.getAsJsonObject().get("id").getAsString()))
					return StandInServer.Response.json(movies(data, kind.getAsJsonObject().getAsJsonArray("movies"), base).toString());
		}
		return StandInServer.Response.text(404, "text/plain", "not found");
	}

	/** The named movies as the app reads them, each with its poster's address instead of its file. */
	private static JsonArray movies(JsonObject data, JsonArray names, String base) throws IOException {
		JsonArray list = new JsonArray();
		JsonObject movies = data.getAsJsonObject("movies");
		for (JsonElement name : names) {
			JsonObject movie = movies.getAsJsonObject(name.getAsString());
			if (movie == null)
				continue;
			JsonObject m = new JsonObject();
			for (Map.Entry<String, JsonElement> field : movie.entrySet())
				if (!field.getKey().equals("poster"))
					m.add(field.getKey(), field.getValue());
			if (movie.has("poster"))
				m.addProperty("poster_url", base + URLEncoder.encode(movie.get("poster").getAsString(), "UTF-8").replace("+", "%20"));
			list.add(m);
		}
		return list;
	}

	private StandInServer.Response poster(String name) throws IOException {
		File folder = catalogue.getAbsoluteFile().getParentFile();
		File file = new File(folder, name);
		if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile())
			return StandInServer.Response.text(404, "text/plain", "not found");
		String lower = name.toLowerCase();
		String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
		return new StandInServer.Response(200, type, Files.readAllBytes(file.toPath()));
	}
}
