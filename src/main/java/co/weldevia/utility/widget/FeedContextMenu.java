package co.weldevia.utility.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.weldevia.R;
import co.weldevia.utility.tools.GeneralHelper;

/**
 * Context menu of one list row, shown by FeedContextMenuManager. Its entry removes the row's item,
 * reported as onCancelClick.
 */
public class FeedContextMenu extends LinearLayout {

    public FeedContextMenu(Context context, final int feedItem, final OnFeedContextMenuItemClickListener listener) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        TextView remove = new TextView(context);
        int padding = GeneralHelper.dpToPx(16);
        remove.setPadding(padding, padding, padding, padding);
        remove.setText(R.string.feedContextMenu_remove);
        remove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedContextMenuManager.getInstance().hideContextMenu();
                listener.onCancelClick(feedItem);
            }
        });
        addView(remove);
    }

    /**
     * feedItem is the position of the row the menu was opened from.
     */
    public interface OnFeedContextMenuItemClickListener {
        void onReportClick(int feedItem);

        void onSharePhotoClick(int feedItem);

        void onCopyShareUrlClick(int feedItem);

        void onCancelClick(int feedItem);
    }
}
