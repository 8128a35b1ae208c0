/*
 * Runs the PIN flows through AuthActivity on Robolectric. One test declines or creates a PIN, then
 * signs in so the user is stored under that PIN. The other unlocks a user already stored under a
 * PIN and signs in again. Assertions read the fragment AuthActivity shows, the latest toast, the
 * stored settings, the activities started and the requests the test server saw.
 */
package cl.sii.boletadehonorariosdigital;

import android.content.Intent;
import android.widget.EditText;

import cl.sii.boletadehonorariosdigital.Activities.AuthActivity;
import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.auth.UserSession;
import cl.sii.boletadehonorariosdigital.fragments.CreatePinFragment;
import cl.sii.boletadehonorariosdigital.fragments.PinRequestFragment;
import cl.sii.boletadehonorariosdigital.fragments.SiiLoginFragment;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinTest extends AppTestSupport {

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    /**
     * setup takes the activity through create, start and resume. Its fragment appears
     * asynchronously, so this waits until one is shown.
     */
    private AuthActivity launch() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        waitFor(() -> shown(auth) != null);
        return auth;
    }

    private static void enterPins(AuthActivity auth, String pin, String confirm) {
        ((EditText) auth.findViewById(R.id.inputPin)).setText(pin);
        ((EditText) auth.findViewById(R.id.inputPinConfirm)).setText(confirm);
        // Both fields are filled before the press, so the button sees the pair together.
        click(auth.findViewById(R.id.btnCreatePin));
    }

    @Test
    public void createPinValidatesSavesAndSignsInUnderIt() {
        app.setUsePin(true, app);
        AuthActivity skipped = launch();
        assertTrue(shown(skipped) instanceof CreatePinFragment);
        click(skipped.findViewById(R.id.btnNotPin));
        // Declining stores the setting "0" (PIN off) and moves on to the password login.
        assertEquals("0", app.getUsePinSetting(app));
        assertTrue(shown(skipped) instanceof SiiLoginFragment);

        app.setUsePin(true, app);
        AuthActivity auth = launch();
        // A mismatched pair and a three-digit PIN are each refused with their own toast, and
        // neither stores a PIN.
        enterPins(auth, "4321", "4322");
        assertEquals("Pin invalido, sus pins ingresados no coinciden.", ShadowToast.getTextOfLatestToast());
        enterPins(auth, "432", "432");
        assertEquals("Su pin debe tener 4 caracteres.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isPinCreated(app));

        enterPins(auth, "4321", "4321");
        assertTrue(app.isPinCreated(app));
        assertTrue(shown(auth) instanceof SiiLoginFragment);
        // The nine digits are entered as one RUT including its check digit; the stored rut is the
        // first eight, "11111111".
        submit(auth, "111111111", "clave123");
        // A finished sign-in starts another activity, so waiting for that start comes before
        // reading the stored user.
        waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);
        assertEquals("11111111", new UserSession(app).loadUser("4321").rut);
        // The user is readable only under the PIN it was stored with, not under "1234".
        assertNull(new UserSession(app).loadUser("1234"));
    }

    @Test
    public void pinUnlocksTheStoredUserAndSignsInAgain() {
        // Stored as the app stores them: the PIN, and the user (whose identificador is the
        // password) encrypted under it; then only the memory is cleared.
        HashMap<String, String> datos = new HashMap<>();
        datos.put("rut", "11111111");
        datos.put("dv", "1");
        app.setUsePin(true, app);
        app.savePin("4321", app);
        app.saveAuthData(app, new Receptor(datos, "clave123"));
        app.clearSession(true);

        AuthActivity auth = launch();
        assertTrue(shown(auth) instanceof PinRequestFragment);
        ((EditText) auth.findViewById(R.id.inputPin)).setText("1111");
        click(auth.findViewById(R.id.btnAcceptPin));
        assertEquals("Pin incorrecto", ShadowToast.getTextOfLatestToast());
        // A wrong PIN neither starts an activity nor sends the createOrUpdate request.
        assertNull(shadowOf(auth).peekNextStartedActivity());
        assertNull(server.lastRequest("createOrUpdate"));

        ((EditText) auth.findViewById(R.id.inputPin)).setText("4321");
        click(auth.findViewById(R.id.btnAcceptPin));
        // The right PIN signs in again against the server, and that sets the token in memory.
        waitFor(() -> app.getToken() != null);
        assertNotNull(server.lastRequest("createOrUpdate"));
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A second read checks that only one MainActivity start was queued.
        assertNull("MainActivity opened twice", shadowOf(auth).getNextStartedActivity());
        assertEquals("11111111", app.getAuthData(app).rut);
    }
}
