package me.selnelin.consumer.library;

import android.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Base fragment for the app. Subclasses keep their root view in fragment.
 */
public abstract class lyBaseFragment extends Fragment {
    protected View fragment;

    //shows the label view only while the edit text holds non-blank text
    protected void initTextField(final int editText, final int textView) {
        ((EditText) fragment.findViewById(editText)).addTextChangedListener
                (new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        TextView fieldName = (TextView) fragment.findViewById(textView);

                        if (s != null && !"".equals(s.toString().trim())) {
                            fieldName.setVisibility(View.VISIBLE);
                        } else {
                            fieldName.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
    }
}
