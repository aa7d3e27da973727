/*
 * Serializable holder for one location, passed to LocationDetailActivity as the "detail" intent
 * extra; the constructor sets six fields and leaves the four address-part fields null.
 */
package com.dalviria.apex;

import java.io.Serializable;

public class LocationDetail implements Serializable {
	public LocationDetail(String name, String addr, String tel, String fax,
			String contact, String email) {
		Name = name;
		Addr = addr;
		Tel = tel;
		Fax = fax;
		Contact = contact;
		Email = email;
	}

	public String Name;

	public String Addr;
	public String addr_city;
	public String addr_state;
	public String addr_country;
	public String addr_zip;

	public String Tel;
	public String Fax;
	public String Contact;
	public String Email;
}
