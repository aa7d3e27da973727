/*
 * Declares a two-method callback contract, refreshUI and unbind, both taking no arguments.
 */
package com.dalviria.zaltavan.rautils.infinitephoto;

public interface InfinitePhotoItemUIDelegate {
    void refreshUI();
    void unbind();
}
