/*
 * Hosts one fragment picked by the "DEFAULT_FRAGMENT" string extra of the launching intent and
 * sets the header text to match it. The back button, its surrounding container and the system back
 * key all lead to the same place: they open AuthActivity and finish this activity.
 */
package cl.sii.boletadehonorariosdigital.Activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.BaseActivity;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.fragments.HelpFragment;

/**
 * Actividad en blanco, para la invocacion de Fragments
 */
public class BlankActivity extends BaseActivity implements View.OnClickListener {
    private TextView headerText;
    private Button backButton;
    private RelativeLayout backButtonContainer;

    /**
     * Slides from left to right and then calls finish, so this activity leaves the back stack
     * instead of staying under AuthActivity.
     */
    private void goToAuth(){
        Intent intent = new Intent(this, AuthActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }

    /**
     *
     * @param currentFragment String que define cual fragment debe ser cargado
     */
    protected void showFragment(String currentFragment){
        Fragment newFragment = null;
        String headerString = "";

        // Only "HELP" is mapped; any other key leaves newFragment null, so nothing is replaced.
        // currentFragment must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (currentFragment){
            case "HELP":
                newFragment = new HelpFragment();
                headerString = "Ayuda";
                break;
        }

        if (newFragment != null){
            this.headerText.setText(headerString);
            // commitAllowingStateLoss lets the replace go through even after the activity state
            // has been saved.
            this.getFragmentManager().beginTransaction().replace(R.id.blank_activity_container, newFragment).commitAllowingStateLoss();
        }
    }

    /**
     * El botón nativo de "regresar" vuelve a la pantalla de Auth
     */
    @Override
    public void onBackPressed() {
        goToAuth();
    }

    /**
     * Evento que escucha si hubo un click
     * @param view Vista presionada
     */
    @Override
    public void onClick(View view) {
        // Both the button and its larger container go through goToAuth, so a tap on either area
        // has the same effect.
        switch (view.getId()) {
            case R.id.back_button:
            case R.id.back_button_container:
                goToAuth();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras are null when the intent carries none; this is checked below before any
        // fragment is chosen.
        Bundle bundle = getIntent().getExtras();

        setContentView(R.layout.activity_blank);



        LinearLayout contentView = (LinearLayout) findViewById(R.id.blank_activity_container);
        this.headerText = (TextView) findViewById(R.id.blank_activity_header_text);

        backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        backButtonContainer = (RelativeLayout) findViewById(R.id.back_button_container);
        backButtonContainer.setOnClickListener(this);

        // Without extras, no fragment is loaded and the container stays empty.
        if (bundle != null){
            this.showFragment(bundle.getString("DEFAULT_FRAGMENT"));
        }
    }
}
