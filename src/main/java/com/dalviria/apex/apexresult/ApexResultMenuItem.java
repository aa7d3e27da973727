/*
 * Holds one menu entry's title and action, filled from a response's menu array by the presenter.
 */
package com.dalviria.apex.apexresult;

import com.dalviria.apex.base.BaseObject;

public class ApexResultMenuItem extends BaseObject {

    public String title;
    public String action;
}
