package com.dalviria.zaltavan.rautils.contactkit.element;

/**
 * Holds one website address of a contact in a public url field.
 */
public class WebSite extends BaseElement{
	public String url;

    public WebSite(Integer id) {
        super(id);
    }
}
