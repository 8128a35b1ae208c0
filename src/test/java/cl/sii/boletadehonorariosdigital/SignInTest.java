/*
 * Walks one AuthActivity login through its failure paths and then to success. Each step submits
 * the form, then checks the fragment shown, a toast or the started intents. Each failing step must
 * leave the form usable for the next one. The successful login must store the user without the RUT
 * digits in plain form and open MainActivity showing the user's name and formatted RUT.
 */
package cl.sii.boletadehonorariosdigital;

import android.app.Fragment;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.Activities.AuthActivity;
import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.auth.UserSession;
import cl.sii.boletadehonorariosdigital.fragments.LoginPassErrorFragment;
import cl.sii.boletadehonorariosdigital.fragments.SiiLoginFragment;
import cl.sii.boletadehonorariosdigital.storage.SecureStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestSupport {

    @Test
    public void signInHandlesErrorsThenOpensMainWithTheStoredUser() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        waitFor(() -> shown(auth) instanceof SiiLoginFragment);

        // An empty password, then a wrong one: the error screen, whose "try again" gives the form.
        submit(auth, "111111111", "");
        // This is checked at once, with no waitFor: the empty password is rejected before anything
        // is sent, while the wrong one below needs a server answer.
        assertTrue(shown(auth) instanceof LoginPassErrorFragment);
        click(auth.findViewById(R.id.try_again_button));
        assertTrue(shown(auth) instanceof SiiLoginFragment);
        submit(auth, "111111111", "otra");
        waitFor(() -> shown(auth) instanceof LoginPassErrorFragment);
        click(auth.findViewById(R.id.try_again_button));

        // A taxpayer the service does not allow to issue stays on the form.
        submit(auth, "333333333", "clave123");
        waitFor(() -> "Usuario no permitido para emitir boletas".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was started; peeking leaves the queue unchanged for the check after the
        // successful login.
        assertNull(shadowOf(auth).peekNextStartedActivity());

        // The network drops while the login is answered: the emitter check can't be sent, and
        // the form is given back with its button. The stand-in holds its answer until then.
        NetworkInfo online;
        synchronized (server) {
            submit(auth, "111111111", "clave123");
            // setNetwork returns the previous network info, which is put back below so that the
            // last login runs online.
            online = setNetwork(null);
        }
        waitFor(() -> ShadowToast.showedToast("No se ha podido establecer una conexión con el servidor.\n"
                + "Compruebe su conexión a internet."));
        assertEquals(View.VISIBLE, auth.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.GONE, auth.findViewById(R.id.loader).getVisibility());
        setNetwork(online);

        submit(auth, "111111111", "clave123");
        // Checked straight after submit: the typed 111111111 must be shown as 11.111.111-1.
        assertEquals("11.111.111-1", ((EditText) auth.findViewById(R.id.inputRut)).getText().toString());
        waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);

        String raw = new SecureStore(auth).readRaw("authUser");
        // readRaw gives the stored value as it is and must not contain the RUT digits, while
        // loadUser with 1234 must still give back the name.
        assertFalse(raw.contains("11111111"));
        assertEquals("JUAN ANDRES PEREZ SOTO", new UserSession(auth).loadUser("1234").nombre);

        MainActivity main = follow(auth, MainActivity.class).get();
        assertEquals("JUAN ANDRES PEREZ SOTO", ((TextView) main.findViewById(R.id.userName)).getText().toString());
        assertEquals("Rut: 11.111.111-1", ((TextView) main.findViewById(R.id.userRut)).getText().toString());
    }
}
