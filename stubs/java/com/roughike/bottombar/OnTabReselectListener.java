/*
 * Stand-in for the BottomBar library's listener (no registry here serves it), written for this app.
 */
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabReselectListener {
    void onTabReSelected(@IdRes int tabId);
}
