/*
 * Screen where the user confirms the assigned driver before moving on to the waiting screen.
 * onConfirm starts WaitingDriverActivity and passes this activity's DriverDetailVo as the
 * "driverDetailVo" extra. Back does not close the screen: it clears the "show page" entry in the
 * "user information preference" store and moves the whole task to the background.
 */
package me.selnelin.consumer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import me.selnelin.consumer.helper.ImageHelper;
import me.selnelin.consumer.library.lyBaseActionBarActivity;
import me.selnelin.consumer.service.ImageService;
import me.selnelin.consumer.vo.DriverDetailVo;

public class ConfirmDriverActivity extends lyBaseActionBarActivity {
    /**
     * Created together with the activity, so onConfirm has an object to put in the intent even if
     * no field has been set.
     */
    private DriverDetailVo driverDetailVo = new DriverDetailVo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_driver);
    }

    private void initDriverImage(String profilePicUrl) {
        if(profilePicUrl != null) {
            ImageService imageService = new ImageService(this);
            imageService.setImageServiceCallBackListener(new ImageService.ImageServiceCallBackListener() {
                @Override
                public void imageServiceCallback(Bitmap src) {
                    if(src != null) {
                        ImageView driver = (ImageView) findViewById(R.id.driverImg);
                        driver.setImageDrawable(ImageHelper.conventToRoundedImage(src, getApplicationContext()));

                        // convert the image into byte array.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        src.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        driverDetailVo.setDriverImage(baos.toByteArray());
                    }
                }
            });
            imageService.getRoundImage("driver image", profilePicUrl);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal;
        int id = item.getItemId();
        // The settings item is consumed with no action; every other item is left to the
        // superclass.
        if (id == R.id.action_settings) {
            returnVal = true;
        }else {
            returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }

    public void onConfirm(View view) {
        Intent waiting = new Intent(this, WaitingDriverActivity.class);
        // The receiving activity reads the driver details from this "driverDetailVo" extra.
        waiting.putExtra("driverDetailVo", driverDetailVo);
        startActivity(waiting);
    }

    @Override
    public void onBackPressed() {
        SharedPreferences settings = getSharedPreferences("user information preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removes the saved page marker; commit writes it synchronously before the task is sent
        // back.
        editor.remove("show page");
        editor.commit();

        // moveTaskToBack(true) keeps this activity alive instead of finishing it, so reopening the
        // app shows this screen again.
        moveTaskToBack(true);
    }
}
