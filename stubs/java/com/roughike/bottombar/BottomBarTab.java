/*
 * Stand-in for the BottomBar library's tab (no registry here serves it), written for this app: a
 * tab of a BottomBar that shows its title (android:text) and, after setBadgeCount, the count.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BottomBarTab extends TextView {
    private final CharSequence title;

    public BottomBarTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        title = getText();
    }

    public void setBadgeCount(int count) {
        setText(title + " (" + count + ")");
    }

    public void removeBadge() {
        setText(title);
    }
}
