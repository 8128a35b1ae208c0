/*
 * Follows the barcode path of MainActivity. The help screen opens ScannerActivity for a result,
 * and the returned code is looked up and shown as a boleta draft. The scan result is injected
 * through Robolectric rather than produced by scanning. Two boletas seeded between the signed-in
 * RUT and another one give a code in each direction.
 */
package cl.sii.boletadehonorariosdigital;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.Activities.ScannerActivity;
import cl.sii.boletadehonorariosdigital.fragments.BoletaDraftFragment;
import cl.sii.boletadehonorariosdigital.fragments.ScannerHelpFragment;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends AppTestSupport {

    /** Hands MainActivity the result the scanner gives for the scan it started. */
    private static void scanned(MainActivity main, Intent scan, String code) {
        // The code travels under the ZXing scan-result extra with RESULT_OK, as the scanner
        // returns it.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, code));
    }

    private static String name(android.app.Fragment boleta) {
        // Running pending main-looper tasks first lets the fragment fill its views before the name
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) boleta.getView().findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void scannedCodeShowsTheBoletaItFinds() {
        MainActivity main = signIn("111111111", "clave123");
        BoletaHonorarios mine = BoletaSeeder.seed(main, "11111111", "1", "22222222", "2", "MARIA JOSE GONZALEZ ROJAS", 2024, 3, "1000000");
        BoletaHonorarios theirs = BoletaSeeder.seed(main, "22222222", "2", "11111111", "1", "JUAN ANDRES PEREZ SOTO", 2024, 4, "200000");

        click(main.findViewById(R.id.scanner_row));
        assertTrue(main.getFragmentManager().findFragmentByTag("SCANNERHELP") instanceof ScannerHelpFragment);
        click(main.findViewById(R.id.scan_button));
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        // Checks only that ScannerActivity starts from that intent and inflates its barcode view.
        assertNotNull(scanner.findViewById(R.id.zxing_barcode_scanner));

        scanned(main, scan, "0123456789");
        // A ten-digit code ends in the validation error toast.
        assertTrue(ShadowToast.showedToast("Ha ocurrido un error al intentar validar la boleta."));
        // Requests run one after another: the unknown code is answered before the next one.
        scanned(main, scan, "99999999000009999999");
        // One extra trailing character after a valid code still finds the boleta.
        scanned(main, scan, theirs.obtenerCodigoBarras() + "0");
        waitFor(() -> ScreenState.getCurrentFragment() instanceof BoletaDraftFragment);
        BoletaDraftFragment received = (BoletaDraftFragment) ScreenState.getCurrentFragment();
        // Opening the draft adds exactly one back-stack entry.
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
        assertEquals("MARIA JOSE GONZALEZ ROJAS", name(received));
        // This boleta opens with index 1, and the other one below opens with index 0.
        assertEquals(1, ScreenState.getCurrentIndex());

        scanned(main, scan, mine.obtenerCodigoBarras());
        // A second scan replaces the current draft, so the wait is for a different fragment
        // instance.
        waitFor(() -> ScreenState.getCurrentFragment() != received);
        assertEquals("JUAN ANDRES PEREZ SOTO", name(ScreenState.getCurrentFragment()));
        assertEquals(0, ScreenState.getCurrentIndex());
    }
}
