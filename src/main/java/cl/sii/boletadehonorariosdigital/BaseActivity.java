package cl.sii.boletadehonorariosdigital;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's activities: an AppCompat activity, so that the design library's
 * widgets and the support fragment manager are available to every screen.
 */
public class BaseActivity extends AppCompatActivity {
}
