/*
 * Drives the issuing screens under Robolectric to get one boleta, then checks what the share
 * button does with it. The issue helper goes from the emission fragment, through the draft
 * fragment, to the view tagged VISTA_BOLETA, waiting at each asynchronous step. With storage
 * granted, sharing must start a chooser around ACTION_SEND_MULTIPLE for a PDF and an XML in the
 * external Download folder. A blocked XML path must end in an error toast. Without the
 * permissions, sharing must ask for them and warn on refusal.
 */
package cl.sii.boletadehonorariosdigital;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.fragments.BoletaDraftFragment2;
import cl.sii.boletadehonorariosdigital.fragments.BoletaFragment;
import cl.sii.boletadehonorariosdigital.modelo.Prestacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestSupport {

    /**
     * Every URI put in the send intent must carry exactly this content authority, as the loop
     * below checks.
     */
    private static final String AUTHORITY = "cl.sii.boletadehonorariosdigital.cl.sii.boletadehonorariosdigital";

    /** Issues a one-line boleta to 22.222.222-2 through the emission screens and returns the issued view. */
    private BoletaFragment issue(MainActivity main) {
        Fragment emission = main.getFragmentManager().findFragmentByTag("TICKET");
        click(emission.getView().findViewById(R.id.addPrestacionContainer));
        // Tapping the add-line container starts another activity. The test does not drive it: it
        // takes that intent and returns result code 1 with a Prestacion of 100000, which is the
        // total the XML check expects.
        Intent started = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(started, 1, new Intent().putExtra("pres", new Prestacion("Asesoría", "100000")));
        ((EditText) emission.getView().findViewById(R.id.inputRut)).setText("222222222");
        click(emission.getView().findViewById(R.id.boletaDraftContainer));
        // The draft screen is swapped in asynchronously, so the test waits until contentPlace
        // holds it before tapping that screen's own draft container.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.contentPlace) instanceof BoletaDraftFragment2);
        click(main.getFragmentManager().findFragmentById(R.id.contentPlace).getView().findViewById(R.id.boletaDraftContainer));
        waitFor(() -> main.getFragmentManager().findFragmentByTag("VISTA_BOLETA") != null
                && main.getFragmentManager().findFragmentByTag("VISTA_BOLETA").getView() != null);
        return (BoletaFragment) main.getFragmentManager().findFragmentByTag("VISTA_BOLETA");
    }

    @Test
    public void sharesPdfAndXmlOfIssuedBoleta() throws Exception {
        // Granted first so that sharing goes straight to writing files; the second test leaves
        // them out and gets a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = signIn("111111111", "clave123");
        issue(main);
        click(main.findViewById(R.id.share_button));
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        // The peek above waited without taking the intent; this call takes the chooser, so the
        // later assertNull sees only what the failing share starts.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        // The PDF name separates the RUT digits with a dash and the XML name with an underscore;
        // both names are pinned exactly.
        File pdf = new File(download, "11111111-1_boleta_1.pdf");
        File xml = new File(download, "11111111_1_boleta_1.xml");
        assertEquals(2, uris.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(AUTHORITY, uris.get(i).getAuthority());
            // Order matters: the first URI must end with the PDF's name and the second with the
            // XML's.
            assertTrue(uris.get(i).toString(), uris.get(i).getPath().endsWith("/" + (i == 0 ? pdf : xml).getName()));
        }
        // Only the header is checked; copyOf pads with zeros, so a file shorter than four bytes
        // fails the comparison instead of throwing.
        byte[] head = Arrays.copyOf(Files.readAllBytes(pdf.toPath()), 4);
        assertEquals("%PDF", new String(head, StandardCharsets.US_ASCII));
        String content = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        assertTrue(content, content.contains("<numeroBoleta>1</numeroBoleta>")
                && content.contains("<totalHonorarios>100000</totalHonorarios>"));

        // When the XML can't be written (a folder stands in its place), nothing is shared, the
        // user is told and the progress is closed.
        assertTrue(xml.delete() && xml.mkdir());
        click(main.findViewById(R.id.share_button));
        waitFor(() -> ShadowToast.showedToast("Ha ocurrido un error al generar los archivos de su boleta"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNoDialogShowing();
    }

    @Test
    public void asksForStoragePermissionAndWarnsWhenRefused() {
        MainActivity main = signIn("111111111", "clave123");
        BoletaFragment issued = issue(main);
        click(main.findViewById(R.id.share_button));

        // Robolectric records requestPermissions as a started activity carrying
        // ACTION_REQUEST_PERMISSIONS, so the request is read from the started intents.
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        List<String> asked = Arrays.asList(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        assertTrue(asked.toString(), asked.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // The refusal is made by calling the callback directly with request code 1 and both
        // permissions denied; the warning shows only if the fragment accepts that code.
        issued.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED});
        assertEquals("Debe otorgar permisos de escritura y lectura para generar su boleta",
                ShadowToast.getTextOfLatestToast());
    }
}
