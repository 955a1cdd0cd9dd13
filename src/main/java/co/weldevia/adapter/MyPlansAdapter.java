/*
 * Renders MyPlanResponse.Plan rows into plan_list_item. Each row shows a title, description,
 * image, membership fee, deposit, out-of-station penalty and reward, a status badge, and a pricing
 * table built from nested views. getView recycles rows through a ViewHolder and rebinds each part
 * on every call, hiding parts whose data is missing instead of leaving a recycled row's values in
 * them. One action button, whose text and handler are shared by all rows, appears on every row;
 * setButton swaps both and asks the list to rebind. Colors are read from resources once in the
 * constructor, and status ids map to a label and a badge color through two parallel switch
 * statements.
 */
package co.weldevia.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.weldevia.R;
import co.weldevia.service.model.MyPlanResponse;
import co.weldevia.utility.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public class MyPlansAdapter extends MyHelperAdapter<MyPlanResponse.Plan> {
    private Context context;
    private String buttonText;
    IOnPlanListButtonClickListener iOnPlanListButtonClickListener;
    /**
     * Resource colors are resolved once here, so getView does not look them up for every row. The
     * pricing table rows use primaryTextColor and secondaryTextColor.
     */
    int primaryDarkColor, secondaryTextColor, primaryTextColor, primaryColor, greenHoloColor, redHoloColor, blueHoloColor;

    public MyPlansAdapter(Context context, String buttonText, IOnPlanListButtonClickListener iOnPlanListButtonClickListener) {
        this.context = context;
        this.buttonText = buttonText;
        this.iOnPlanListButtonClickListener = iOnPlanListButtonClickListener;
        primaryDarkColor = context.getResources().getColor(R.color.primaryDarkColor);
        secondaryTextColor = context.getResources().getColor(R.color.secondaryTextColor);
        primaryTextColor = context.getResources().getColor(R.color.primaryTextColor);
        primaryColor = context.getResources().getColor(R.color.primaryColor);
        greenHoloColor = context.getResources().getColor(android.R.color.holo_green_light);
        redHoloColor = context.getResources().getColor(android.R.color.holo_red_light);
        blueHoloColor = context.getResources().getColor(android.R.color.holo_blue_light);
    }


    /**
     * Sets the button text and handler for all rows. notifyDataSetChanged makes the list
     * rebind every row.
     */
    public void setButton(String buttonText, IOnPlanListButtonClickListener iOnPlanListButtonClickListener) {
        this.buttonText = buttonText;
        this.iOnPlanListButtonClickListener = iOnPlanListButtonClickListener;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //RECYCLING
        ViewHolder viewHolder;
        // Inflation and lookups happen only for a new row. The deposit, penalty and reward
        // containers are held as plain Views because only their visibility is changed.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.plan_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.planListButton = (TextView) convertView.findViewById(R.id.planListItem_planListButton);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.planListItem_imageView);
            viewHolder.title = (TextView) convertView.findViewById(R.id.planListItem_title);
            viewHolder.description = (TextView) convertView.findViewById(R.id.planListItem_desc);
            viewHolder.priceTable = (LinearLayout) convertView.findViewById(R.id.planListItem_priceTable);
            viewHolder.membershipContainer = (LinearLayout) convertView.findViewById(R.id.planListItem_membershipContainer);
            viewHolder.membershipTitle = (TextView) convertView.findViewById(R.id.planListItem_membershipTitle);
            viewHolder.membershipPrice = (TextView) convertView.findViewById(R.id.planListItem_membershipPrice);
            viewHolder.depositContainer = convertView.findViewById(R.id.planListItem_depositContainer);
            viewHolder.depositPrice = (TextView) convertView.findViewById(R.id.planListItem_depositPrice);
            viewHolder.outOfStationPenaltyContainer = convertView.findViewById(R.id.planListItem_outOfStationPenaltyContainer);
            viewHolder.outOfStationPenaltyPrice = (TextView) convertView.findViewById(R.id.planListItem_outOfStationPenaltyPrice);
            viewHolder.outOfStationRewardContainer = convertView.findViewById(R.id.planListItem_outOfStationRewardContainer);
            viewHolder.outOfStationRewardPrice = (TextView) convertView.findViewById(R.id.planListItem_outOfStationRewardPrice);
            viewHolder.status = (TextView) convertView.findViewById(R.id.planListItem_status);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final MyPlanResponse.Plan plan = getItem(position);
        //HANDLING PLAN BUTTON
        if (buttonText != null && iOnPlanListButtonClickListener != null) {
            viewHolder.planListButton.setVisibility(View.VISIBLE);
            viewHolder.planListButton.setText(buttonText);
            viewHolder.planListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iOnPlanListButtonClickListener.onButtonClick(plan);
                }
            });
        } else {
            viewHolder.planListButton.setVisibility(View.INVISIBLE);
        }


        viewHolder.title.setText(plan.title);

        //HANDLING DESCRIPTION
        if (plan.description != null && !plan.description.equals("")) {
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.description.setText(plan.description);
        } else {
            viewHolder.description.setVisibility(View.GONE);
        }
        if (plan.getImageUrl() != null && !plan.getImageUrl().isEmpty()) {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            ImageLoaderHelper.configureCacheableImage(context, viewHolder.imageView, plan.getImageUrl(), null, null, true);
        } else {
            viewHolder.imageView.setVisibility(View.GONE);
        }


        // Copying into a fresh list turns a null pricing_table into an empty one, so the loop
        // below runs zero times instead of failing.
        List<List<String>> table = new ArrayList<>();
        List<List<String>> pTable = plan.pricing_table;
        if (pTable != null) table.addAll(pTable);

        // Clearing first is needed because the row may be recycled. Without it, the previous
        // plan's price rows would stay and the new rows would be appended after them.
        viewHolder.priceTable.removeAllViews();


        List<String> membershipFee = plan.membership_fee;
        // Accepts one or two entries: the first is the title and the second, if present, is the
        // price. One entry gives an empty price. Zero entries, or more than two, hide the
        // container with INVISIBLE, which keeps its space.
        if (membershipFee != null && membershipFee.size() > 0 && membershipFee.size() <= 2) {
            viewHolder.membershipContainer.setVisibility(View.VISIBLE);
            viewHolder.membershipTitle.setText(plan.membership_fee.get(0));
            viewHolder.membershipPrice.setText(membershipFee.size() > 1 ? plan.membership_fee.get(1) : "");
        } else {
            viewHolder.membershipContainer.setVisibility(View.INVISIBLE);
        }

        // A zero amount hides its container; any other value, including a negative one, is shown
        // with its currency. The penalty and reward blocks below follow the same rule.
        if (plan.deposit != 0) {
            viewHolder.depositPrice.setText(getPriceWithCurrency(plan.deposit, plan.currency));
            viewHolder.depositContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.depositContainer.setVisibility(View.GONE);
        }

        if (plan.out_of_station_return_penalty != 0) {
            viewHolder.outOfStationPenaltyPrice.setText(getPriceWithCurrency(plan.out_of_station_return_penalty, plan.currency));
            viewHolder.outOfStationPenaltyContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.outOfStationPenaltyContainer.setVisibility(View.GONE);
        }

        if (plan.out_of_station_pickup_reward != 0) {
            viewHolder.outOfStationRewardPrice.setText(getPriceWithCurrency(plan.out_of_station_pickup_reward, plan.currency));
            viewHolder.outOfStationRewardContainer.setVisibility(View.VISIBLE);
        } else {
            viewHolder.outOfStationRewardContainer.setVisibility(View.GONE);
        }

        // The status label and the badge color come from the same id mapping. For example, 3 gives
        // ACTIVE on the light blue color, while null or 7 gives UNKNOWN on gray.
        viewHolder.status.setText(getStatus(plan.status));
        viewHolder.status.setBackgroundColor(getStatusColor(plan.status));


        // One bike_pricing_item view is inflated per table row. Each row must hold at least two
        // strings, the time at index 0 and the fee at index 1. The first row shows both in
        // primaryTextColor; later rows show the fee in secondaryTextColor.
        for (int i = 0; i < table.size(); i++) {
            final List<String> t = table.get(i);
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against priceTable with attachToRoot false, so the layout params match the
            // LinearLayout, and attached afterwards by addView.
            final View temp = layoutInflater.inflate(R.layout.bike_pricing_item, viewHolder.priceTable, false);
            TextView time = (TextView) temp.findViewById(R.id.bike_pricing_table_time);
            TextView fee = (TextView) temp.findViewById(R.id.bike_pricing_table_fee);
            time.setText(t.get(0));
            fee.setText(t.get(1));
            if (i == 0) {
                time.setTextColor(primaryTextColor);
                fee.setTextColor(primaryTextColor);
            } else {
                time.setTextColor(primaryTextColor);
                fee.setTextColor(secondaryTextColor);
            }
            viewHolder.priceTable.addView(temp);
        }

        return convertView;
    }

    @NonNull
    private String getPriceWithCurrency(float amount, String currency) {
        if (currency == null) currency = "USD";
        return String.valueOf(amount) + " " + currency;
    }

    /**
     * Maps status ids 1 to 5 to fixed labels written as literal strings, not string resources.
     * Null is treated as 0 and, like any other unlisted id, gives UNKNOWN.
     */
    private String getStatus(Integer statusId) {
        if (statusId == null) statusId = 0;
        switch (statusId) {
            case 1:
                return "INVITATION_PENDING";
            case 2:
                return "AWAITING_APPROVAL";
            case 3:
                return "ACTIVE";
            case 4:
                return "INACTIVE";
            case 5:
                return "FINISHED";

            default:
                return "UNKNOWN";
        }
    }

    /**
     * Badge color for the same ids as getStatus, read from resources on each call; null and
     * unlisted ids get the gray color.
     */
    private int getStatusColor(Integer statusId) {
        if (statusId == null) statusId = 0;
        switch (statusId) {
            case 1:
                return context.getResources().getColor(R.color.planListItem_statusGreen);
            case 2:
                return context.getResources().getColor(R.color.planListItem_statusVeryDarkBlue);
            case 3:
                return context.getResources().getColor(R.color.planListItem_statusLightBlue);
            case 4:
                return context.getResources().getColor(R.color.planListItem_statusRed);
            case 5:
                return context.getResources().getColor(R.color.planListItem_statusYellow);

            default:
                return context.getResources().getColor(R.color.planListItem_statusGray);
        }
    }

    /**
     * Caches the row's child views in the convertView tag so recycled rows skip the findViewById
     * calls.
     */
    class ViewHolder {

        TextView planListButton;
        ImageView imageView;
        TextView title, description, status;
        LinearLayout priceTable, membershipContainer;
        TextView membershipTitle, membershipPrice;
        View depositContainer, outOfStationRewardContainer, outOfStationPenaltyContainer;
        TextView depositPrice, outOfStationPenaltyPrice, outOfStationRewardPrice;

    }

    /**
     * Receives the plan of the row whose action button was tapped.
     */
    public interface IOnPlanListButtonClickListener {
        void onButtonClick(MyPlanResponse.Plan plan);
    }

}
