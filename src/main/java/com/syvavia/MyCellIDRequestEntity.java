/*
 * Holds the cell ID, area code and network/country codes for one location lookup, and renders them
 * as the JSON body for the cell-tower location request. CellIDToLatLong uses getRequestString.
 * writeRequest writes the same JSON to a stream as bytes. The codes are inserted without quotes,
 * so mcc and mnc must be numeric text for the JSON to parse as numbers.
 */
package com.syvavia;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class MyCellIDRequestEntity {

	protected int myCellID, myLAC;
	protected String mnc;
	protected String mcc;

	public MyCellIDRequestEntity(int aCellID, int aLAC, String mnc, String mcc) {
		super();

		myCellID = aCellID;
		myLAC = aLAC;
		this.mnc = mnc;
		this.mcc = mcc;
	}

	public boolean isRepeatable() {
		return true;
	}

	public String getRequestString() {
		// Example: cell 1234, LAC 56, mcc "460", mnc "5" gives
		// ..."cell_id":1234,"location_area_code":56,"mobile_country_code":460,"mobile_network_code":5}]}.
		String ret = "{\"version\":\"1.1.0\",\"host\":\"maps.google.com\","
				+ "\"cell_towers\":[{\"cell_id\":" + myCellID
				+ ",\"location_area_code\":" + myLAC
				+ ",\"mobile_country_code\":" + mcc
				+ ",\"mobile_network_code\":" + mnc + "}]}";
		return ret;
	}

	public void writeRequest(OutputStream outputStream) throws IOException {
		// write the JSON request string as bytes
		DataOutputStream os = new DataOutputStream(outputStream);
		String s = "{\"version\":\"1.1.0\",\"host\":\"maps.google.com\","
				+ "\"cell_towers\":[{\"cell_id\":" + myCellID
				+ ",\"location_area_code\":" + myLAC + ",\"mobile_country_code\":"
				+ mcc + ",\"mobile_network_code\":" + mnc + "}]}";

		// getBytes() uses the platform default charset. The content is ASCII digits and
		// punctuation as long as the codes are numeric.
		os.write(s.getBytes());
		os.flush();
	}

	public long getContentLength() {
		return -1;
	}

	public String getContentType() {
		return "application/binary";
	}

}
