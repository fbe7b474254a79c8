package me.selnelin.consumer;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import me.selnelin.consumer.library.lyBaseActionBarActivity;

/**
 * Hosts PickServiceFragment. Each service opens PickLocationActivity with its service type.
 */
public class PickServiceActivity extends lyBaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_service);

        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.id_pick_service_content, new PickServiceFragment());
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Opened by lyRouter with status 1, the list moves the task to the background.
        if (getIntent().getIntExtra("status", 0) == 1)
            moveTaskToBack(true);
        else
            super.onBackPressed();
    }

    public void transportService() {
        showPickLocationPage(1);
    }

    public void courierService() {
        showPickLocationPage(2);
    }

    public void shoppingService() {
        showPickLocationPage(3);
    }

    private void showPickLocationPage(int service) {
        // No "status" extra, so Back in PickLocationActivity returns here.
        Intent intent = new Intent(this, PickLocationActivity.class);
        intent.putExtra("service", service);
        startActivity(intent);
    }
}
