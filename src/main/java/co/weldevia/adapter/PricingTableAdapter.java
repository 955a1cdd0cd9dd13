/*
 * Shows a pricing table, a list of rows each holding a time string and a fee string, as
 * bike_pricing_item views, with the first row on a highlighted background. The table list must be
 * non-null, because getCount and getView read it directly.
 */
package co.weldevia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.weldevia.R;

import java.util.List;

public class PricingTableAdapter extends BaseAdapter {
    private Context mContext;
    private List<List<String>> table;

    public PricingTableAdapter(final Context context, List<List<String>> table) {
        mContext = context;
        this.table = table;
    }

    @Override
    public int getCount() {
        return table.size();
    }

    @Override
    public List<String> getItem(int i) {
        // Out-of-range indexes return null instead of throwing.
        if(i >= 0 && i < getCount())return table.get(i);
        else return null;

    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.bike_pricing_item, parent, false);

        }else {
            view = convertView;
        }

        View container = view.findViewById(R.id.bike_pricing_table_container);
        TextView time = (TextView) view.findViewById(R.id.bike_pricing_table_time);
        TextView fee = (TextView) view.findViewById(R.id.bike_pricing_table_fee);

        // Row 0 gets the planView_joinButton color. Every other row is set back to transparent, so
        // a recycled first row loses its highlight.
        if (i == 0){
            container.setBackgroundColor(getContext().getResources().getColor(R.color.planView_joinButton));
        }else {
            container.setBackgroundColor(Color.TRANSPARENT);
        }

        // Each row needs at least two entries: index 0 is the time and index 1 is the fee.
        time.setText(table.get(i).get(0));
        fee.setText(table.get(i).get(1));
        return view;
    }

    public Context getContext() {
        return mContext;
    }
}
