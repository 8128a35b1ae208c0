/*
 * Tests the PIN switch in the preferences and the logout row of MainActivity, then how
 * AuthActivity picks its route from what is stored. A stored user forwards to MainActivity, and no
 * user shows the password login. With the PIN on and none saved it shows PIN creation, and with a
 * saved PIN it shows the PIN prompt. Each signed-in case starts from signIn.
 */
package cl.sii.boletadehonorariosdigital;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Switch;

import cl.sii.boletadehonorariosdigital.Activities.AuthActivity;
import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.Activities.MenuActivity;
import cl.sii.boletadehonorariosdigital.fragments.CreatePinFragment;
import cl.sii.boletadehonorariosdigital.fragments.PinRequestFragment;
import cl.sii.boletadehonorariosdigital.fragments.SiiLoginFragment;
import cl.sii.boletadehonorariosdigital.storage.SecureStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreferencesLogoutTest extends AppTestSupport {

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    private static String nextStarted(android.app.Activity from) {
        // getNextStartedActivity removes the intent it returns, so each started activity is seen
        // once.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private AuthActivity launchAuth() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // AuthActivity either shows a fragment or forwards to another activity, so the wait
        // accepts either route.
        waitFor(() -> shown(auth) != null || shadowOf(auth).peekNextStartedActivity() != null);
        return auth;
    }

    private static void answer(Switch pinSwitch, boolean checked, int button) {
        // The switch flips at once, before any answer, and the dialog then decides whether the
        // change is kept.
        click(pinSwitch);
        assertEquals(checked, pinSwitch.isChecked());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.getButton(button));
    }

    @Test
    public void pinSwitchAsksThenChangesTheSettingAndLogsOut() {
        MainActivity main = signIn("111111111", "clave123");
        click(main.findViewById(R.id.preferences_row));
        Switch pinSwitch = main.findViewById(R.id.switch_button);
        assertFalse(pinSwitch.isChecked());

        answer(pinSwitch, true, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling turns the switch back, leaves the setting at "0" and starts nothing.
        assertFalse(pinSwitch.isChecked());
        assertEquals("0", app.getUsePinSetting(app));
        assertNull(nextStarted(main));

        answer(pinSwitch, true, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", app.getUsePinSetting(app));
        // Accepting stores "1", sends the user to MenuActivity and deletes the stored user.
        assertEquals(MenuActivity.class.getName(), nextStarted(main));
        assertNull(new SecureStore(app).readRaw("authUser"));
    }

    @Test
    public void logoutClearsTheUserAndAuthRoutesByStoredState() {
        MainActivity main = signIn("111111111", "clave123");
        app.logout();
        // logout on its own leaves the stored user, so AuthActivity forwards straight to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(launchAuth()));

        click(main.findViewById(R.id.logout_row));
        // Unlike logout, the logout row also removes the stored user, so AuthActivity falls back
        // to the login form.
        assertEquals(MenuActivity.class.getName(), nextStarted(main));
        assertNull(new SecureStore(app).readRaw("authUser"));
        assertNull(app.getAuthData(app));
        assertTrue(shown(launchAuth()) instanceof SiiLoginFragment);

        app.setUsePin(true, app);
        assertTrue(shown(launchAuth()) instanceof CreatePinFragment);
        app.savePin("4321", app);
        AuthActivity auth = launchAuth();
        assertTrue(shown(auth) instanceof PinRequestFragment);
        // With a PIN saved, AuthActivity waits for it and does not forward.
        assertNull(shadowOf(auth).peekNextStartedActivity());
    }
}
