/*
 * Fills a RecyclerView with fee cards, one per entry in locationList. Each card takes only its
 * title from its own CardItemVo. The tips, extra, fare and total amounts are the single values
 * passed to the constructor, so every card shows the same four figures. Extra charge rows come
 * from billItemList and are built into a card view when RecyclerView asks for a new holder, not
 * when it binds one.
 */
package me.selnelin.consumer.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.selnelin.consumer.R;
import me.selnelin.consumer.helper.FormatHelper;
import me.selnelin.consumer.service.BillVo;
import me.selnelin.consumer.vo.CardItemVo;

public class BillAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<CardItemVo> locationList;
    /**
     * One formatter is shared by all adapters and holders, and the same formatCurrencyforDoubleRp
     * call renders every amount.
     */
    private static final FormatHelper fmt = new FormatHelper();
    private List<BillVo> billItemList;
    private double fare;
    private double extra;
    private double tips;
    private double total;

    public BillAdaptor(List<CardItemVo> locationList, List<BillVo> billItemList,
                       double fare,
                       double extra,
                       double tips,
                       double total) {
        this.locationList = locationList;
        this.billItemList = billItemList;
        this.fare = fare;
        this.extra = extra;
        this.tips = tips;
        this.total = total;
    }

    @Override
    public int getItemCount() {
        // The card count comes from locationList alone; billItemList only decides which extra rows
        // go inside each card.
        return locationList.size();
    }





    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // position indexes locationList, so it must be below that list's size. The casts hold
        // because onCreateViewHolder only ever returns a BillViewHolder.
        CardItemVo cardItemVo = locationList.get(position);
        ((BillViewHolder)viewHolder).title.setText(cardItemVo.getTitle());
        ((BillViewHolder)viewHolder).tips.setText(fmt.formatCurrencyforDoubleRp(tips));
        ((BillViewHolder)viewHolder).options.setText(fmt.formatCurrencyforDoubleRp(extra));
        ((BillViewHolder)viewHolder).baseFare.setText(fmt.formatCurrencyforDoubleRp(fare));
        ((BillViewHolder)viewHolder).total.setText(fmt.formatCurrencyforDoubleRp(total));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.service_fees_card_layout_simple, viewGroup, false);

            // billItemList is read at creation time, so entries added to it later appear only in
            // holders created afterwards.
            return new BillViewHolder(itemView,billItemList);

    }


    public static class BillViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected TextView tips;
        protected TextView options;
        protected TextView baseFare;
        protected TextView total;

        /**
         * All five ids must exist in service_fees_card_layout_simple. Otherwise a field stays null
         * and setText in onBindViewHolder throws. The additional charge rows are the same on every
         * card, so they are added once per view.
         */
        public BillViewHolder(View v, List<BillVo> billItemList) {
            super(v);
            title = (TextView) v.findViewById(R.id.serviceFeesTitle);
            tips = (TextView)v.findViewById(R.id.txtTips);
            options = (TextView)v.findViewById(R.id.txtOption);
            baseFare = (TextView)v.findViewById(R.id.txtBaseFare);
            total = (TextView)v.findViewById(R.id.chargeTotal);
            // When there are no extra items, the section keeps whatever visibility the layout
            // gives it.
            if (setAdditionalCharge(v, billItemList)) {
                v.findViewById(R.id.additionalChargeSection).setVisibility(View.VISIBLE);
            }
        }

        private boolean setAdditionalCharge(View v, List<BillVo> billItemList) {
            boolean hasAdditionalCharge = false;
            // A null or empty list adds no rows and returns false.
            if (billItemList != null
                    && billItemList.size() > 0) {
                hasAdditionalCharge = true;

                for (BillVo vo : billItemList) {
                    createAdditionalItem(v, vo);
                }
            }
            return hasAdditionalCharge;
        }

        private void createAdditionalItem(View v, BillVo vo) {
            // The section is looked up again for each item. Rows are appended in list order, so
            // the first BillVo is shown at the top.
            LinearLayout main = (LinearLayout)v.findViewById(R.id.additionalChargeSection);
            // Inflating with a null parent means layout_ attributes on the row's root are not
            // applied; addView then gives the row the section's default layout parameters.
            View itemView = LayoutInflater.from(v.getContext()).inflate(R.layout.addition_item, null, false);

            TextView additionalItem = (TextView)itemView.findViewById(R.id.additionaItem);
            TextView additionalItemCharge = (TextView)itemView.findViewById(R.id.additionalItemCharge);
            additionalItem.setText(vo.getName());
            additionalItemCharge.setText(fmt.formatCurrencyforDoubleRp(vo.getLineTotal()));
            main.addView(itemView);
        }
    }

}
