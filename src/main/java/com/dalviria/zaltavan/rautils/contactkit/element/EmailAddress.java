/*
 * Holds one e-mail address of a contact in public fields: the address string, its type, and custom
 * and localized labels.
 */
package com.dalviria.zaltavan.rautils.contactkit.element;

public class EmailAddress extends BaseElement{
    public EmailType type;
    public String label;
    public String localizedLabel;
    public String value;

    public enum EmailType {
        TYPE_CUSTOM,
        TYPE_HOME,
        TYPE_WORK,
        TYPE_OTHER,
        TYPE_MOBILE
    }

    public EmailAddress(Integer id) {
        super(id);
    }
}
