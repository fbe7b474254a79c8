package me.selnelin.consumer.library;

import android.app.Fragment;
import android.view.View;

/**
 * Base fragment for the app. Subclasses keep their root view in fragment.
 */
public abstract class lyBaseFragment extends Fragment {
    protected View fragment;

    //shows the label view only while the edit text holds non-blank text
    protected void initTextField(final int editTextId, final int textViewId) {
        lyBaseActionBarActivity.initTextField(fragment, editTextId, textViewId);
    }
}
