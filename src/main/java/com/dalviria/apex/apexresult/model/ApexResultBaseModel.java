/*
 * Holds the fields shared by every result row: an int type, a JSONArray of row action parameters,
 * the raw addition value and a list parsed from it. setAddition keeps the raw value for
 * serialization and converts a JSONArray of objects into ApexResultAddition items. toJson writes
 * the shared keys, and the subclasses extend that dictionary. The Parcel constructor restores type
 * and rowActionParameters only.
 */
package com.dalviria.apex.apexresult.model;

import android.os.Parcel;

import com.dalviria.apex.base.BaseObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApexResultBaseModel extends BaseObject{
	
	public enum ApexResultType{
		APEX_RESULT_TYPE_BOOKING,
		APEX_RESULT_TYPE_BLINFO,
		APEX_RESULT_TYPE_CONTAINER,
		APEX_RESULT_TYPE_DOCUMENT,
		APEX_RESULT_TYPE_AIRBOOKING,
		APEX_RESULT_TYPE_AIRAWBINFO
	}
	
	public JSONArray rowActionParameters;
	public Object addition;
	/**
	 * Derived only by setAddition; it stays null when addition is not a non-empty JSONArray.
	 */
	private ArrayList<ApexResultAddition> additions;
	public int type;
	
	@SuppressWarnings("unchecked")
	public ArrayList<ApexResultAddition> getAddition() {
		return additions;
	}

	@SuppressWarnings("unchecked")
	public void setAddition(Object addition) {
		this.addition = addition;
		if(addition != null && addition instanceof JSONArray){
			JSONArray additionArray = (JSONArray)addition;
			if(additionArray.length() > 0){
				additions = new ArrayList();
				JSONObject itemJobect;
				for(int i=0; i<additionArray.length(); i++ ){
					itemJobect = additionArray.optJSONObject(i);
					if(itemJobect != null){
						ApexResultAddition item = new ApexResultAddition();
						item.setValuesForKeysWithJSON(itemJobect);
						additions.add(item);
					}
				}
			}else{
				additions = null;
			}
		}else
			additions = null;
	}
	
	/**
	 * Reads type, then a string parsed as a JSONArray, so the parcel must have been written in
	 * that order. If the string is not valid JSON, rowActionParameters stays null.
	 */
	protected ApexResultBaseModel(Parcel in) {
		type = in.readInt();
		String tmp = in.readString();
		try {
			rowActionParameters = new JSONArray(tmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public ApexResultBaseModel() {
		//do nothing
	}
	
	/**
	 * type is always written, while rowActionParameters and addition are written only when
	 * non-null; a JSONException is printed and the partial dictionary is returned.
	 */
	public JSONObject toJson(){
		JSONObject dictionary = new JSONObject();
		try {
			dictionary.put("type", type);
			if(rowActionParameters != null)
				dictionary.put("rowActionParameters", rowActionParameters);
			if(addition != null)
				dictionary.put("addition", addition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dictionary;	
	}
}
