/*
 * Hosts PickLocationFragment inside a navigation drawer whose entries depend on sign-in flags in
 * the "user information preference" SharedPreferences. onCreate saves the "service" extra to
 * preferences, builds parallel label and action arrays in addItems, and ties the drawer toggle to
 * the action bar. selectItem maps a tapped row's action code to an intent, or for logout and
 * sign-in first deletes the GCM registration and continues from that callback. On resume a "cancel
 * by partner" flag produces a one-time alert and is then cleared.
 */
package me.selnelin.consumer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import me.selnelin.consumer.adapter.DrawerListAdapter;
import me.selnelin.consumer.helper.GCMServiceHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.service.UserService;

public class PickLocationActivity extends lyBaseActionBarActivity {

    /**
     * Title shown while the drawer is closed; mDrawerTitle is shown while it is open, and both
     * start as the activity title.
     */
    private CharSequence mTitle;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    /**
     * Parallel to itemActions: a list position indexes both, so the label array and the action
     * array must have the same length and order.
     */
    private String[] menuItems;
    private int[] itemActions;
    /**
     * Taken from the "service" extra (0 if absent), saved as "service type" in preferences and
     * passed to the fragment.
     */
    private int serviceType;
    /**
     * From the "status" extra; a value of 1 makes back send the task to the background instead of
     * finishing.
     */
    private int status;
    private ListView mDrawerList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_main_layout);


        Intent i = getIntent();
        this.serviceType = i.getIntExtra("service", 0);
        this.status = i.getIntExtra("status", 0);

        SharedPreferences settings = getSharedPreferences("user information preference",MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("service type", serviceType);
        editor.commit();

        // Must run before the adapter is created, since the adapter receives menuItems and
        // itemActions.
        addItems();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView)findViewById(R.id.left_drawer);
        // The adapter gets both arrays; clicks resolve through itemActions by position in
        // selectItem.
        mDrawerList.setAdapter(new DrawerListAdapter(this, R.layout.drawer_list_item, menuItems, itemActions));

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        mTitle = mDrawerTitle = getTitle();

        // Repeats the lookup from above and assigns the same view again.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            // ActionBarDrawerToggle ties together the the proper interactions
            // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };

        mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_action_action_list);

        // Registering the toggle as the drawer listener is what triggers the title swaps in
        // onDrawerOpened and onDrawerClosed.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The fragment is added only on first creation; after recreation the FragmentManager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            setUp();
        }
    }

    /**
     * Chooses one of three menus: signed in with email gives six actions, signed in with Facebook
     * five (no change password), and not signed in four ending with sign-in. Each string array
     * resource must list labels in the same order as its action array.
     */
    public void addItems(){
        SharedPreferences settings = getSharedPreferences("user information preference",MODE_PRIVATE);
        boolean alreadySignIn = settings.getBoolean("already sign in", false);

        if(alreadySignIn) {
            boolean facebookLogin = settings.getBoolean("facebook login", false);
            if( !facebookLogin ){
                menuItems = getResources().getStringArray(R.array.setting_submenu);
                itemActions = new int[]{DrawerListAdapter.ACTION_PROFILE, DrawerListAdapter.ACTION_CHANGE_PWD,
                        DrawerListAdapter.ACTION_TERMS_OF_SERVICE, DrawerListAdapter.ACTION_CALL_US,
                        DrawerListAdapter.ACTION_RATE_APP, DrawerListAdapter.ACTION_LOGOUT};
            }
            else{
                menuItems = getResources().getStringArray(R.array.setting_submenu_facebook);
                itemActions = new int[]{DrawerListAdapter.ACTION_PROFILE, DrawerListAdapter.ACTION_TERMS_OF_SERVICE,
                        DrawerListAdapter.ACTION_CALL_US, DrawerListAdapter.ACTION_RATE_APP,
                        DrawerListAdapter.ACTION_LOGOUT};
            }
        }
        else{
            menuItems = getResources().getStringArray(R.array.setting_submenu_cash_trip);
            itemActions = new int[]{DrawerListAdapter.ACTION_TERMS_OF_SERVICE, DrawerListAdapter.ACTION_CALL_US,
                    DrawerListAdapter.ACTION_RATE_APP, DrawerListAdapter.ACTION_SIGN_IN};
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        int id= item.getItemId();

        // The toggle consumes home/up taps to open or close the drawer; other items go to the base
        // class.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Runs the drawer action at the given position */
    private void selectItem(int position) {

        Intent i = null;
        // position is the list row, which indexes itemActions because both arrays share the
        // drawer's order.
        switch(itemActions[position]){
            case DrawerListAdapter.ACTION_PROFILE:
                i = new Intent(this, ProfileActivity.class);
                break;
            case DrawerListAdapter.ACTION_CHANGE_PWD:
                i = new Intent(this, ChangePasswordActivity.class);
                break;
            case DrawerListAdapter.ACTION_TERMS_OF_SERVICE:
                Resources resources = getResources();
                AssetManager assetManager = resources.getAssets();
                Properties urlProperties = null;
                try {
                    // Reads the "urlEPTerms" key from assets/serverconfig.properties and resolves
                    // it through UserService.getGeneralEndpointUrl into a URL opened with
                    // ACTION_VIEW.
                    InputStream inputStream = assetManager.open("serverconfig.properties");
                    urlProperties = new Properties();
                    urlProperties.load(inputStream);
                    inputStream.close();
                }catch(IOException ex) {}

                UserService userService = new UserService(this);
                String url = userService.getGeneralEndpointUrl(urlProperties.get("urlEPTerms").toString()).toString();

                i = new Intent(Intent.ACTION_VIEW);
                i.setData(android.net.Uri.parse(url));
                break;
            case DrawerListAdapter.ACTION_CALL_US:
                i = new Intent(this, CallUsActivity.class);
                break;
            case DrawerListAdapter.ACTION_LOGOUT:
                // Logout and sign-in leave i null, so nothing starts here; navigation happens
                // later in the GCM callback.
                deleteGCMBeforeExit(DrawerListAdapter.ACTION_LOGOUT);
                break;
            case DrawerListAdapter.ACTION_RATE_APP:
                // A market: URI for this package opens the app's store page in whichever app
                // handles that scheme.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                i = new Intent(Intent.ACTION_VIEW, uri);
                break;
            case DrawerListAdapter.ACTION_SIGN_IN:
                deleteGCMBeforeExit(DrawerListAdapter.ACTION_SIGN_IN);
                break;
            default:
                break;
        }
        if( i != null )
            startActivity(i);

        // close the drawer
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * The lambda-like capture of action works because it is effectively final; navigation happens
     * only from onSuccess after deleteGCMID.
     */
    private void deleteGCMBeforeExit(int action){
        GCMServiceHelper gcmServiceHelper = new GCMServiceHelper(this);
        gcmServiceHelper.setgCMSaveRegIdCallbackListener(new GCMServiceHelper.GCMSaveRegIdCallbackListener() {
            @Override
            public void onSuccess() {
                if (action == DrawerListAdapter.ACTION_SIGN_IN)
                    exitAndSignIn();
                else
                    exitAndSignOut();
            }
        });
        gcmServiceHelper.deleteGCMID();
    }

    private void exitAndSignIn(){
        Intent i = new Intent(this, SignInActivity.class);
        // CLEAR_TOP removes activities above an existing SignInActivity, and finish removes this
        // one; "fromLanding" false is passed to the sign-in screen.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("fromLanding",false);
        startActivity(i);
        finish();
    }

    private void exitAndSignOut(){
        // The Facebook SDK is initialised before LoginManager is used, then the Facebook session
        // is logged out.
        FacebookSdk.sdkInitialize(getApplicationContext());
        LoginManager.getInstance().logOut();

        SharedPreferences settings = getSharedPreferences("user information preference",MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removes the access token and the sign-in flags that commonSignIn writes, so addItems
        // shows the signed-out menu next time.
        editor.remove("access token");
        editor.remove("already sign in");
        editor.remove("facebook login");
        editor.commit();

        Intent i = new Intent(this, LandingActivity.class);
        // CLEAR_TOP clears activities above an existing LandingActivity in the task; this activity
        // itself is not finished here.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Kept in mTitle so onDrawerClosed restores the latest title rather than the initial one.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * Shows {@link PickLocationFragment} in the content frame
     */
    private void setUp(){
        // update the main content by replacing fragments
        Fragment fragment = new PickLocationFragment();
        ((PickLocationFragment)fragment).setServiceType(this.serviceType);

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }

    @Override
    public void onBackPressed(){
        // An open drawer is closed first; only with it closed does status decide between
        // backgrounding the task and normal back.
        if( mDrawerLayout.isDrawerOpen(mDrawerList))
            mDrawerLayout.closeDrawer(mDrawerList);
        else if(status == 1)
            moveTaskToBack(true);
        else
            super.onBackPressed();
    }

    @Override
    public void onResume(){
        super.onResume();

        SharedPreferences settings = getSharedPreferences("user information preference", MODE_PRIVATE);
        // The flag is read once, alerted and removed, so the message appears only on the first
        // resume after it is set.
        boolean cancelByPartner = settings.getBoolean("cancel by partner", false);
        if (cancelByPartner){
            showAlert(this, "Order cancel by driver.");

            SharedPreferences.Editor editor = settings.edit();
            editor.remove("cancel by partner");
            editor.commit();
        }
    }

    /**
     * Forwards the tapped row's position to selectItem.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }
}
