package co.weldevia.utility.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Shows at most one FeedContextMenu at a time, in a popup below the view it was opened from. A
 * touch outside the popup closes it.
 */
public class FeedContextMenuManager {
    private static FeedContextMenuManager instance;
    private PopupWindow popupWindow;

    public static FeedContextMenuManager getInstance() {
        if (instance == null) {
            instance = new FeedContextMenuManager();
        }
        return instance;
    }

    /**
     * Closes the open menu, or else opens one for feedItem below view.
     */
    public void toggleContextMenuFromView(View view, int feedItem, FeedContextMenu.OnFeedContextMenuItemClickListener listener) {
        if (popupWindow != null) {
            hideContextMenu();
            return;
        }
        popupWindow = new PopupWindow(new FeedContextMenu(view.getContext(), feedItem, listener),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow = null;
            }
        });
        popupWindow.showAsDropDown(view);
    }

    public void hideContextMenu() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
