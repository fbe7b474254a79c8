/*
 * Drawer menu adapter that inflates each row as a single TextView. It sets the row's text and
 * places a left-side icon chosen by the row's action code. The public action constants are the
 * codes expected in itemActions.
 */
package me.selnelin.consumer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import me.selnelin.consumer.R;

/**
 * Drawer rows built from two parallel arrays: objects gives each row's text and itemActions gives
 * its action code at the same index. itemActions must be at least as long as objects, or getView
 * throws.
 */
public class DrawerListAdapter extends ArrayAdapter<String> {
    /**
     * The codes are distinct integers from 1 to 8. getView's switch compares against them, so a
     * new action needs its own case there to get an icon.
     */
    public static final int ACTION_PROFILE = 1;
    public static final int ACTION_CHANGE_PWD = 2;
    public static final int ACTION_TERMS_OF_SERVICE = 3;
    public static final int ACTION_CALL_US = 4;
    public static final int ACTION_LOGOUT = 5;
    public static final int ACTION_CREDITS = 6;
    public static final int ACTION_RATE_APP = 7;
    public static final int ACTION_SIGN_IN = 8;
    Context context;
    int resource;
    String[] itemlist;
    int[] itemAction;

    public DrawerListAdapter(Context context, int resource, String[] objects,int[] itemActions) {
        super(context, resource, objects);

        this.context = context;
        this.resource = resource;
        this.itemlist = objects;
        this.itemAction = itemActions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView rowView = null;

            // A new row is inflated on every call. The cast requires the root of the resource
            // layout to be a TextView; otherwise it throws ClassCastException.
            rowView = (TextView) inflater.inflate(resource, parent, false);



        // position must be a valid index into objects, and ArrayAdapter takes its row count from
        // that same array.
        rowView.setText(itemlist[position]);

        // Pick the icon matching the item's action
        switch (itemAction[position]){
            case ACTION_PROFILE :
                // The drawable goes on the left only; top, right and bottom stay empty.
                rowView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_action_account), null, null, null);
                break;
            case ACTION_CHANGE_PWD :
                rowView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_action_change_password), null, null, null);
                break;
            case ACTION_TERMS_OF_SERVICE :
                rowView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_action_terms_of_service), null, null, null);
                break;
            case ACTION_CALL_US :
                rowView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_action_call_us), null, null, null);
                break;
            case ACTION_LOGOUT :
                rowView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_action_logout), null, null, null);
                break;
            case ACTION_RATE_APP :
                rowView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_action_rate_us), null, null, null);
                break;

            case ACTION_SIGN_IN :
                rowView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_action_login), null, null, null);
                break;


        }

        // ACTION_CREDITS, and any code without a case, reach here with no icon and show text only.
        return rowView;
    }
}
