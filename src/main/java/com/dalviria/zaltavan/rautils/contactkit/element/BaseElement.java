package com.dalviria.zaltavan.rautils.contactkit.element;

/**
 * Base of every contact element; the id passed to subclasses is accepted but never kept.
 */
public class BaseElement {
    public static final Integer NEW_ELEMENT_ID = 0;

    /**
     * Constructor, which id is not required
     * @param id id
     */
    public BaseElement(Integer id) {
    }
}
