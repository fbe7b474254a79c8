package me.selnelin.consumer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import me.selnelin.consumer.constant.CommonConstants;
import me.selnelin.consumer.service.TrackerService;

/**
 * The trip screen (status 4). FriendActivity shows the trip; this screen also records the stage and
 * starts location tracking.
 */
public class TravelingActivity extends FriendActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getSharedPreferences(CommonConstants.PREF_USER, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(CommonConstants.SHOW_PAGE, CommonConstants.PAGE_TRAVELING);
        editor.commit();

        // Each start takes a new wake lock in TrackerService, so a recreated screen does not start
        // it again.
        if (savedInstanceState == null) {
            Intent trackerIntent = new Intent(this, TrackerService.class);
            trackerIntent.setAction(TrackerService.ACTION_START_SERVICE);
            startService(trackerIntent);
        }
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
}
