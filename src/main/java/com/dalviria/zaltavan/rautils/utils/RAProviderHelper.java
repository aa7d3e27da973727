/*
 * Declares a callback interface whose implementer supplies a content provider authority string.
 */
package com.dalviria.zaltavan.rautils.utils;

public class RAProviderHelper {

    public interface ProviderHelperDelegate{
        String getProviderAuthorities();
    }
}
