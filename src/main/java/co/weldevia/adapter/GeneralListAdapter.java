/*
 * Binds IAdapterListItem rows into the general_list_item layout. Each row shows a top text, an
 * optional bottom text, an image and a remove button. getView caches a row's views in a Holder
 * stored as the view tag. It then reads the row data through the three protected getItem hooks, so
 * a subclass can change where the texts and image URL come from without touching the binding. The
 * remove button opens the shared FeedContextMenu, and that menu's cancel entry hands the row item
 * to the RemoveListener given at construction. showRemove decides whether the button is visible,
 * and a non-null fixImageResourceId replaces every per-row image load with one drawable.
 */
package co.weldevia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.weldevia.R;
import co.weldevia.service.model.IAdapterListItem;
import co.weldevia.utility.ImageLoaderHelper;
import co.weldevia.utility.widget.FeedContextMenu;
import co.weldevia.utility.widget.FeedContextMenuManager;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class GeneralListAdapter extends ArrayAdapter<IAdapterListItem> {

    /**
     * Layout inflated for new rows; the constructor sets it to the same layout it passes to the
     * ArrayAdapter superclass.
     */
    private int mResource = 0;
    private RemoveListener listener;
    boolean show;
    /**
     * When non-null, every row shows this drawable and no image URL is loaded; when null, each row
     * loads the URL returned by getItemImageUrl.
     */
    private final Integer fixImageResourceId;

    public GeneralListAdapter(Context context, RemoveListener removeClickListener, boolean showRemove, Integer fixImageResourceId) {
        super(context, R.layout.general_list_item);
        mResource = R.layout.general_list_item;
        listener = removeClickListener;
        show = showRemove;
        this.fixImageResourceId = fixImageResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final IAdapterListItem item = getItem(position);
        final View view;
        final Holder holder;

        // A null convertView means there is no recycled row to reuse, so the layout is inflated
        // and its views are looked up once. A recycled row instead reuses the Holder kept in its
        // tag, which avoids repeating the findViewById calls.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(mResource, parent, false);

            //fill holder fields
            holder = new Holder(item);
            holder.imageView = (ImageView) view.findViewById(R.id.generalListItem_image);
            holder.topTextView = (TextView) view.findViewById(R.id.generalListItem_topText);
            holder.bottomTextView = (TextView) view.findViewById(R.id.generalListItem_bottomText);
            holder.removeButton = (TextView) view.findViewById(R.id.generalListItem_removeButton);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (Holder) view.getTag();
        }

        String firstText = getItemFirstText(item);
        if (firstText != null) {
            holder.topTextView.setText(firstText);
        }

        String secondText = getItemSecondText(item);
        // A null or empty bottom text collapses its view with GONE, so the row takes no space for
        // it. The VISIBLE branch is needed because a recycled row may have been collapsed by an
        // earlier item.
        if (secondText != null && !secondText.isEmpty()) {
            holder.bottomTextView.setText(secondText);
            holder.bottomTextView.setVisibility(View.VISIBLE);
        } else {
            holder.bottomTextView.setVisibility(View.GONE);
        }

        // the remove button opens a context menu; its cancel entry removes the item
        if (listener != null) {
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is anchored at the tapped button and keyed by the row position. The
                    // item captured here is the one bound in this call, and each later getView for
                    // the row replaces this listener with one holding the newly bound item.
                    FeedContextMenuManager.getInstance().toggleContextMenuFromView(v, position, new FeedContextMenu.OnFeedContextMenuItemClickListener() {


                        @Override
                        public void onReportClick(int feedItem) {
                        }

                        @Override
                        public void onSharePhotoClick(int feedItem) {

                        }

                        @Override
                        public void onCopyShareUrlClick(int feedItem) {
                        }

                        // Only the cancel entry reacts. It passes the captured item to the
                        // RemoveListener, and the adapter itself does not take the item out of its
                        // list.
                        @Override
                        public void onCancelClick(int feedItem) {
                            listener.remove(item);
                        }
                    });
                }
            });
        }

        if (show) {
            holder.removeButton.setVisibility(View.VISIBLE);
        } else {
            holder.removeButton.setVisibility(View.GONE);
        }

        if(fixImageResourceId == null){
            ImageLoaderHelper.configureCacheableImage(getContext(), holder.imageView, getItemImageUrl(item), null, new SimpleImageLoadingListener(), false);
        }else {
            holder.imageView.setImageResource(fixImageResourceId);
        }

        return view;
    }

    protected String getItemFirstText(IAdapterListItem item) {
        return item.getFirstText();
    }

    protected String getItemSecondText(IAdapterListItem item) {
        return item.getSecondText();
    }

    protected String getItemImageUrl(IAdapterListItem item) {
        return item.getImageUrl();
    }

    private class Holder {

        IAdapterListItem mItem;

        ImageView imageView;
        TextView topTextView;
        TextView bottomTextView;
        TextView removeButton;

        Holder(IAdapterListItem item) {
            this.mItem = item;
        }
    }



    /**
     * Callback for the remove action; it receives the row's IAdapterListItem typed as Object.
     */
    public interface RemoveListener {
        void remove(Object object);
    }
}
