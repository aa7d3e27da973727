package com.dalviria.zaltavan.rautils.contactkit.element;

/**
 * Holds a contact's given, middle and family names plus a display name.
 */
public class Name extends BaseElement{
	public String givenName;

	public String middleName;

	public String familyName;

	public String displayName;

    public Name(Integer id) {
        super(id);
    }
}
