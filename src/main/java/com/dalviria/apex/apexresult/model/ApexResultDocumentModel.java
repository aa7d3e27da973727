/*
 * Holds one document result (file name, type, PO and BOL) and serializes its non-null fields to
 * JSON after the base keys.
 */
package com.dalviria.apex.apexresult.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ApexResultDocumentModel extends ApexResultBaseModel{
	public String fileName;
	public String fileType;
	public String po;
	public String bol;
	
	@Override
	public JSONObject toJson() {
		// Adds only the non-null fields; if a put fails, the exception is printed and the
		// dictionary built so far is returned.
		JSONObject dictionary = super.toJson();
		try {
			if (fileName != null)
				dictionary.put("fileName", fileName);
			if (fileType != null)
				dictionary.put("fileType", fileType);
			if (po != null)
				dictionary.put("po", po);
			if (bol != null)
				dictionary.put("bol", bol);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dictionary;
	}

}
