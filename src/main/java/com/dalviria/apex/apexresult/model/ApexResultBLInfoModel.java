/*
 * Holds a bill of lading tracking result: display strings and a transport stage, serialized to
 * JSON on top of the base model's keys.
 */
package com.dalviria.apex.apexresult.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ApexResultBLInfoModel extends ApexResultBaseModel{
	public String title;
	public String icon;
	public String desc;
	public String detail;
	public String date;
	public String port;
	public String consignee;
	public int transport_stage;
	
	@Override
	public JSONObject toJson() {
		// Each non-null string is added after the base keys. transport_stage is written every
		// time, defaulting to 0, which the cell's stage switch treats as its first background.
		JSONObject dictionary = super.toJson();
		try {
			if(title != null)
				dictionary.put("title", title);
			if (icon != null)
				dictionary.put("icon", icon);
			if (desc != null)
				dictionary.put("desc", desc);
			if (detail != null)
				dictionary.put("detail", detail);
			if (date != null)
				dictionary.put("date", date);
			if (port != null)
				dictionary.put("port", port);
			if (consignee != null)
				dictionary.put("consignee", consignee);
			dictionary.put("transport_stage", transport_stage);
		} catch (JSONException e) {
			// The exception is only printed, and the caller gets the keys added before the
			// failure.
			e.printStackTrace();
		}
		return dictionary;
	}
}
