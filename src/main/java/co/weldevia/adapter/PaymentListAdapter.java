/*
 * Lists saved credit cards, showing each card's last four digits, its icon text and a marker for
 * the default card, and tracks at most one selected row. remove is overridden to delete the card
 * on the server first and only then drop it from the adapter, with a progress dialog shown while
 * the request runs. toggleSelection, removeSelection, getSelectedCount and getSelectedPosition
 * manage the single selected position, where -1 means none. Each selection change rebinds the list
 * so getView repaints the highlight.
 */
package co.weldevia.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import co.weldevia.R;
import co.weldevia.service.ServiceHelper;
import co.weldevia.service.model.card.CreditCard;

import com.google.gson.internal.StringMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PaymentListAdapter extends ArrayAdapter<CreditCard> {

    Activity context;
    /**
     * Position of the selected row, or -1 when nothing is selected; it holds at most one position.
     */
    private int mSelectedItemPosition=-1;

    public PaymentListAdapter(Activity context){
        super(context, R.layout.credit_card_list_item);
        this.context = context;
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder ;

        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.credit_card_list_item, parent, false);

            holder = new ViewHolder();
            holder.defaultIcon = (TextView) convertView.findViewById(R.id.creditCardListItem_defaultIcon);
            holder.cardIcon = (TextView) convertView.findViewById(R.id.creditCardListItem_creditCardIcon);
            holder.last4Txt = (TextView) convertView.findViewById(R.id.creditCardListItem_last4);
            convertView.setTag(holder);

        }else {
            holder = (ViewHolder)convertView.getTag();
        }

        final CreditCard creditCard = getItem(position);
        holder.last4Txt.setText(creditCard.last4);
        // setText with an int treats the value as a string resource id, so the icon view shows
        // that resource's text.
        holder.cardIcon.setText(creditCard.getCardIconResId());

        if (creditCard.defaultCard){
            holder.defaultIcon.setVisibility(View.VISIBLE);
        }else {
            holder.defaultIcon.setVisibility(View.INVISIBLE);
        }


        // The selected row gets a fixed highlight color and every other row is set to transparent,
        // which also clears a highlight left on a recycled view.
        convertView.setBackgroundColor(mSelectedItemPosition == position ? 0x9934B5E4
                : Color.TRANSPARENT);

        return convertView;
    }

    @Override
    public void remove(final CreditCard creditCard) {
        final ProgressDialog d = new ProgressDialog(context);
        d.show();
        ServiceHelper.deleteCard(creditCard.id, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // The card leaves the list only for HTTP 200 with a body parsed as a map whose
                // "done" value equals "successful". Any other reply shows the failure toast and
                // keeps the card.
                if (response.getStatus() == 200 && o instanceof StringMap && ((StringMap) o).containsKey("done") && ((StringMap) o).get("done").equals("successful")){
                    // The qualified super call reaches ArrayAdapter.remove; a plain remove here
                    // would re-enter this override and send another delete request.
                    PaymentListAdapter.super.remove(creditCard);
                }else {
                    Toast.makeText(context, R.string.remove_credit_card_failed, Toast.LENGTH_LONG).show();
                }
                d.dismiss();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Toast.makeText(context, R.string.remove_credit_card_failed, Toast.LENGTH_LONG).show();
                d.dismiss();
            }
        });
    }

    public void toggleSelection(int position) {
        // Not a per-position toggle. With nothing selected it selects the given position;
        // otherwise it clears the selection whatever position is passed, so toggling 2 and then 5
        // leaves nothing selected.
        if (mSelectedItemPosition == -1){
            mSelectedItemPosition = position;
        }else {
            mSelectedItemPosition = -1;
        }
        notifyDataSetChanged();
    }

    public void removeSelection() {
        mSelectedItemPosition = -1;
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return mSelectedItemPosition==-1 ? 0:1;
    }

    public int getSelectedPosition(){
        return mSelectedItemPosition;
    }



    private class ViewHolder{
        TextView defaultIcon;
        TextView  cardIcon;
        TextView last4Txt;
    }




}
