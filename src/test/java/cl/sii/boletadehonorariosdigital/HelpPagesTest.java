/*
 * Checks the two help pages built on a WebView with a loader: the about page inside the main
 * screen's drawer and the help page hosted by BlankActivity. Each shows its loader until the
 * page's Chrome client reports progress 100. If progress stays below 100 after ten seconds, it
 * shows a no-connection toast. The help page then returns to the sign-in screen, while the about
 * page keeps the main screen. Because the pages time the load with the wall clock,
 * startedElevenSecondsAgo moves the client's captured start time back by reflection.
 */
package cl.sii.boletadehonorariosdigital;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.Activities.AuthActivity;
import cl.sii.boletadehonorariosdigital.Activities.BlankActivity;
import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.Activities.Tutorial;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The about page (main screen's drawer) and the help page (BlankActivity): loader, page, timeout. */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest extends AppTestSupport {

    /**
     * Text of the toast both pages show when the load gives up.
     */
    private static final String NO_CONNECTION = "No se ha podido establecer una conexión con el servidor.";

    @Test
    public void drawerOpensAboutPageAndHelpTutorial() throws Exception {
        MainActivity main = signIn("111111111", "clave123");
        click(main.findViewById(R.id.about_row));
        assertEquals("Acerca de esta aplicación", ScreenState.getTitleView().getText().toString());
        WebView web = main.findViewById(R.id.webview_about);
        View loader = main.findViewById(R.id.loader_about);
        assertLoading(web, loader);
        WebChromeClient client = shadowOf(web).getWebChromeClient();
        // Progress 100 swaps the loader for the page.
        client.onProgressChanged(web, 100);
        assertShown(web, loader);

        // Once the start time is eleven seconds old, any later progress below 100 counts as a
        // timeout.
        startedElevenSecondsAgo(client);
        client.onProgressChanged(web, 60);
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
        // On the about page the timeout only shows the toast; no activity is started.
        assertNull("the main screen stays", shadowOf(main).getNextStartedActivity());

        click(main.findViewById(R.id.help_row));
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(Tutorial.class.getName(), tutorial.getComponent().getClassName());
        // Help from the drawer opens the tutorial with fromHelpMenu set, which makes its buttons
        // return to the main screen.
        assertTrue(tutorial.getBooleanExtra("fromHelpMenu", false));
    }

    @Test
    public void helpPageInBlankActivityShowsAndReturnsToSignIn() {
        BlankActivity blank = openHelp();
        assertEquals("Ayuda", ((TextView) blank.findViewById(R.id.blank_activity_header_text)).getText().toString());
        WebView web = blank.findViewById(R.id.webview_help);
        View loader = blank.findViewById(R.id.loader_help);
        assertLoading(web, loader);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertShown(web, loader);

        click(blank.findViewById(R.id.back_button));
        // Both the header's back button and the system Back leave the help page for sign-in and
        // finish it.
        follow(blank, AuthActivity.class);
        assertTrue(blank.isFinishing());
        BlankActivity other = openHelp();
        other.onBackPressed();
        follow(other, AuthActivity.class);
        assertTrue(other.isFinishing());
    }

    /** Progress under 100 gives up only once more than ten seconds passed; 100 always shows. */
    @Test
    public void helpPageGivesUpOnlyAfterTenSeconds() throws Exception {
        BlankActivity blank = openHelp();
        WebView web = blank.findViewById(R.id.webview_help);
        WebChromeClient client = shadowOf(web).getWebChromeClient();
        // At 50 percent, right after the load started, nothing happens yet.
        client.onProgressChanged(web, 50);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(blank).getNextStartedActivity());

        startedElevenSecondsAgo(client);
        // Even past ten seconds, progress 100 shows the page and no toast.
        client.onProgressChanged(web, 100);
        assertShown(web, blank.findViewById(R.id.loader_help));
        assertNull(ShadowToast.getTextOfLatestToast());

        // A later report below 100, still past ten seconds, gives up: toast, then sign-in.
        client.onProgressChanged(web, 50);
        assertEquals(NO_CONNECTION, ShadowToast.getTextOfLatestToast());
        follow(blank, AuthActivity.class);
        assertTrue(blank.isFinishing());
    }

    /** BlankActivity with the help page, in a process where the main screen never ran. */
    private static BlankActivity openHelp() {
        // Clearing the stored title view leaves no header from an earlier test, as in a process
        // where MainActivity never ran.
        ScreenState.setTitleView(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BlankActivity.class)
                .putExtra("DEFAULT_FRAGMENT", "HELP");
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class, intent).setup().get();
        // Runs the tasks posted to the main looper while the activity was set up, so the page load
        // has begun before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return blank;
    }

    private static void assertLoading(WebView web, View loader) {
        assertNotNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, loader.getVisibility());
    }

    private static void assertShown(WebView web, View loader) {
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, loader.getVisibility());
    }

    /**
     * The fragments time the load with new Date(), which Robolectric's clock does not drive, so
     * the start time their client captured is moved eleven seconds back instead of waiting.
     */
    private static void startedElevenSecondsAgo(WebChromeClient client) throws Exception {
        // The start time is the client's only synthetic Long field, a value the client captured
        // from its enclosing code. Its name is compiler-chosen, so the field is found by type.
        for (Field field : client.getClass().getDeclaredFields()) {
            if (field.isSynthetic() && field.getType() == Long.class) {
                field.setAccessible(true);
                // 11000 ms is just over the ten-second limit; the boxed value is read, reduced and
                // written back.
                field.set(client, (Long) field.get(client) - 11000);
                return;
            }
        }
        // If no such field exists, the test fails here instead of passing without moving the
        // clock.
        fail("no captured start time");
    }
}
