/*
 * Holds one phone entry of a contact in public fields that callers read and write directly; the id
 * goes to BaseElement.
 */
package com.dalviria.zaltavan.rautils.contactkit.element;

/**
 * One phone entry; the ordinal of PhoneNumberType is the contacts provider's Phone.TYPE value.
 */
public class PhoneNumber extends BaseElement{
    public PhoneNumberType type;
    public String label;
    public String localizedLabel;
    public String value;

    /**
     * Order is meaningful: TYPE_MOBILE has ordinal 2, so inserting or moving a constant changes
     * every stored type after it.
     */
    public enum PhoneNumberType {
        TYPE_CUSTOM,
        TYPE_HOME,
        TYPE_MOBILE,
        TYPE_WORK,
        TYPE_FAX_WORK,
        TYPE_FAX_HOME,
        TYPE_PAGER,
        TYPE_OTHER,
        TYPE_CALLBACK,
        TYPE_CAR,
        TYPE_COMPANY_MAIN,
        TYPE_ISDN,
        TYPE_MAIN,
        TYPE_OTHER_FAX,
        TYPE_RADIO,
        TYPE_TELEX,
        TYPE_TTY_TDD,
        TYPE_WORK_MOBILE,
        TYPE_WORK_PAGER,
        TYPE_ASSISTANT,
        TYPE_MMS
    }

    public PhoneNumber(Integer id) {
        super(id);
    }
}
