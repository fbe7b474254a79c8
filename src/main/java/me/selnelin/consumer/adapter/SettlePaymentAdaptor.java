/*
 * Shows the payment screen as a list whose first card is a fee breakdown and whose later cards are
 * payment-method cards. The fee card shows base fare, tips, a line for each extra item and a total
 * taken from PickSummaryVo. The payment card writes the chosen method and the typed PIN straight
 * back into the shared PickSummaryVo for the caller to read. Both card types build their content
 * once in the holder constructor, and binding only refreshes titles and the tips amount.
 */
package me.selnelin.consumer.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import me.selnelin.consumer.R;
import me.selnelin.consumer.helper.FormatHelper;
import me.selnelin.consumer.helper.TranslationHelper;
import me.selnelin.consumer.vo.CardItemVo;
import me.selnelin.consumer.vo.ExtraItemVo;
import me.selnelin.consumer.vo.PickSummaryVo;

public class SettlePaymentAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Chosen by position, not by item data; see getItemViewType.
     */
    public static final int TYPE_SERVICE_FEES = 1;
    public static final int TYPE_PAY_BY = 2;
    /**
     * One formatter shared by every adapter and holder for all currency text.
     */
    private static final FormatHelper fmt = new FormatHelper();

    private List<CardItemVo> locationList;
    private PickSummaryVo pickSummaryVo;
    private ExtraItemVo tipsVo;
    private List<ExtraItemVo> extraItemVoList;

    /**
     * References are kept, so tipsVo and pickSummaryVo are read at bind or creation time, not
     * copied here.
     */
    public SettlePaymentAdaptor(List<CardItemVo> locationList, PickSummaryVo pickSummaryVo, ExtraItemVo tipsVo, List<ExtraItemVo> extraItemVoList) {
        this.locationList = locationList;
        this.pickSummaryVo = pickSummaryVo;
        this.extraItemVoList = extraItemVoList;
        this.tipsVo = tipsVo;
    }

    @Override
    public int getItemCount() {
        return locationList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CardItemVo cardItemVo = locationList.get(position);
        // Tips are shown as cost times quantity, such as cost 5000 with quantity 2 giving 10000
        // before formatting; this is recomputed on every bind.
        if (viewHolder instanceof  ServiceFeeViewHolder) {
            ((ServiceFeeViewHolder) viewHolder).title.setText(cardItemVo.getTitle());
            ((ServiceFeeViewHolder) viewHolder).tips.setText(fmt.formatCurrencyforDoubleRp(tipsVo.getCost() * tipsVo.getQuantity()));
        } else {
            ((PaymentViewHolder) viewHolder).title.setText(cardItemVo.getTitle());
        }
    }



    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the fee card and every later position is a pay-by card.
        return (position > 0) ? TYPE_PAY_BY : TYPE_SERVICE_FEES;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate((viewType == TYPE_SERVICE_FEES) ? R.layout.service_fees_card_layout : R.layout.payment_card_layout, viewGroup, false);

        // Both holder types get the same PickSummaryVo, so the payment card's edits land in the
        // object the fee card reads.
        return (viewType == TYPE_SERVICE_FEES) ? new ServiceFeeViewHolder(itemView, pickSummaryVo, extraItemVoList) : new PaymentViewHolder(itemView, pickSummaryVo);
    }


    public static class  ServiceFeeViewHolder extends RecyclerView.ViewHolder {
        private TranslationHelper translationHelper;
        protected TextView title;
        protected TextView tips;

        /**
         * Fills base fare, the optional extras section and the total, where total = basic price +
         * extra price, such as 20000 + 5000 giving 25000.
         */
        public ServiceFeeViewHolder(View v, PickSummaryVo pickSummaryVo, List<ExtraItemVo> extraItemVoList) {
            super(v);
            translationHelper =  new TranslationHelper(v.getContext());
            title = (TextView) v.findViewById(R.id.serviceFeesTitle);
            tips = (TextView) v.findViewById(R.id.txtTips);
            TextView baseFare = (TextView) v.findViewById(R.id.txtBaseFare);
            baseFare.setText(fmt.formatCurrencyforDoubleRp(pickSummaryVo.getBasicPrice()));

            // The section is made visible only when at least one extra row was added; otherwise it
            // keeps its layout visibility.
            if (setAdditionalCharge(v, extraItemVoList)) {
                LinearLayout additionalChargeSection = (LinearLayout) v.findViewById(R.id.additionalChargeSection);
                additionalChargeSection.setVisibility(View.VISIBLE);
            }

            TextView total = (TextView) v.findViewById(R.id.chargeTotal);
            total.setText(fmt.formatCurrencyforDoubleRp(pickSummaryVo.getBasicPrice() + pickSummaryVo.getExtraPrice()));
        }

        /**
         * Adds one row per extra item in list order; returns false for a null or empty list so the
         * caller leaves the section alone.
         */
        private boolean setAdditionalCharge(View v, List<ExtraItemVo> extraItemVoList) {
            if (extraItemVoList !=null && extraItemVoList.size() > 0) {
                for(ExtraItemVo vo: extraItemVoList) {
                    createAdditionalItem(v, vo);
                }
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * Each row label goes through TranslationHelper, and the charge depends on the item type.
         */
        private void createAdditionalItem(View v, ExtraItemVo vo) {
            LinearLayout main = (LinearLayout) v.findViewById(R.id.additionalChargeSection);
            LayoutInflater inflater = LayoutInflater.from(v.getContext());
            View itemView = inflater.inflate(R.layout.addition_item, null, false);
            TextView additionalItem = (TextView) itemView.findViewById(R.id.additionaItem);
            TextView additionalItemCharge = (TextView) itemView.findViewById(R.id.additionalItemCharge);

            additionalItem.setText(translationHelper.getName(vo.getName()));

            // 1: number picker, 2: check box, 3: drop down
            switch (vo.getType()) {
                case 1:
                    int step = 1;
                    if (vo.getAddValue() != null) {
                        step = vo.getAddValue();
                    }
                    // Charge is quantity times unit cost, such as 8 times 1000 giving 8000.
                    additionalItemCharge.setText(fmt.formatCurrencyforDoubleRp(vo.getQuantity().intValue() * vo.getCost()));
                    break;
                // A check-box item always shows its flat cost.
                case 2: additionalItemCharge.setText(fmt.formatCurrencyforDoubleRp(vo.getCost()));
                    break;
                // Quantity holds the index chosen in the drop-down, which picks both the item
                // label and its cost; for index 1 the row reads "name - item 1" with
                // getItemCost()[1].
                case 3: additionalItem.setText(translationHelper.getName(vo.getName()) + " - " + translationHelper.getName(vo.getItemList()[vo.getQuantity().intValue()]));
                    additionalItemCharge.setText(fmt.formatCurrencyforDoubleRp(vo.getItemCost()[vo.getQuantity().intValue()]));
                    break;
            }

            main.addView(itemView);
        }
    }


   public static class PaymentViewHolder extends RecyclerView.ViewHolder {
       protected TextView title;
       protected EditText txtPin;
       protected Spinner spinPayByMethod;
       protected LinearLayout serviceFeesPinSection;

       protected View view;


       /**
        * Sets up the PIN field and the payment-method spinner; both write into pickSummaryVo as
        * the user acts, and nothing here reads the values back.
        */
       public PaymentViewHolder(final View v, final PickSummaryVo pickSummaryVo) {
           super(v);
           view = v;
           title = (TextView) v.findViewById(R.id.paymentTitle);
           txtPin = (EditText)  v.findViewById(R.id.txtPin);
           // Every edit, including clearing the field, overwrites the stored PIN, so the stored
           // PIN always matches the field.
           txtPin.addTextChangedListener(new TextWatcher() {
               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

               }

               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {

               }

               @Override
               public void afterTextChanged(Editable s) {
                   pickSummaryVo.setPin(s.toString());
               }
           });
           spinPayByMethod = (Spinner)  v.findViewById(R.id.spinPayBy);
            serviceFeesPinSection = (LinearLayout) view.findViewById(R.id.serviceFeesPinSection);
           // Adds a second watcher to the same PIN field that shows the lblPin label only while
           // there is text.
           initTextField(R.id.txtPin, R.id.lblPin);
           // The methods come from the payByMethod array, and its order matters because the switch
           // below keys on position.
           ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(v.getContext(), R.array.payByMethod, android.R.layout.simple_spinner_item);
           adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
           spinPayByMethod.setAdapter(adapter);
           spinPayByMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                  String paymentMethod =  (String) parent.getItemAtPosition(position);
                   // The stored payBy is the displayed string from the array, not the position.
                   pickSummaryVo.setPayBy(paymentMethod);
                   // Only position 2 shows the PIN section; positions 0 and 1 hide it, and any
                   // later position leaves it as it was.
                   switch (position) {
                       case 0:
                           serviceFeesPinSection.setVisibility(View.GONE);

                           break;
                       case 1:
                           serviceFeesPinSection.setVisibility(View.GONE);

                           break;
                       case 2:
                           serviceFeesPinSection.setVisibility(View.VISIBLE);
                           break;
                   }

               }

               @Override
               public void onNothingSelected(AdapterView<?> parent) {

               }
           });




       }


       /**
        * Ties a label's visibility to the text in a field, so the label shows only while the field
        * has content.
        */
       public void initTextField(final int editTextId, final int textViewId) {
           EditText editText = (EditText) this.view.findViewById(editTextId);
           editText.addTextChangedListener(new TextWatcher() {
               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {

               }

               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {

                   TextView textView = (TextView) PaymentViewHolder.this.view.findViewById(textViewId);
                   // Whitespace-only input counts as empty; INVISIBLE keeps the label's space so
                   // the layout does not shift.
                   if (s == null || "".equals(s.toString().trim())) {
                       textView.setVisibility(View.INVISIBLE);
                   }
                   else {
                       textView.setVisibility(View.VISIBLE);
                   }

               }

               @Override
               public void afterTextChanged(Editable s) {

               }
           });
       }
   }


}
