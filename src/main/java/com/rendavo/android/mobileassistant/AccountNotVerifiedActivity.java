/*
 * Screen shown when account verification fails, offering three ways out. Forgot-password opens
 * TabsActivity with the goto_support extra, try-again opens AddAccountActivity, and cancel opens
 * TabsActivity plainly. Each button finishes this activity after starting the next one, so Back
 * does not return here. The root layout and its overlay are tinted with the brand background
 * colour.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

public class AccountNotVerifiedActivity extends PassProtectedActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Change the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must come before setContentView, since Android rejects window
        // features once content is set; the action bar is then hidden as well.
        setContentView(R.layout.account_verification_failed);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();
        
        // Runs after setContentView because switchBackground finds its layouts by id in the
        // content view.
        switchBackground();
        
        // Forgot Password Button
        Button buttonForgot = (Button) findViewById(R.id.button_account_error_forgot);
        // Each button is wired only if the layout contains it, so a layout without one of these
        // ids does not crash.
        if(buttonForgot != null){
            buttonForgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent tabsActivity = new Intent(AccountNotVerifiedActivity.this, TabsActivity.class);
                    tabsActivity.putExtra("com.rendavo.android.mobileassistant.goto_support", true);
                    startActivity(tabsActivity);
                    // Finishing removes this screen from the back stack, so Back from the support
                    // tab does not come back here.
                    finish();
                }
            });
        }
        
        // Try Again Button
        Button buttonAgain = (Button) findViewById(R.id.button_account_error_again);
        if(buttonAgain != null){
            buttonAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent tabsActivity = new Intent(AccountNotVerifiedActivity.this, AddAccountActivity.class);
                    startActivity(tabsActivity);
                    finish();
                }
            });
        }
        
        // Cancel button
        Button buttonCancel = (Button) findViewById(R.id.button_account_error_cancel);
        if(buttonCancel != null){
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent tabsActivity = new Intent(AccountNotVerifiedActivity.this, TabsActivity.class);
                    startActivity(tabsActivity);
                    finish();
                }
            });
        }
    }
    
    /**
     * Tints homescreen_tile with the brand colour using DST_ATOP for the verification_failed
     * layout and its overlay. The drawable is fetched separately for each layout before being
     * tinted and set as its background.
     */
    public void switchBackground() {
        Resources res = getResources();
        int color;
        Drawable shape;
        LinearLayout ll;
        color = BrandManager.getInstance().getBackgroundColor();
        shape = res.getDrawable(R.drawable.homescreen_tile);
        ll = (LinearLayout) findViewById(R.id.verification_failed);
        shape.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
        ll.setBackground(shape);
        
        shape = res.getDrawable(R.drawable.homescreen_tile);
        shape.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
        ll = (LinearLayout) findViewById(R.id.verification_failed_overlay);
        ll.setBackground(shape);
    }
}
