// Stand-in for the app's screenshot exchange service (under Global.serverAddress "screenshot/":
// AddScreenShotInfoToServerUrl "add", UploadScreenShotToServerUrl "upload", UpvoteScreenShotUrl
// "upvote/<id>", DownvoteScreenShotUrl "downvote/<id>"). It keeps the screenshots posted to it,
// hands each poster the newest one another post has uploaded, stores the uploaded pictures and
// serves them ("image/<id>"), and counts the votes.
package com.talrolio.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class ScreenShotService implements StandInServer.Service {

	static class Shot {
		int id;
		String fileName;
		long bytes;
		int width, height, red, green, blue;
		/** The uploaded picture, null until it comes. */
		byte[] image;
		int up, down;
	}

	private final List<Shot> shots = new ArrayList<Shot>();

	/**
	 * A screenshot another user has posted and uploaded: its file name and picture (PNG or JPEG).
	 * Returns its id.
	 */
	public synchronized int put(String fileName, byte[] image) throws IOException {
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
		if (picture == null)
			throw new IOException("not a picture: " + fileName);
		Shot shot = add(fileName, image.length, picture.getWidth(), picture.getHeight());
		shot.image = image;
		return shot.id;
	}

	public synchronized StandInServer.Response handle(StandInServer.Request request) throws IOException {
		String path = request.path;
		String last = path.substring(path.lastIndexOf('/') + 1);
		String parent = path.substring(0, Math.max(path.lastIndexOf('/'), 0));
		parent = parent.substring(parent.lastIndexOf('/') + 1);
		if (last.equals("add"))
			return exchange(request, path.substring(0, path.length() - last.length()));
		if (last.equals("upload"))
			return upload(request);
		if (parent.equals("upvote") || parent.equals("downvote"))
			return vote(find(last), parent.equals("upvote"));
		if (parent.equals("image"))
			return image(find(last));
		return StandInServer.Response.text(404, "text/plain", "not found");
	}

	/**
	 * Keeps the posted screenshot (a JSON ScreenShotBean) and answers with the newest uploaded
	 * one of another post: where to get it, its name, size and votes, the id the poster uploads
	 * under (current_id) and the one it votes on (exchange_id). 404 when there is none to give.
	 */
	private StandInServer.Response exchange(StandInServer.Request request, String base) {
		JsonObject posted;
		try {
			posted = JsonParser.parseString(request.bodyText()).getAsJsonObject();
		} catch (RuntimeException e) {
			return StandInServer.Response.text(400, "text/plain", "not a screenshot");
		}
		Shot mine = add(string(posted, "file_name"), number(posted, "bytes"), (int) number(posted, "imageW"),
				(int) number(posted, "imageH"));
		mine.red = (int) number(posted, "red");
		mine.green = (int) number(posted, "green");
		mine.blue = (int) number(posted, "blue");
		Shot other = null;
		for (Shot shot : shots)
			if (shot != mine && shot.image != null)
				other = shot;
		if (other == null)
			return StandInServer.Response.text(404, "text/plain", "no screenshot to exchange");
		String host = request.headers.containsKey("host") ? request.headers.get("host") : request.host;
		JsonObject answer = new JsonObject();
		answer.addProperty("image_url", "http://" + host + base + "image/" + other.id);
		answer.addProperty("file_name", other.fileName);
		answer.addProperty("current_id", String.valueOf(mine.id));
		answer.addProperty("exchange_id", String.valueOf(other.id));
		answer.addProperty("up_vote", other.up);
		answer.addProperty("down_vote", other.down);
		answer.addProperty("imageW", other.width);
		answer.addProperty("imageH", other.height);
		answer.addProperty("red", other.red);
		answer.addProperty("green", other.green);
		answer.addProperty("blue", other.blue);
		return StandInServer.Response.json(answer.toString());
	}

	/**
	 * A multipart upload whose file is named <current_id>.<ext>: stores the picture on that
	 * screenshot and answers "success", or "fail" for an unknown id or a body without a file.
	 */
	private StandInServer.Response upload(StandInServer.Request request) {
		String type = request.headers.get("content-type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0)
			return StandInServer.Response.text(200, "text/plain", "fail");
		byte[] body = request.body;
		byte[] delimiter = ("\r\n--" + type.substring(at + "boundary=".length()).trim()).getBytes();
		int headersEnd = indexOf(body, "\r\n\r\n".getBytes(), 0);
		int dataEnd = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
		if (dataEnd < 0)
			return StandInServer.Response.text(200, "text/plain", "fail");
		String headers = new String(body, 0, headersEnd);
		int name = headers.indexOf("filename=");
		if (name < 0)
			return StandInServer.Response.text(200, "text/plain", "fail");
		String fileName = headers.substring(name + "filename=".length()).split("[;\r\n]")[0].replace("\"", "").trim();
		Shot shot = find(fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName);
		if (shot == null)
			return StandInServer.Response.text(200, "text/plain", "fail");
		shot.image = Arrays.copyOfRange(body, headersEnd + 4, dataEnd);
		return StandInServer.Response.text(200, "text/plain", "success");
	}

	private StandInServer.Response vote(Shot shot, boolean up) {
		if (shot == null)
			return StandInServer.Response.text(404, "application/json", "{\"status\":\"NOT_FOUND\"}");
		if (up)
			shot.up++;
		else
			shot.down++;
		return StandInServer.Response.json("{\"status\":\"OK\"}");
	}

	private StandInServer.Response image(Shot shot) {
		if (shot == null || shot.image == null)
			return StandInServer.Response.text(404, "text/plain", "not found");
		boolean png = shot.image.length > 4 && shot.image[1] == 'P' && shot.image[2] == 'N' && shot.image[3] == 'G';
		return new StandInServer.Response(200, png ? "image/png" : "image/jpeg", shot.image);
	}

	private Shot add(String fileName, long bytes, int width, int height) {
		Shot shot = new Shot();
		shot.id = shots.size() + 1;
		shot.fileName = fileName;
		shot.bytes = bytes;
		shot.width = width;
		shot.height = height;
		shots.add(shot);
		return shot;
	}

	private Shot find(String id) {
		for (Shot shot : shots)
			if (String.valueOf(shot.id).equals(id))
				return shot;
		return null;
	}

	private static String string(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private static long number(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}
}
