package com.dalviria.zaltavan.rautils.utils;

/**
 * Implementations supply the authority string used when building provider content URIs.
 */
public interface RAProviderHelper$ProviderHelperDelegate{
    String getProviderAuthorities();
}
