/*
 * Screen for choosing a new PIN, built on PinEntryActivity. Once a PIN is entered, it is forwarded
 * with the incoming extras and flow flags to PinConfirmActivity. Back and up navigation instead
 * return to the PIN-entry or login screen depending on the change_pin and forgot_password_flow
 * extras, or simply close this screen in the forgot-password flow.
 */
package com.norsalio.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.norsalio.mobile.R;
import com.norsalio.mobile.TSYSApplication;

public class PinCreateActivity extends PinEntryActivity
{
    /**
     * Handles three cases. With both change_pin and forgot_password_flow set, it only finishes
     * this screen. With change_pin alone, it goes to PinEnterActivity. Without change_pin, it goes
     * to LoginActivity. The incoming extras are copied so the next screen keeps the same flow
     * flags.
     */
    private void navigateBack()
    {
        //check flow
        Intent loginIntent = null;
        boolean isForgotPasswordFlow = false;
        if(getIntent().getBooleanExtra("change_pin", false))
        {
            if(getIntent().getBooleanExtra("forgot_password_flow", false))
            {
                isForgotPasswordFlow = true;
            }
            else
            {
                // handle change pin flow
                loginIntent = new Intent(PinCreateActivity.this, PinEnterActivity.class);
            }
        }
        else // start activity normal flow
        {
            loginIntent = new Intent(PinCreateActivity.this, LoginActivity.class);
        }

        if(!isForgotPasswordFlow)
        {
            Bundle extras = getIntent().getExtras();
            if(extras != null)
            {
                loginIntent.putExtras(extras);
            }
            startActivity(loginIntent);
        }
        finish();
    }

    @Override
    public void dismissPinScreen()
    {
        Intent confirmIntent = new Intent(PinCreateActivity.this, PinConfirmActivity.class);
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            // Merged before the explicit values below, so the new PIN and attempt count replace
            // same-named incoming extras.
            confirmIntent.putExtras(extras);
        }
        // Defaults to 4 when the caller sent no attempt count.
        confirmIntent.putExtra("pin_creation_attempts",
                getIntent().getIntExtra("pin_creation_attempts", 4));
        confirmIntent.putExtra("pin_number", getPinValue());
        confirmIntent.putExtra("password", getIntent().getStringExtra("password"));
        confirmIntent.putExtra("username", getIntent().getStringExtra("username"));

        if(getIntent().getBooleanExtra("change_pin", false))
        {
            // handle change pin flow
            confirmIntent.putExtra("change_pin", true);
        }
        if(getIntent().getBooleanExtra("forgot_password_flow", false))
        {
            confirmIntent.putExtra("forgot_password_flow", true);
        }

        startActivity(confirmIntent);
        super.dismissPinScreen();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open keypad; only a second press leaves the screen.
        if (keypad.getVisibility() == View.VISIBLE)
        {
            keypad.hideKeypad();
        }
        else
        {
            navigateBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setLayoutResId(R.layout.activity_pin_create);
        super.onCreate(savedInstanceState);

        TSYSApplication.getInstance().trackScreen("CreatePin");

        ((TextView) findViewById(R.id.pin_instructions)).setText(getString(R.string.pin_create));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar up arrow leaves by the same route as back, but it does not close the
            // keypad first. Other items return false and are not consumed here.
            case android.R.id.home:
                navigateBack();
                return true;
        }
        return false;
    }
}
