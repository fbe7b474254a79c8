/*
 * TextView with an added setText(Double) overload that prints the number as money in the device's
 * default locale, so 12.5 shows as "$12.50" under a US locale.
 */
package me.selnelin.consumer.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.NumberFormat;

public class lyCurrencyTextView extends TextView {
    public lyCurrencyTextView(Context context) {
        super(context);
    }

    public lyCurrencyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public lyCurrencyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setText(Double number) {
        // A null number reaches NumberFormat.format(Object), which throws
        // IllegalArgumentException.
        NumberFormat defaultFormat = NumberFormat.getCurrencyInstance();
        super.setText(defaultFormat.format(number));
    }
}
