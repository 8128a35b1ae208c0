/*
 * Shows the start screen: the logo, the app version appended to a label, and a tap area sized from
 * the screen height. The first tap opens the tutorial and records that it was seen, keeping this
 * screen in the back stack. Later taps open authentication and finish this screen. Before doing so
 * they set the ScreenState flag that MainActivity's onPostResume reads to decide whether to
 * recheck the session.
 */
package cl.sii.boletadehonorariosdigital.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.BaseActivity;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.image.ImageLoader;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;
import cl.sii.boletadehonorariosdigital.ui.TutorialPrefs;

/**
 * Menú principal de usuario
 */

public class MenuActivity extends BaseActivity implements View.OnClickListener {

    private ImageView logoImage;
    private TextView versionText;

    private LinearLayout clickerContainer;

    /**
     * Holds the last intent started from a tap; it is reassigned on each click.
     */
    private Intent intent;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clickerContainer:
                // A flag of 0 means the tutorial has not been marked yet. Marking it before
                // starting means the next tap goes to authentication. This branch does not call
                // finish, so back returns here.
                if (TutorialPrefs.getNoTutorialFlag(this) == 0) {
                    intent = new Intent(this, Tutorial.class);
                    TutorialPrefs.markTutorialSeen(this);
                    this.startActivity(intent);
                    this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                } else {
                    intent = new Intent(this, AuthActivity.class);
                    // Set before launching authentication so that MainActivity later verifies the
                    // token or PIN when it resumes.
                    ScreenState.setCheckSessionOnResume(true);
                    this.startActivity(intent);
                    this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    this.finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options_view);
        logoImage = (ImageView) findViewById(R.id.image);
        logoImage.setOnClickListener(this);
        String versionName;

        versionText = (TextView) findViewById(R.id.versionText);
        // Cargamos el número de versión de la app
        try {
            // If the package lookup fails, the label keeps its layout text and no version is
            // appended.
            versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Mostramos el número de versión
            versionText.setText(versionText.getText().toString() + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new ImageLoader().loadInto(getResources(), logoImage, R.drawable.splash);
        clickerContainer = findViewById(R.id.clickerContainer);
        clickerContainer.setOnClickListener(this);

        // Ajusta altura
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        RelativeLayout.LayoutParams linParams = (RelativeLayout.LayoutParams) clickerContainer.getLayoutParams();
        // The height keeps the ratio 241/1123 of the screen, with integer division truncating. A
        // 1123 px screen gives 241 px; a 1920 px screen gives 462720 / 1123 = 412 px.
        linParams.height = (height * 241) / 1123;
        clickerContainer.setLayoutParams(linParams);
    }


    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
