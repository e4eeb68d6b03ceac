/*
 * Talks to the microblog API with HTTP Basic auth. signInUsingBAuth checks the stored account, and
 * postImg uploads form fields and a JPEG as multipart/form-data, then takes the new status's id
 * from the JSON answer. sentId posts that id as a form body to a collector. open builds each
 * authenticated connection, and read drains its answer and disconnects, so every connection is
 * used once. Any failure is printed and turned into the "-99" string instead of thrown, so callers
 * must compare results against it.
 */
package com.syvavia.com;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class Communication {

	// the callers' UNKNOW_ERROR
	private static final String UNKNOW_ERROR = "-99";

	private static final String VERIFY_CREDENTIALS_URL = "https://api.t.sina.com.cn/account/verify_credentials.json";
	private static final String SENT_ID_URL = "http://collector.example/sentId";

	/**
	 * These are used only by signInUsingBAuth; postImg takes its own account arguments, which
	 * shadow these fields.
	 */
	private String username, password;

	public Communication(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Checks the account with HTTP Basic auth; returns the answer's JSON, or
	 * UNKNOW_ERROR.
	 */
	public String signInUsingBAuth() {
		try {
			return read(open(VERIFY_CREDENTIALS_URL, username, password));
		} catch (Exception e) {
			e.printStackTrace();
			return UNKNOW_ERROR;
		}
	}

	/**
	 * Posts params and the bitmap (as the JPEG file "pic") as
	 * multipart/form-data; returns the new status's id, or UNKNOW_ERROR.
	 */
	public String postImg(String url, Map<String, String> params,
			Bitmap bitmap, String username, String password) {
		// The timestamp makes the boundary unlikely to occur inside the field values or JPEG
		// bytes. Every part opens with "--" plus the boundary, and the body closes with the
		// boundary plus "--".
		String boundary = "----syvavia" + System.currentTimeMillis();
		try {
			HttpURLConnection conn = open(url, username, password);
			// Output must be enabled before getOutputStream is called, and writing a body turns
			// the request into a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			for (Map.Entry<String, String> param : params.entrySet()) {
				out.write(("--" + boundary
						+ "\r\nContent-Disposition: form-data; name=\""
						+ param.getKey() + "\"\r\n\r\n" + param.getValue() + "\r\n")
						.getBytes("UTF-8"));
			}
			out.write(("--" + boundary
					+ "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"pic.jpg\""
					+ "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			// The JPEG bytes are streamed straight into the request at quality 90. The CRLF
			// written before the closing boundary ends this part.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// The answer is read only after the body is closed. An error status (400 or above)
			// makes getInputStream throw, and an answer without "id" makes getString throw; both
			// end in UNKNOW_ERROR.
			return new JSONObject(read(conn)).getString("id");
		} catch (Exception e) {
			e.printStackTrace();
			return UNKNOW_ERROR;
		}
	}

	/** Hands the new status's id on to the collector of these reports. */
	public void sentId(String id) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(SENT_ID_URL)
					.openConnection();
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			// The body is the single form field id; a null id is sent as the text "null".
			out.write(("id=" + id).getBytes("UTF-8"));
			out.close();
			// Reading the code makes the call wait until the server answers; the answer's body is
			// never read.
			conn.getResponseCode();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static HttpURLConnection open(String url, String username,
			String password) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		// NO_WRAP keeps the Base64 text on one line so the header is not split. For example, user
		// "a" and password "b" encode the bytes of "a:b".
		String auth = Base64.encodeToString(
				(username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
		conn.setRequestProperty("Authorization", "Basic " + auth);
		return conn;
	}

	/**
	 * Reads the whole answer in 4096-byte chunks, then closes the stream and disconnects, so the
	 * connection can't be read a second time.
	 */
	private static String read(HttpURLConnection conn) throws Exception {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			buffer.write(b, 0, n);
		}
		in.close();
		conn.disconnect();
		// Decoding only once all bytes are in avoids splitting a multi-byte UTF-8 character across
		// two chunks.
		return buffer.toString("UTF-8");
	}
}
