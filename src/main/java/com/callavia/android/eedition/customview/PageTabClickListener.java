/*
 * Callbacks through which a page view reports taps, tab selection, tab item visibility and crop
 * dialog requests.
 */
package com.callavia.android.eedition.customview;

import com.callavia.android.eedition.model.PageDetail;

public interface PageTabClickListener {
    void onDoubleClicked();
    void onSingleClicked();
    void onUnSelectedTab();
    void onSelectedTab();
    void onHideShowTabItem(boolean isHide);
    void onShowCropDialog(PageDetail pageDetail, String id);
}
