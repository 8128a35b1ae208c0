package cl.sii.boletadehonorariosdigital;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.Activities.AuthActivity;
import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.fragments.EmissionFragment;
import cl.sii.boletadehonorariosdigital.standin.SiiStandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the web-service stand-in, as the start does: the
 * stand-in on 127.0.0.1 and the app's setting pointed at it. Requests run on a real thread and
 * reach the app when the main looper is idled, so waitFor idles it until a condition holds.
 */
public abstract class AppTestSupport {

    protected static SiiStandInServer server;

    @BeforeClass
    public static void startServer() {
        server = SiiStandInServer.start(0);
        System.setProperty("sii.ws.base", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Cleared so that later test classes in the same JVM do not see the URL of a stopped
        // server.
        System.clearProperty("sii.ws.base");
    }

    /** The stand-in starts empty, and the install-time permissions are granted as on a device. */
    @Before
    public void resetServer() {
        server.reset();
        // Granted again before each test, because Robolectric builds a new application for every
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
    }

    /** Idles the main looper until the condition holds, or fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs any work posted to the main looper, so the condition sees the
            // results delivered since the last round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that becomes true in
            // the last round still passes.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // The short sleep gives the server and request threads time to work between
                // rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the activity that the given one started, as the host would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertTrue(next.getComponent().getClassName(),
                next.getComponent().getClassName().equals(expected.getName()));
        // The activity is built with the recorded intent, so it receives the extras its starter
        // put there; setup then takes it through create, start and resume.
        return (ActivityController<T>) Robolectric.buildActivity(expected, next).setup();
    }

    /**
     * Signs in through the sign-in screen as a user would (PIN off, nothing stored) and returns
     * the main screen that it opens, with its first login and the emitter check answered.
     */
    public static MainActivity signIn(String rut, String password) {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        submit(auth, rut, password);
        // peekNextStartedActivity leaves the intent in the queue, so follow can still take it.
        waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null);
        MainActivity main = follow(auth, MainActivity.class).get();
        // The main screen is ready only when the token is stored, the emission fragment is
        // attached under the tag "TICKET", and its contributor is authorized.
        waitFor(() -> ((MainApplication) main.getApplication()).getToken() != null
                && main.getFragmentManager().findFragmentByTag("TICKET") instanceof EmissionFragment
                && ((EmissionFragment) main.getFragmentManager().findFragmentByTag("TICKET")).getContributor().isAutorizado());
        return main;
    }

    /** The fragment that AuthActivity shows. */
    public static Fragment shown(AuthActivity auth) {
        return auth.getFragmentManager().findFragmentById(R.id.contentLayout);
    }

    /** Fills the sign-in form, typing the RUT one key at a time, and presses login. */
    public static void submit(AuthActivity auth, String rut, String password) {
        EditText rutInput = auth.findViewById(R.id.inputRut);
        // The field is cleared first, so a second submit on the same screen does not append to the
        // earlier RUT.
        rutInput.setText("");
        // Appending one character at a time lets the field's text watchers react to each
        // keystroke, as they would during typing.
        for (char c : rut.toCharArray()) {
            rutInput.append(String.valueOf(c));
        }
        ((EditText) auth.findViewById(R.id.inputPassword)).setText(password);
        click(auth.findViewById(R.id.btnLogin));
    }

    /** The text of the TextView with that id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Sets the device's active network (null: offline) and returns the one it replaces. */
    public static NetworkInfo setNetwork(NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returning the replaced network lets the caller restore the earlier state afterwards.
        NetworkInfo replaced = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(network);
        return replaced;
    }

    /** Fails if a dialog that was shown is still showing. */
    public static void assertNoDialogShowing() {
        // getShownDialogs keeps dialogs that were later dismissed, so the test checks each
        // dialog's isShowing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    /** Clicks a view and lets the main looper run what it posted. */
    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
