/*
 * Asks a remote location service for the coordinates of one GSM cell. tryToLoate builds a JSON
 * body with MyCellIDRequestEntity, POSTs it, reads the whole reply, and parses its "location"
 * object. The coordinates are not returned: they are written to the package-visible lat, lon and
 * acc fields, which the caller reads after the call returns. Those fields keep their starting
 * values unless the reply parses completely.
 */
package com.syvavia;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CellIDToLatLong {
	private String resp = "";
	/**
	 * Starts at 400, which is above any real latitude, so callers can tell that no lookup has
	 * succeeded. Info.GPS copies this field after the call, and Info.postUpdate only sends
	 * coordinates when neither value is 400.
	 */
	double lat = 400L;
	double lon = 400L;
	double acc = 0;

	/**
	 * try to locate using google service and our cell ID
	 * 
	 * @param aCellID
	 *            our cell id to use in location
	 * 
	 */
	public String tryToLoate(int aCellID, int aLAC, String mnc, String mcc)
			throws Exception {

		Log.d("Pos", "Locating...");
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpUriRequest = new HttpPost("http://www.google.com/loc/json");
		// If the encoding step fails, sen stays null and the request is sent with no body.
		StringEntity sen = null;
		try {
			sen = new StringEntity(new MyCellIDRequestEntity(aCellID, aLAC, mnc,
					mcc).getRequestString());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		httpUriRequest.setEntity(sen);
		HttpResponse response = null;
		InputStream is = null;
		try {
			Log.d("Pos", "Start req" + "\t");
			response = httpClient.execute(httpUriRequest);
			Log.d("Pos", "Resp" + "\t");
			final HttpEntity entity = response.getEntity();
			try {
				is = entity.getContent();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Log.d("Pos", "Beforeread");
			// If getContent failed above, is is still null here. Reading from it then throws, the
			// outer catch returns null, and lat, lon and acc keep their old values.
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader in = new BufferedReader(isr);

			StringBuffer sb = new StringBuffer();
			String result = null;

			try {
				while ((result = in.readLine()) != null) {
					sb.append(result);
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d("Pos", "Google return" + sb.toString());

			// The lines were joined without newlines. JSON does not need them, so parsing still
			// works.
			JSONObject jo = new JSONObject(sb.toString());

			// Any missing key or non-numeric value throws here and goes to the outer catch. The
			// three fields are assigned one by one, so a failure on accuracy can leave lat and lon
			// already updated.
			JSONObject location = jo.getJSONObject("location");
			lat = location.getDouble("latitude");
			lon = location.getDouble("longitude");
			acc = location.getDouble("accuracy");

		} catch (Exception exExecute) {
			Log.d("Err", resp, exExecute);
			return null;
		}

		try {
			// Waits between 500 and 1499 ms after a successful parse. For example, Math.random() =
			// 0.3 gives 300 + 500 = 800 ms.
			Thread.sleep((int) (Math.random() * 1000) + 500);
		} catch (Exception e) {
		}
		// Returns null on both the success path and the failure path. Callers must read lat, lon
		// and acc rather than the return value.
		return null;
	};
};
