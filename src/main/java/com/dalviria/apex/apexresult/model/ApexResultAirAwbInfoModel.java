/*
 * Holds an air waybill tracking result: display strings plus a transport stage, serialized to JSON
 * on top of the base model's keys.
 */
package com.dalviria.apex.apexresult.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ApexResultAirAwbInfoModel extends ApexResultBaseModel{
	public String title;
	public String icon;
	public String desc;
	public String detail;
	public String date;
	public String port;
	public String consignee;
	public int transport_stage;
	
	/**
	 * Always returns this fixed drawable name, whatever the icon field holds; toJson still writes
	 * the icon field.
	 */
	public String getIcon() {
		return "mode_air_search";
	}
	
	@Override
	public JSONObject toJson() {
		// Starts from the base dictionary (type, rowActionParameters, addition) and adds only
		// non-null strings. transport_stage is always written, as 0 when never set.
		JSONObject dictionary = super.toJson();
		try {
			if (title != null)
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
			e.printStackTrace();
		}
		return dictionary;
	}
}
