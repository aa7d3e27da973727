package com.dalviria.zaltavan.rautils.contactkit.element;

/**
 * Holds one free-text note of a contact in a public field.
 */
public class Note extends BaseElement{
	public String note;

	public Note(Integer id) {
        super(id);
    }
}
