package com.dalviria.zaltavan.rautils.contactkit.element;

/**
 * Holds a contact's company, department and job title as nullable strings.
 */
public class Organization extends BaseElement{
	public String organizationName;

	public String department;

	public String jobTitle;

    public Organization(Integer id) {
        super(id);
    }

    /**
     * True only when all three fields are null; an empty string counts as set.
     */
    public boolean isEmpty() {
        return null == organizationName && null == department && null == jobTitle;
    }
}
