/*
 * Abstract base activity that bundles form helpers, alert dialogs and foreground tracking for the
 * screens built on it. onResume and onPause set the ActivityStatusVo flag that
 * GcmBroadcastReceiver reads to choose between opening a screen at once and posting a
 * notification. onResume also clears the app's notifications. initTextField ties a label to an
 * input, and editTextGetFocus moves focus and the keyboard to the first empty field. showAlert
 * shows a themed dialog, and for one fixed authorization-denied text it also logs the user out and
 * returns to LandingActivity.
 */
package me.selnelin.consumer.library;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import java.util.Locale;

import me.selnelin.consumer.FriendActivity;
import me.selnelin.consumer.LandingActivity;
import me.selnelin.consumer.R;
import me.selnelin.consumer.helper.LocationHelper;
import me.selnelin.consumer.helper.StringHelper;
import me.selnelin.consumer.lyinterface.UserLocationInterface;
import me.selnelin.consumer.vo.ActivityStatusVo;
import me.selnelin.consumer.vo.RegisterVo;

public abstract class lyBaseActionBarActivity extends ActionBarActivity implements UserLocationInterface{
    /**
     * Null until setRegisterVo is called; getUserLocale then hands a null locale to
     * LocationHelper.
     */
    private RegisterVo registerVo;

    //shows the label view only while the edit text holds non-blank text
    protected void initTextField(final int editTextId, final int textViewId) {
        // Searches the whole window through the decor view, so both ids must belong to this
        // activity's current content.
        initTextField(getWindow().getDecorView(), editTextId, textViewId);
    }

    // the same for the views below root; fragments call it before their views are in the window
    static void initTextField(final View root, final int editTextId, final int textViewId) {
        ((EditText) root.findViewById(editTextId)).addTextChangedListener
                (new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Looked up on every change, so textViewId must be a TextView id that exists
                        // in the current layout.
                        TextView fieldName = (TextView) root.findViewById(textViewId);

                        // Whitespace-only text counts as empty: "  " keeps the label INVISIBLE
                        // while " a" shows it. INVISIBLE rather than GONE keeps the label's space,
                        // so the fields don't shift.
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

    @Override
    public Locale getUserLocale() {
        // Passes the stored registration locale, or null when no RegisterVo is set, and leaves the
        // conversion to LocationHelper.
        return LocationHelper.getUserLocale(registerVo != null ? registerVo.getLocale() : null);
    }

    public RegisterVo getRegisterVo() {
        return registerVo;
    }

    public void setRegisterVo(RegisterVo registerVo) {
        this.registerVo = registerVo;
    }

    @Override
    public void onResume() {
        super.onResume();

        // GcmBroadcastReceiver checks this flag to start a screen directly instead of posting a
        // notification.
        ActivityStatusVo.setVisible();
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Removes every notification this app has posted, since the app is now in front.
        notificationManager.cancelAll();
    }

    @Override
    public void onPause() {
        super.onPause();

        // When moving between two activities of this class, the old one's onPause runs before the
        // new one's onResume, so the flag ends up visible.
        ActivityStatusVo.setInvisible();
    }

    //focus on the first editText in the parameter that has no text
    public void editTextGetFocus(int[] editTextIds, boolean forceFocus) {
        editTextGetFocus(editTextIds, forceFocus, null);
    }

    //focus on the first editText in the parameter that has no text
    //there are chances when there are too many fields and need to scroll up while focus on editText
    //To prevent the editText being top of the page, use scrollId
    public void editTextGetFocus(int[] editTextIds, boolean forceFocus, Integer scrollId) {
        // Stops at the first match, so only one field takes focus. With ids {name, phone, email}
        // and only name filled, phone gets focus. With forceFocus true, the first id always wins
        // whatever its text.
        for (int i = 0; i < editTextIds.length; i++) {
            // Each id must name an EditText in the current layout, or the cast or the calls on it
            // fail.
            final EditText editText = ((EditText) findViewById(editTextIds[i]));

            if (editText.getText() == null || StringHelper.isBlank(editText.getText().toString()) || forceFocus) {
                // scrollId must name a ScrollView; it is scrolled to its top before the field
                // takes focus.
                if (scrollId != null) {
                    ((ScrollView) findViewById(scrollId)).fullScroll(View.FOCUS_UP);
                }

                editText.requestFocus();
                // Puts the cursor after any existing text.
                editText.setSelection(editText.getText().length());

                ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                break;
            }
        }
    }

    public void showAlert(final Context context, String alertMsg) {
        showAlert(context, context.getResources().getString(R.string.app_name), alertMsg);
    }

    public void showAlert(final Context context, String alertTitle, String alertMsg) {
        // A null context shows nothing and skips the logout path too.
        if (context != null) {
            // An exact match on this denial text, in the message or the title, takes the else
            // branch. That branch shows the same dialog and then logs out; any other text only
            // shows the dialog.
            if (!"The resource owner or authorization server denied the request.".equals(alertMsg) &&
                    !"The resource owner or authorization server denied the request.".equals(alertTitle)) {

                AlertDialog dialogMain = new AlertDialog.Builder(context)
                        .setTitle(alertTitle)
                        .setMessage(alertMsg)
                        .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create();
                // The divider and title views are looked up after show(), once the dialog's view
                // hierarchy exists.
                dialogMain.show();

                // Platform ids are found by name at run time; when the dialog has no such view,
                // the null check skips the styling.
                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                View divider = dialogMain.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(getResources().getColor(R.color.taksiapptheme_color));
                }

                int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
                TextView alertTitleView = (TextView) dialogMain.getWindow().getDecorView().findViewById(alertTitleId);
                if (alertTitleView!=null) {
                    alertTitleView.setTextColor(getResources().getColor(R.color.taksiapptheme_color));
                }
            } else {
                AlertDialog dialogMain = new AlertDialog.Builder(context)
                        .setTitle(alertTitle)
                        .setMessage(alertMsg)
                        .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create();
                dialogMain.show();

                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                View divider = dialogMain.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(getResources().getColor(R.color.taksiapptheme_color));
                }

                int alertTitleId = getResources().getIdentifier("alertTitle", "id", "android");
                TextView alertTitleView = (TextView) dialogMain.getWindow().getDecorView().findViewById(alertTitleId);
                if (alertTitleView!=null) {
                    alertTitleView.setTextColor(getResources().getColor(R.color.taksiapptheme_color));
                }

                //App log out and reset inner storage
                FacebookSdk.sdkInitialize(getApplicationContext());
                // LoginManager is used only after FacebookSdk.sdkInitialize, which the SDK needs
                // before its classes are used.
                LoginManager.getInstance().logOut();

                // Empties the same preferences file where GcmBroadcastReceiver stores its
                // partner-arrived flags. commit() writes synchronously, so the data is gone before
                // LandingActivity starts.
                SharedPreferences settings = this.getSharedPreferences("user information preference", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.clear();
                editor.commit();

                Intent intent = new Intent(this, LandingActivity.class);
                // CLEAR_TOP closes activities above an existing LandingActivity in the task.
                // finish() closes this one so Back doesn't return to it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SharedPreferences settings = this.getSharedPreferences("user information preference", MODE_PRIVATE);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_view_friend:
                Intent intent = new Intent(this, FriendActivity.class);

                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
