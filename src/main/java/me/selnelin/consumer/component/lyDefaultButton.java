/*
 * A Button that always gets the same look. Each of the four constructors calls super and then
 * setStyled(). That sets a drawable background and white text, replacing any background or text
 * color given in XML or a style.
 */
package me.selnelin.consumer.component;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import me.selnelin.consumer.R;

public class lyDefaultButton extends Button {

    public lyDefaultButton(Context context) {
        super(context);
        setStyled();
    }

    public lyDefaultButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStyled();
    }

    public lyDefaultButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setStyled();
    }

    /**
     * Needs API 21, where View's four-argument constructor exists.
     */
    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public lyDefaultButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setStyled();
    }

    private void setStyled() {
        this.setBackgroundResource(R.drawable.ojek_default_button);
        this.setTextColor(Color.WHITE);
    }
}
