/*
 * Collects LogData entries, joins their text, encrypts it with EncryptLib under the given password
 * and writes the bytes as comma-separated decimals to a temp file on external storage, then has
 * LogFileLib zip and encrypt that file. readLog runs the reverse LogFileLib job with this object
 * as its listener, so onFinished reads the temp file back, parses and decrypts the bytes and
 * starts an upload of the zip.
 */
package com.talrolio.android.nil.tv.lib;

import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class OperationLog implements LogUnzipFinishedListener {
	FileReader mFileReader = null;
	FileWriter mFileWriter = null;
	String fileSavePath = null;
	String fileName = "operation_info";
	String fileFormat = ".tmp";

	String password = null;
	File file = null;
	boolean hasData = false;
	/**
	 * When true, writeLog overwrites the temp file instead of appending to it, and it writes no
	 * leading comma.
	 */
	boolean isWifiEnabled = false;

	ArrayList<LogData> logList = new ArrayList<LogData>();

	public OperationLog(String password, boolean isWifiEnabled) {
		super();
		this.isWifiEnabled = isWifiEnabled;
		this.password = password;
		fileSavePath = Environment.getExternalStorageDirectory() + File.separator + ".mobo" + File.separator + "tmp_info/";
		File pFile = new File(fileSavePath);
		if (!pFile.exists()) {
			pFile.mkdirs();
		}
		file = new File(fileSavePath + fileName + fileFormat);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Null entries are dropped, and so are entries whose info equals one already listed. Insertion
	 * order is kept and each info string appears once.
	 */
	public void addLog(LogData data) {
		if (data != null) {
			if (!hasContained(data)) {
				logList.add(data);
			}
		}
	}

	private boolean hasContained(LogData data) {
		boolean flag = false;
		String info = data.getInfo();
		for (int i = 0; i < logList.size(); i++) {
			LogData tempData = logList.get(i);
			String tempInfo = tempData.getInfo();
			if (info.equals(tempInfo)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	public String getFileSavePath() {
		return fileSavePath;
	}

	public String getPath() {
		return fileSavePath + fileName + fileFormat;
	}

	private String getInfo() {
		String result = "";
		for (int i = 0; i < logList.size(); i++) {
			result = result + logList.get(i).getInfo();
		}
		return result;
	}

	public void writeLog() {
		try {
			// Opening with append false truncates the file at once, so with Wi-Fi enabled even an
			// empty list leaves an empty file.
			mFileWriter = new FileWriter(file, !isWifiEnabled);
			String info = getInfo();
			if (info != null && !info.equals("")) {
				EncryptLib el = new EncryptLib(password);
				byte[] data = el.encrypt(info);
				if (data != null) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < data.length; i++) {
						if (i == 0) {
							// The leading comma joins new bytes onto a list already in the file,
							// so existing "12,-3" plus bytes {5,7} becomes "12,-3,5,7".
							if (file.length() > 0 && !isWifiEnabled) {
								sb.append(",");
							}
						}
						// The byte is widened to int, so it is written as a signed decimal such as
						// -3.
						sb.append(data[i]);
						if (i < data.length - 1) {
							sb.append(",");
						}
					}
					String writeData = sb.toString();
					mFileWriter.write(writeData);
					mFileWriter.flush();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			try {
				mFileWriter.close();
			} catch (Exception e) {
			}
		}
		// The zip job starts even if writing failed, and only after the writer is closed, so it
		// sees the finished file.
		LogFileLib logFileLib = new LogFileLib(LogFileLib.flag_zip_encrypt_file, getPath(), fileSavePath + fileName + ".zip",
				password);
		logFileLib.start();

	}

	public void readLog() {
		LogFileLib logFileLib = new LogFileLib(LogFileLib.flag_unzip_decrypt_file, fileSavePath + fileName + ".zip", getPath(),
				password);
		logFileLib.setLogUnzipFinishedListener(this);
		logFileLib.start();

	}

	@Override
	public void onFinished() {
		try {
			mFileReader = new FileReader(file);
			char[] data = new char[5000];
			int length = 0;
			StringBuilder sb = new StringBuilder();
			while ((length = mFileReader.read(data)) > 0) {
				sb.append(data, 0, length);
			}
			mFileReader.close();
			if (sb.length() > 0) {
				// This is set as soon as any content is read, even if parsing fails later.
				hasData = true;
				try {
					String content = new String(sb);
					if (content != null && !"".equals(content)) {
						// Reverses writeLog's format, so "12,-3" becomes {12,-3}. Any piece that
						// is not a byte makes parseByte throw, the inner catch takes it, and no
						// upload starts.
						String[] encryptArray = content.split(",");
						if (encryptArray != null && encryptArray.length > 0) {
							byte[] encryptData = new byte[encryptArray.length];
							for (int i = 0; i < encryptArray.length; i++) {
								if (encryptArray[i] != null) {
									encryptData[i] = Byte.parseByte(encryptArray[i]);
								}
							}
							EncryptLib el = new EncryptLib(password);

							// 解密
							el.decrypt(encryptData);
							// 上传
							LogUploadThread logUploadThread = new LogUploadThread(fileSavePath + fileName + ".zip",
									LogCipherPassword.encrypt(password));
							// The upload thread gets the zip path rather than the decrypted text,
							// plus the password passed through LogCipherPassword.
							logUploadThread.start();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			mFileReader = null;
			mFileWriter = null;
		}
	}
}
