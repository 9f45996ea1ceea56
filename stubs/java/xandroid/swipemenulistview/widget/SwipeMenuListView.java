/*
 * Stand-in for the swipe-menu list widget (not served by any registry): a plain ListView that
 * keeps the listeners it is given and shows no swipe menu.
 */
package xandroid.swipemenulistview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {
    public Object menuCreator;
    public Object menuItemClickListener;
    public Object swipeListener;
    public Object menuStateChangeListener;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(Object creator) {
        this.menuCreator = creator;
    }

    public void setOnMenuItemClickListener(Object listener) {
        this.menuItemClickListener = listener;
    }

    public void setOnSwipeListener(Object listener) {
        this.swipeListener = listener;
    }

    public void setOnMenuStateChangeListener(Object listener) {
        this.menuStateChangeListener = listener;
    }
}
