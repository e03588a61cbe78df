/*
 * Resizes an activity's content child to the window area left visible by the soft keyboard. A
 * global layout listener on that child calls possiblyResizeChildOfContent, which compares
 * computeUsableHeight with the last height seen and, on a change, rewrites the child's layout
 * height and requests a new layout. The instance stays reachable through that listener.
 */
package com.norretro.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {

    // To use this class, simply invoke assistActivity() on an Activity
    // that already called setContentView().
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always counts as a change.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;

            // A loss of more than a quarter of the root height is taken as the keyboard. For
            // example, root 2000 and visible 1200 give a difference of 800, which is over 500, so
            // the height becomes 1200. Visible 1900 gives a difference of 100, so the height is
            // restored to 2000.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                // 这里就是键盘出来的时候，要把整个屏幕用除去键盘的高度挤到可体验区域
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // keyboard probably just became hidden
                //这里就是键盘消失时候
                frameLayoutParams.height = usableHeightSansKeyboard;
            }
            //可见部分发生了变化，刷新布局
            mChildOfContent.requestLayout();
            // Storing the height means the layout pass started by requestLayout finds no change
            // and does not resize again.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        //计算视图可视高度
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);

    }

}
