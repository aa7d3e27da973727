package com.dalviria.zaltavan.rautils.contactkit.element;

/**
 * Holds one postal address of a contact as separate parts, a preformatted form, a type and custom
 * and localized labels.
 */
public class PostalAddress extends BaseElement{
	public String formatAddress;

	public String street;

	public String city;

	public String state;

	public String postalCode;

	public String country;

    public String label;
    public String localizedLabel;
    public AddressType type;

    public enum AddressType {
        TYPE_CUSTOM,
        TYPE_HOME,
        TYPE_WORK,
        TYPE_OTHER
    }

    public PostalAddress(Integer id) {
        super(id);
    }

    /**
     * Checks only the five address parts, so an address with only formatAddress, labels or type
     * set still counts as empty.
     */
    public boolean isEmpty() {
        return null == country
                && null == state
                && null == city
                && null == street
                && null == postalCode;
    }
}
