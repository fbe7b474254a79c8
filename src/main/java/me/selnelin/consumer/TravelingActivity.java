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

        SharedPreferences settings = getSharedPreferences(CommonConstants.PREF_USER, MODE_PRIVATE);
        boolean tripStarts = settings.getInt(CommonConstants.SHOW_PAGE, CommonConstants.PAGE_LANDING) != CommonConstants.PAGE_TRAVELING;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(CommonConstants.SHOW_PAGE, CommonConstants.PAGE_TRAVELING);
        if (tripStarts)
            editor.putLong(CommonConstants.TRAVEL_TIME, System.currentTimeMillis());
        editor.commit();

        // Each start takes a new wake lock in TrackerService, so only the first opening of the
        // screen for the order starts it; a reopened or recreated screen does not.
        if (tripStarts) {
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
