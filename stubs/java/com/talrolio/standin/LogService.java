// Stand-in for the app's play-log service: the log settings (GET <serverAddress>log/config, read
// by MainActivity into LogConfigurationData) from the flags it is given, and the log receiver
// (POST http://logs.example/get_log/receive_zip_file.jsp?userId=..&password=.., the zip as the
// body, sent by LogUploadThread), which keeps every zip it gets with its userId, password and
// FileName header. Route both "/log/" and "/get_log/" to one instance.
package com.talrolio.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogService implements StandInServer.Service {

	/** One received log. */
	public static class Upload {
		public String userId;
		public String password;
		public String fileName;
		public byte[] zip;
	}

	private int uploadFlag;
	private int countryFlag;
	private final List<Upload> uploads = new ArrayList<Upload>();
	private int configRequests = 0;

	public LogService(int uploadFlag, int countryFlag) {
		setFlags(uploadFlag, countryFlag);
	}

	/** The settings the app gets: uploadFlag 1 stops uploads; countryFlag 0, 1 or 3 stops them for non-Chinese, Chinese or all users. */
	public synchronized void setFlags(int uploadFlag, int countryFlag) {
		this.uploadFlag = uploadFlag;
		this.countryFlag = countryFlag;
	}

	/** The logs received so far, oldest first. */
	public synchronized List<Upload> uploads() {
		return new ArrayList<Upload>(uploads);
	}

	/** How many times the settings were asked for. */
	public synchronized int configRequests() {
		return configRequests;
	}

	public synchronized StandInServer.Response handle(StandInServer.Request request) throws IOException {
		if (request.path.endsWith("/log/config") && "GET".equals(request.method)) {
			configRequests++;
			return StandInServer.Response.json("{\"uploadFlag\":" + uploadFlag + ",\"countryFlag\":" + countryFlag + "}");
		}
		if (request.path.endsWith("/get_log/receive_zip_file.jsp") && "POST".equals(request.method)) {
			Upload upload = new Upload();
			upload.userId = UpdateService.parameter(request.query, "userId");
			upload.password = UpdateService.parameter(request.query, "password");
			upload.fileName = request.headers.get("filename");
			upload.zip = request.body;
			if (upload.userId == null || upload.password == null || upload.zip.length == 0)
				return StandInServer.Response.text(400, "text/plain", "userId, password and a zip are needed");
			uploads.add(upload);
			return StandInServer.Response.text(200, "text/html", "OK");
		}
		return StandInServer.Response.text(404, "text/plain", "not found");
	}
}
