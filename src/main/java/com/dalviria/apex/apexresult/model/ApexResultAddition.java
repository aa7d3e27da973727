/*
 * Holds one name/value pair; setName stores the name with a trailing ": ", so "Weight" becomes
 * "Weight: ".
 */
package com.dalviria.apex.apexresult.model;

import com.dalviria.apex.base.BaseObject;

public class ApexResultAddition extends BaseObject{

	public String value;
	public String name;
	
	public void setName(String name) {
		this.name = String.format("%s: ", name);
	}
	
}
