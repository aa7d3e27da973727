/*
 * Holds an air booking result's display strings and serializes them to JSON after the base model's
 * keys; unlike the tracking models, it has no transport stage.
 */
package com.dalviria.apex.apexresult.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ApexResultAirBookingModel extends ApexResultBaseModel{
	public String title;
	public String icon;
	public String desc;
	public String detail;
	public String date;
	public String port;
	public String consignee;
	
	/**
	 * Returns a fixed drawable name that does not depend on the icon field.
	 */
	public String getIcon() {
		return "mode_air_booking";
	}
	@Override
	public JSONObject toJson() {
		// Base keys come first, then each string field only when non-null, so absent fields are
		// missing from the JSON rather than null.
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
		} catch (JSONException e) {
			// The exception is only printed, and a partly filled dictionary is returned.
			e.printStackTrace();
		}
		return dictionary;
	}
}
