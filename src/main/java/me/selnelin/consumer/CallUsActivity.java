/*
 * Contact screen whose four social and website texts are made clickable with LinkMovementMethod,
 * and whose action-bar up arrow behaves like the back key.
 */
package me.selnelin.consumer;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import me.selnelin.consumer.library.lyBaseActionBarActivity;

public class CallUsActivity extends lyBaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_us);
		
		// make the links in these texts clickable
		TextView twitter= (TextView)findViewById(R.id.follow_us_on_twitter);
		twitter.setMovementMethod(LinkMovementMethod.getInstance());
		TextView facebook= (TextView)findViewById(R.id.like_us_on_facebook);
		facebook.setMovementMethod(LinkMovementMethod.getInstance());
		TextView ig= (TextView)findViewById(R.id.follow_us_instagram);
		ig.setMovementMethod(LinkMovementMethod.getInstance());
		TextView website= (TextView)findViewById(R.id.visit_our_website);
		website.setMovementMethod(LinkMovementMethod.getInstance());
		// Enables the up arrow; its clicks arrive as android.R.id.home in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action, home routes to onBackPressed, and any
		// other item goes to the base class.
		if (id == R.id.action_settings) {
			return true;
		}
		else if (id ==android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
}
