/*
 * Gives the apex package its own name for the shared base class.
 */
package com.dalviria.apex.base;

public class BaseObject extends com.dalviria.zaltavan.rautils.base.BaseObject {
}
