/*
 * Opens MenuActivity straight away and finishes itself, so Back from the menu does not return to
 * this screen.
 */
package cl.sii.boletadehonorariosdigital.Activities;

import android.content.Intent;
import android.os.Bundle;

import cl.sii.boletadehonorariosdigital.BaseActivity;

public class SplashActivity extends BaseActivity {
    private Intent intent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.intent = new Intent(this, MenuActivity.class);
        startActivity(this.intent);
        finish();
    }
}
