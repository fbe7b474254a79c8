/*
 * Builds a list of cards where each card either holds a numeric tips field (for the tips view
 * type) or one row for each ExtraItemVo: a number picker, a check box or a drop-down. The rows are
 * put into each card's extraLinearLayout when the view holder is created, not when it is bound, so
 * binding only sets the title. Each user change is reported to one static
 * OnExtraItemClickListener, either as a cloned ExtraItemVo carrying the new quantity or checked
 * state, or as the raw tips text. That listener is shared by all instances and must be set before
 * any view holder is created, because drop-down rows report their default value during creation.
 */
package me.selnelin.consumer.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;

import me.selnelin.consumer.R;
import me.selnelin.consumer.vo.CardItemVo;
import me.selnelin.consumer.vo.ExtraItemVo;

public class PickLocationExtraAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so calling setOnItemClickListener on any instance replaces the listener for every
     * instance and every row already built; all the row handlers call it directly, so it must be
     * set before rows are created or touched.
     */
    private static OnExtraItemClickListener onExtraItemClickListener;
    /**
     * Matched against CardItemVo.getType(); only TYPE_EXTRA_TIPS is tested, and any other value
     * builds the extra-item rows.
     */
    public static final int TYPE_EXTRA_NORMAL = 1;
    public static final int TYPE_EXTRA_TIPS = 2;
    private List<CardItemVo> cardItemVoList;
    private List<ExtraItemVo> extraItemVoList;
    private String tipsName;


    /**
     * The view type comes from each card item and reaches the holder through onCreateViewHolder,
     * where it picks between the tips field and the extra rows.
     */
    @Override
    public int getItemViewType(int position) {
        return cardItemVoList.get(position).getType();
    }

    /**
     * The lists are stored as given, so later changes the caller makes to cardItemVoList show up
     * in getItemCount and binding.
     */
    public PickLocationExtraAdaptor(List<CardItemVo> cardItemVoList, List<ExtraItemVo> extraItemVoList, String tipsName) {
        this.cardItemVoList = cardItemVoList;
        this.extraItemVoList = extraItemVoList;
        this.tipsName = tipsName;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.pick_location_extra_layout, viewGroup, false);
        // Every view type inflates the same layout; the holder adds the rows, and since that
        // happens only here, a recycled holder keeps the rows it was built with.
        return new PickLocationExtraViewHolder(itemView, viewType, extraItemVoList, tipsName);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Only the title is bound per position; the row controls come from the holder's
        // construction.
        CardItemVo cardItemVo =  cardItemVoList.get(position);
            ((PickLocationExtraViewHolder) viewHolder).title.setText(cardItemVo.getTitle());

    }

    @Override
    public int getItemCount() {
        return cardItemVoList.size();
    }


    public static class PickLocationExtraViewHolder extends RecyclerView.ViewHolder{
        protected TextView title;


        /**
         * Adds controls under the card's extraLinearLayout, either the single tips field or one
         * row per extra item in list order.
         */
        public PickLocationExtraViewHolder(View v, int viewType, List<ExtraItemVo> extraItemVoList, String tipsName) {
            super(v);
            title = (TextView) v.findViewById(R.id.locationTitle);

            // A tips card gets only the free-text field and never any extra-item rows.
            if (viewType == TYPE_EXTRA_TIPS) {
                setTips(v, tipsName);
                return;
            }

            // With no extra list the card shows only its title.
            if (extraItemVoList == null) {
                return;
            }

            // 1: number picker, 2: check box, 3: drop down
            for (ExtraItemVo vo: extraItemVoList) {
                // Types other than 1, 2 or 3 add no row and are skipped without notice.
                switch (vo.getType()) {
                    case 1: setNumberPicker(v, vo);
                        break;
                    case 2: setCheckBox(v, vo);
                        break;
                    case 3: setDropDown(v, vo);
                        break;
                }
            }



        }
    }

    /**
     * Adds a number-only text field titled tipsName; every edit passes the field's whole current
     * text to onTipChange, including empty text after clearing, so the listener must handle blank
     * input.
     */
    private static void setTips(View v, String tipsName) {
        LinearLayout main = (LinearLayout) v.findViewById(R.id.extraLinearLayout);
        LayoutInflater inflater = LayoutInflater.from(v.getContext());
        View itemView = inflater.inflate(R.layout.extra_free_text, null, false);
        TextView freeTextTitle = (TextView) itemView.findViewById(R.id.freeTextTitle);
        EditText freeTextContent = (EditText) itemView.findViewById(R.id.freeTextContent);
        freeTextTitle.setText(tipsName);
        freeTextContent.setInputType(InputType.TYPE_CLASS_NUMBER);
        freeTextContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onExtraItemClickListener.onTipChange(s);
            }
        });
        main.addView(itemView);
    }


    /**
     * Adds a check-box row; nothing is reported until the user toggles it, and each report is a
     * clone of vo with the new checked state, so vo itself is never changed.
     */
    private static void setCheckBox(final View v, final ExtraItemVo vo) {
        LinearLayout main = (LinearLayout) v.findViewById(R.id.extraLinearLayout);
        LayoutInflater inflater = LayoutInflater.from(v.getContext());
        View itemView = inflater.inflate(R.layout.extra_check_box, null, false);
        TextView checkBoxTitle = (TextView) itemView.findViewById(R.id.checkBoxTitle);
        checkBoxTitle.setText(vo.getName());
        final CheckBox checkBoxContent = (CheckBox) itemView.findViewById(R.id.checkBoxContent);
        // A tap on the row outside the box flips the box in code and then reports the new state.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxContent.setChecked(!checkBoxContent.isChecked());
                ExtraItemVo cloneVo = vo.clone();
                cloneVo.setChecked(checkBoxContent.isChecked());
                onExtraItemClickListener.onItemValueChange(cloneVo);
            }
        });
        // A tap on the box itself has already toggled it, so this handler only reads the new state
        // and reports it once.
        checkBoxContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtraItemVo cloneVo = vo.clone();
                cloneVo.setChecked(((CheckBox) v).isChecked());
                onExtraItemClickListener.onItemValueChange(cloneVo);
            }
        });

        main.addView(itemView);
    }


    /**
     * Adds a row that opens a NumberPicker dialog when tapped; the dialog and picker are built
     * once here and reused for every tap, so the picker keeps its last position. The row first
     * shows getMinValue, but no value is reported until OK is pressed.
     */
    private static void setNumberPicker(View v, final ExtraItemVo vo) {
        LinearLayout main = (LinearLayout) v.findViewById(R.id.extraLinearLayout);

        LayoutInflater inflater = LayoutInflater.from(v.getContext());
        View itemView = inflater.inflate(R.layout.extra_number_picker, null, false);
        TextView pickerTitle = (TextView) itemView.findViewById(R.id.numberPickerTitle);
        pickerTitle.setText(vo.getName());
        final TextView pickerContent = (TextView) itemView.findViewById(R.id.numberPickerContent);
        pickerContent.setText(String.valueOf(vo.getMinValue()));

        final Context context = v.getContext();
        final View dialog_layout = inflater.inflate(R.layout.number_picker_dialog, (ViewGroup) v.findViewById(R.id.numberPickerRootLayout));
        final NumberPicker np = (NumberPicker) dialog_layout.findViewById(R.id.numberPicker1);


        // Blocks focus on the picker's inner text field so the keyboard does not open; values are
        // chosen only by scrolling.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        AlertDialog.Builder db = new AlertDialog.Builder(v.getContext());
        db.setView(dialog_layout);
        db.setTitle(vo.getName());
        db.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int step;
                // Step falls back to 1 when addValue is null; the quantity formula uses it only
                // when addValue is at least 1, where it equals addValue.
                if (vo.getAddValue() == null) {
                    step = 1;
                }
                else {
                    step = vo.getAddValue();
                }
                Log.d("NP TAG", "" + np.getValue() + step);
                // Without a valid step the picker holds the value itself, not an index
                int quantity = (vo.getAddValue() != null && vo.getAddValue() >= 1)
                        ? vo.getMinValue() + np.getValue() * step
                        : np.getValue();
                // Worked case: min 2, max 10, addValue 3 gives picker indexes 0 to 2 showing 2, 5
                // and 8; choosing index 2 yields 2 + 2*3 = 8, which is shown and reported.
                pickerContent.setText("" + quantity);
                // The clone carries the new quantity so vo keeps its initial values for later
                // calculations.
                ExtraItemVo cloneVo = vo.clone();
                cloneVo.setQuantity(quantity);
                onExtraItemClickListener.onItemValueChange(cloneVo);
                dialog.dismiss();
            }
        });

        // Cancel leaves the shown value and the last reported quantity as they were.
        db.setNegativeButton(
                R.string.alert_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });



        // Without a usable step the picker spans the real values min to max, so np.getValue() is
        // itself the quantity.
        np.setMaxValue(vo.getMaxValue());
        np.setMinValue(vo.getMinValue());
        np.setValue(vo.getMinValue());
        np.setWrapSelectorWheel(false);
        // With a step of 1 or more the picker is reset to index positions that show the stepped
        // values as labels.
        if (vo.getAddValue() != null && vo.getAddValue() >= 1) {

            // Integer division drops a max that is off the step grid: min 0, max 10, addValue 4
            // gives 10/4 = 2, plus 1 = 3 values (0, 4, 8).
            int totalNumberOfValue = ((vo.getMaxValue() - vo.getMinValue()) / vo.getAddValue()) + 1;
            String[] displayValue = new String[totalNumberOfValue];
            for (int i = 0; i< totalNumberOfValue; i++) {
                displayValue[i] = "" + (vo.getAddValue() * i  + vo.getMinValue());
            }

            // The range becomes 0 to n-1, matching the array length, which NumberPicker needs for
            // displayed values; this is why OK turns the index back into a value.
            np.setMaxValue(displayValue.length - 1);
            np.setMinValue(0);
            np.setValue(0);
            np.setDisplayedValues(displayValue);

        }

        //**************** change the color of dialog *************//
        final AlertDialog mainDialog = db.create();
        // Shows the same dialog on each tap, then recolours the platform's title divider and title
        // text by looking them up by name after show(); if a lookup finds no view, that step is
        // skipped.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainDialog.show();

                int titleDividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
                View titleDivider = mainDialog.findViewById(titleDividerId);
                if (titleDivider != null) {
                    titleDivider.setBackgroundColor( (context.getResources().getColor(R.color.taksiapptheme_color )));
                }

                // Title
                int alertTitleId = context.getResources().getIdentifier("alertTitle", "id", "android");
                TextView dialogAlertTitle = (TextView) mainDialog.getWindow().getDecorView().findViewById(alertTitleId);
                if (dialogAlertTitle != null) {

                    dialogAlertTitle.setTextColor(
                            (context.getResources().getColor(R.color.taksiapptheme_color )));

                }




            }
        });


        main.addView(itemView);
    }




    /**
     * Adds a drop-down row using the number-picker layout; the picker walks the indexes of
     * getItemList(), and the reported quantity is the chosen index, not an amount. The item list
     * must not be empty, since index 0 is read at once.
     */
    private static void setDropDown(View v, final ExtraItemVo vo) {
        LinearLayout main = (LinearLayout) v.findViewById(R.id.extraLinearLayout);

        LayoutInflater inflater = LayoutInflater.from(v.getContext());
        View itemView = inflater.inflate(R.layout.extra_number_picker, null, false);
        TextView pickerTitle = (TextView) itemView.findViewById(R.id.numberPickerTitle);
        pickerTitle.setText(vo.getName());
        final TextView pickerContent = (TextView) itemView.findViewById(R.id.numberPickerContent);
        // The first item is shown as the default, matching the index 0 reported at the end of this
        // method.
        pickerContent.setText(vo.getItemList()[0]);

        final Context context = v.getContext();
        final View dialog_layout = inflater.inflate(R.layout.number_picker_dialog, (ViewGroup) v.findViewById(R.id.numberPickerRootLayout));
        final NumberPicker np = (NumberPicker) dialog_layout.findViewById(R.id.numberPicker1);

        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        AlertDialog.Builder db = new AlertDialog.Builder(v.getContext());
        db.setView(dialog_layout);
        db.setTitle(vo.getName());
        db.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index selects the label to show and is sent as the quantity.
                pickerContent.setText(vo.getItemList()[np.getValue()]);
                ExtraItemVo cloneVo = vo.clone();
                cloneVo.setQuantity(np.getValue());
                onExtraItemClickListener.onItemValueChange(cloneVo);
                dialog.dismiss();
            }
        });

        db.setNegativeButton(
                R.string.alert_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });



        // Range 0 to length-1 equals the number of displayed labels.
        np.setMaxValue(vo.getItemList().length - 1);
        np.setMinValue(0);
        np.setValue(0);
        np.setWrapSelectorWheel(false);
        np.setDisplayedValues(vo.getItemList());

        //**************** change the color of dialog *************//

        final AlertDialog mainDialog = db.create();
        // Same show-then-recolour step as the number-picker dialog.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainDialog.show();

                int titleDividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
                View titleDivider = mainDialog.findViewById(titleDividerId);
                if (titleDivider != null) {
                    titleDivider.setBackgroundColor((context.getResources().getColor(R.color.taksiapptheme_color )));
                }

                // Title
                int alertTitleId = context.getResources().getIdentifier("alertTitle", "id", "android");
                TextView dialogAlertTitle = (TextView) mainDialog.getWindow().getDecorView().findViewById(alertTitleId);
                if (dialogAlertTitle != null) {

                    dialogAlertTitle.setTextColor(
                            (context.getResources().getColor(R.color.taksiapptheme_color )));

                }




            }
        });


        main.addView(itemView);
        // Reports index 0 at creation so the listener holds a value for each drop-down even if it
        // is never opened; this runs every time a holder is created, so the same item can be
        // reported more than once.
        ExtraItemVo cloneVo = vo.clone();
        cloneVo.setQuantity(0);
        onExtraItemClickListener.onItemValueChange(cloneVo);
    }

    /**
     * Writes the static field, so this listener is used by rows of every instance.
     */
    public void setOnItemClickListener(OnExtraItemClickListener onExtraItemClickListener) {
        PickLocationExtraAdaptor.onExtraItemClickListener = onExtraItemClickListener;
    }

    /**
     * onItemValueChange receives a clone; onTipChange receives the field's live Editable, which
     * keeps changing, so a listener that keeps it should copy it with toString().
     */
    public interface OnExtraItemClickListener {
        void onItemValueChange(ExtraItemVo vo);
        void onTipChange(Editable text);

    }



}
