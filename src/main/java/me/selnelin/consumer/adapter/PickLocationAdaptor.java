/*
 * Turns a list of CardItemVo into order-form cards in a RecyclerView, with the card kind chosen by
 * each item's getType(). onCreateViewHolder picks a layout and holder for that type, and
 * onBindViewHolder casts the item to fill the holder's fields. Each holder wires its input widgets
 * in its constructor to one static OnItemClickListener, so every card of every adapter instance
 * reports to whichever listener was set last. The serviceType given to the adapter is passed to
 * the location and time holders, where it decides the extra contact section and the switch label.
 */
package me.selnelin.consumer.adapter;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import me.selnelin.consumer.R;
import me.selnelin.consumer.vo.CardItemVo;
import me.selnelin.consumer.vo.LocationCardVo;
import me.selnelin.consumer.vo.TimeCardVo;

public class PickLocationAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These values must match what CardItemVo.getType() returns; for any other value neither
     * switch matches, so cardLayoutId stays 0 and no holder is built.
     */
    public static final int TYPE_LOCATION_FROM = 1;
    public static final int TYPE_LOCATION_TO = 2;
    public static final int TYPE_TIME = 3;

    public static final int TYPE_SHOPPING = 4;
    public static final int TYPE_COURIER = 5;
    public static final int TYPE_HISTORY = 6;
    public static final int TYPE_NOTICE = 7;

    /**
     * It is static and the callbacks call it without a null check, so setOnItemClickListener must
     * run before the user touches any card.
     */
    private static OnItemClickListener onItemClickListener;
    private List<CardItemVo> cardItemVoList;
    /**
     * Only the values 1 and 2 are tested: 2 shows the additional contact section on location
     * cards, and 1 picks the pick-up-now label on the time card.
     */
    private int serviceType;

    public PickLocationAdaptor(List<CardItemVo> cardItemVoList, int serviceType) {
        this.cardItemVoList = cardItemVoList;
        this.serviceType = serviceType;
    }

    @Override
    public int getItemCount() {
        return cardItemVoList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Items are cast without a check, so a location type must hold a LocationCardVo and
        // TYPE_TIME must hold a TimeCardVo.
        CardItemVo cardItemVo = cardItemVoList.get(position);
        if (viewHolder instanceof PickLocationViewHolder) {
            ((PickLocationViewHolder) viewHolder).title.setText(cardItemVo.getTitle());
            ((PickLocationViewHolder) viewHolder).addressImg.setImageDrawable(cardItemVo.getImgMap().get("address"));
            ((PickLocationViewHolder) viewHolder).nameImg.setImageDrawable(cardItemVo.getImgMap().get("name"));
            ((PickLocationViewHolder) viewHolder).phoneImg.setImageDrawable(cardItemVo.getImgMap().get("phone"));
            ((PickLocationViewHolder) viewHolder).detailImg.setImageDrawable(cardItemVo.getImgMap().get("detail"));
            ((PickLocationViewHolder) viewHolder).address.setText(((LocationCardVo) cardItemVo).getAddress());
            ((PickLocationViewHolder) viewHolder).detail.setText(((LocationCardVo) cardItemVo).getDetails());
        } else if (viewHolder instanceof PickTimeViewHolder) {
            ((PickTimeViewHolder) viewHolder).title.setText(cardItemVo.getTitle());
            ((PickTimeViewHolder) viewHolder).date.setText(((TimeCardVo) cardItemVo).getPickupDate());
            ((PickTimeViewHolder) viewHolder).time.setText(((TimeCardVo) cardItemVo).getPickupTime());
            // The date and time inputs are shown only when the item is not set for immediate
            // pickup; this branch never hides them.
            if (!((TimeCardVo) cardItemVo).isPickupNow()) {
                ((PickTimeViewHolder) viewHolder).dateInputSection.setVisibility(View.VISIBLE);
            }
        } else if (viewHolder instanceof ShoppingViewHolder) {
            ((ShoppingViewHolder) viewHolder).title.setText(cardItemVo.getTitle());
        } else if (viewHolder instanceof CourierViewHolder) {
            ((CourierViewHolder) viewHolder).title.setText(cardItemVo.getTitle());
        } else if (!(viewHolder instanceof NotificationViewHolder)) {
            ((ShowHistoryViewHolder) viewHolder).title.setText(cardItemVo.getTitle());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // This type drives both onCreateViewHolder and getViewHolderByType, so the item type and
        // the holder class always come from the same value.
        return cardItemVoList.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int cardLayoutId = 0;

        // From and to cards share one layout, and shopping and courier cards share another; they
        // differ only in how their holder wires the widgets.
        switch (viewType) {
            case TYPE_LOCATION_FROM:
            case TYPE_LOCATION_TO:
                cardLayoutId = R.layout.pick_location_card_layout;
                break;
            case TYPE_TIME:
                cardLayoutId = R.layout.pick_time_card_layout;
                break;
            case TYPE_SHOPPING:
                cardLayoutId = R.layout.item_card_layout;
                break;
            case TYPE_COURIER:
                cardLayoutId = R.layout.item_card_layout;
                break;
            case TYPE_HISTORY:
                cardLayoutId = R.layout.show_history_card_layout;
                break;
            case TYPE_NOTICE:
                cardLayoutId = R.layout.notification_card_layout;
                break;
        }

        // attachToRoot is false because the RecyclerView adds the item view itself; the parent is
        // passed only so that layout params resolve.
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(cardLayoutId, viewGroup, false);

        return getViewHolderByType(itemView, viewType);
    }

    /**
     * This mirrors the switch in onCreateViewHolder, so a new card type needs a case in both, or
     * the view is inflated without a holder.
     */
    private RecyclerView.ViewHolder getViewHolderByType(View v, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case TYPE_LOCATION_FROM:
            case TYPE_LOCATION_TO:
                viewHolder = new PickLocationViewHolder(v, serviceType);
                break;
            case TYPE_TIME:
                viewHolder = new PickTimeViewHolder(v, serviceType);
                break;
            case TYPE_SHOPPING:
                viewHolder = new ShoppingViewHolder(v);
                break;
            case TYPE_COURIER:
                viewHolder = new CourierViewHolder(v);
                break;
            case TYPE_HISTORY:
                viewHolder = new ShowHistoryViewHolder(v);
                break;
            case TYPE_NOTICE:
                viewHolder = new NotificationViewHolder(v);
                break;
        }

        return viewHolder;
    }

    /**
     * Because the field is static, calling this on one adapter replaces the listener for the
     * holders of every adapter.
     */
    public void setOnItemClickListener(OnItemClickListener eventListener) {
        onItemClickListener = eventListener;
    }

    /**
     * Callbacks carry the widgets themselves or the adapter position, so the receiver can write
     * results back into the card or update the matching list item.
     */
    public interface OnItemClickListener {
        void onLocationSelect(EditText address, EditText detail, int position);

        void onUrgencyChange(View view, int position);

        void onDateChange(Calendar calendar);

        void onDetailChange(Editable editable, int position);

        void onShowContactList(EditText name, EditText phone);

        void onItemChange(String s);

        void onShoppingCostChange(double cost);
    }

    public static class PickLocationViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected EditText address;
        protected EditText detail;
        protected ImageView addressImg;
        protected ImageView detailImg;
        protected ImageView nameImg;
        protected ImageView phoneImg;

        /**
         * Looks up the views of pick_location_card_layout; serviceType is used only to decide
         * whether the additional contact widgets are wired.
         */
        public PickLocationViewHolder(View v, int serviceType) {
            super(v);
            title = (TextView) v.findViewById(R.id.locationTitle);
            address = (EditText) v.findViewById(R.id.lblLocationAddress);
            detail = (EditText) v.findViewById(R.id.lblLocationDetail);
            addressImg = (ImageView) v.findViewById(R.id.imgLocationAddress);
            detailImg = (ImageView) v.findViewById(R.id.imgLocationDetail);
            nameImg = (ImageView) v.findViewById(R.id.imgContactName);
            phoneImg = (ImageView) v.findViewById(R.id.imgContactNumber);

            address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPosition is read at click time, so the position reported is the one the
                    // holder is bound to now, not the one it had when built.
                    onItemClickListener.onLocationSelect(address, detail, getPosition());
                }
            });
            detail.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Runs after every edit, including the setText call in onBindViewHolder, so
                    // binding a card also reports its detail text.
                    onItemClickListener.onDetailChange(editable, getPosition());
                }
            });

            // Only for service type 2 is the extra contact section made visible and its toggles
            // wired; otherwise those views keep their layout state.
            if (serviceType == 2) {
                LinearLayout layout = (LinearLayout) v.findViewById(R.id.lblAdditionalContactSection);
                layout.setVisibility(View.VISIBLE);

                TextView label = (TextView) v.findViewById(R.id.additionalContact);
                final EditText contactName = (EditText) v.findViewById(R.id.additionalContactName);
                final EditText contactPhone = (EditText) v.findViewById(R.id.additionalContactPhone);
                final Button contactButton = (Button) v.findViewById(R.id.additionalContactButton);

                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One tap on the label flips the name field, phone field and contact
                        // button between VISIBLE and GONE.
                        contactName.setVisibility(contactName.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        contactPhone.setVisibility(contactPhone.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        contactButton.setVisibility(contactButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                        // The icons are set from the new state of the fields, so after a tap that
                        // opens the section both icons show, and after one that closes it both
                        // hide.
                        nameImg.setVisibility(contactName.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
                        phoneImg.setVisibility(contactPhone.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(
                                null, null, contactName.getVisibility() == View.VISIBLE ?
                                        v.getResources().getDrawable(R.drawable.ic_action_navigation_expand_less) :
                                        v.getResources().getDrawable(R.drawable.ic_action_navigation_expand_more), null);
                    }
                });

                contactButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The two fields are passed so the listener can fill them with the contact
                        // the user picks.
                        onItemClickListener.onShowContactList(contactName, contactPhone);
                    }
                });
            }
        }
    }

    public static class PickTimeViewHolder extends RecyclerView.ViewHolder {
        private DatePickerDialog.OnDateSetListener dateListener;
        private TimePickerDialog.OnTimeSetListener timeListener;
        /**
         * The year, month and day snapshot is taken once at construction and never changed, so the
         * date dialog always opens on that day.
         */
        private int year;
        private int month;
        private int day;
        /**
         * Holder creation time in milliseconds, used as the earliest date the date dialog allows.
         */
        private long currentDateTime;

        protected TextView title;
        protected Switch urgency;
        protected EditText date;
        protected EditText time;
        protected LinearLayout dateInputSection;

        public PickTimeViewHolder(View v, int serviceType) {
            super(v);

            // One Calendar is shared by both dialog listeners and the time dialog: setting the
            // date keeps the chosen hour and minute, and setting the time keeps the chosen date.
            final Calendar calendar = Calendar.getInstance();
            final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
            // 24-hour text, so 9:05 pm shows as "21:05".
            final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

            currentDateTime = calendar.getTimeInMillis();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);

            dateListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // set(year, month, day) leaves the hour and minute fields alone, so a time
                    // picked earlier survives a later date change.
                    calendar.set(year, month, day);
                    date.setText(dateFormat.format(calendar.getTime()));
                    onItemClickListener.onDateChange(calendar);
                }
            };

            timeListener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Rebuilds the calendar from its own year, month and day plus the new hour and
                    // minute, so the date already picked is kept.
                    calendar.set(
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE),
                            hourOfDay, minute);
                    time.setText(timeFormat.format(calendar.getTime()));

                    if (calendar.getTimeInMillis() > currentDateTime) {

                    }
                    // The same shared calendar goes to the listener from both dialogs, so it
                    // always carries the latest date and time together.
                    onItemClickListener.onDateChange(calendar);
                }
            };

            title = (TextView) v.findViewById(R.id.locationTimeTitle);
            urgency = (Switch) v.findViewById(R.id.switchLocationUrgency);
            // The label depends on serviceType while the switch is checked, as it is at first.
            final int nowLabel = serviceType == 1 ? R.string.txtPickUpNow : R.string.deliver;
            urgency.setText(nowLabel);
            urgency.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Switch s = ((Switch) v);
                    // Unchecked always reads txtPickUp, while checked returns to the
                    // service-dependent label chosen above.
                    s.setText(s.isChecked() ? nowLabel : R.string.txtPickUp);
                    onItemClickListener.onUrgencyChange(v, getPosition());
                }
            });

            date = (EditText) v.findViewById(R.id.txtPickDate);
            date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens on the construction-time date, and setMinDate makes days before the
                    // holder was created impossible to pick.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(v.getContext(), dateListener, year, month, day);
                    datePickerDialog.getDatePicker().setMinDate(currentDateTime);
                    datePickerDialog.show();
                    time.requestFocus();
                }
            });
            time = (EditText) v.findViewById(R.id.txtPickTime);
            time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens on the calendar's current hour and minute in 24-hour mode, so it
                    // starts on the last time picked or on the time the holder was created.
                    TimePickerDialog timePickerDialog = new TimePickerDialog(v.getContext(),
                            timeListener,
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE), true);
                    timePickerDialog.show();
                    time.requestFocus();
                }
            });
            dateInputSection = (LinearLayout) v.findViewById(R.id.dateInputSection);

            // The whole time card starts hidden when its holder is created; it stays hidden unless
            // something later sets its visibility.
            v.setVisibility(View.GONE);
        }
    }

    public static class ShoppingViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;

        public ShoppingViewHolder(View v) {
            super(v);

            title = (TextView) v.findViewById(R.id.itemTitle);

            // Shopping and courier cards share R.id.txtItem; only the hint and the cost field set
            // them apart.
            EditText itemBuy = (EditText) v.findViewById(R.id.txtItem);
            itemBuy.setHint(R.string.itemsToBuy);
            itemBuy.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit sends the whole current text, not the change, so the listener
                    // always holds the latest full item list.
                    onItemClickListener.onItemChange(s.toString());
                }
            });

            EditText cost = (EditText) v.findViewById(R.id.txtShoppingCost);
            // The cost field is made visible only for shopping cards; courier cards leave it as
            // the layout defines it.
            cost.setVisibility(View.VISIBLE);
            cost.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty or non-numeric text makes parseDouble throw, and the listener is told
                    // 0, so clearing the field leaves no cost. "12.5" reports 12.5.
                    try {
                        onItemClickListener.onShoppingCostChange(Double.parseDouble(s.toString()));
                    } catch (Exception e) {
                        onItemClickListener.onShoppingCostChange(0);
                    }
                }
            });
        }
    }

    public static class CourierViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;

        public CourierViewHolder(View v) {
            super(v);

            title = (TextView) v.findViewById(R.id.itemTitle);

            // Each edit to the courier item text sends the full text through the same onItemChange
            // callback the shopping card uses, so the listener cannot tell the two apart.
            EditText itemDeliver = (EditText) v.findViewById(R.id.txtItem);
            itemDeliver.setHint(R.string.itemsToDeliver);
            itemDeliver.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onItemClickListener.onItemChange(s.toString());
                }
            });
        }
    }

    public static class ShowHistoryViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;

        public ShowHistoryViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.showHistoryTitle);
            // The button only writes a log entry; it does not call the item listener.
            Button showHistory = (Button) v.findViewById(R.id.btnShowHistory);
            showHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.wtf("show history button", "click");
                }
            });
        }
    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        protected TextView title;

        /**
         * Only the layout is held; title is never assigned, and onBindViewHolder skips these
         * cards.
         */
        public NotificationViewHolder(View v) {
            super(v);
        }
    }
}
