/*
 * Walks one boleta through the emission screen end to end. Steps: pick a date, read the rates the
 * surcharge reply sets, add, refuse, edit and delete prestaciones through
 * PrestacionDetailActivity, reject bad receptors, confirm the draft, then issue. The prestacion
 * helper stands in for the host, feeding the detail activity's result back to main.
 * continueWithRut presses continue and waits for the expected toast. Expected money values come
 * from the same rate formula and the money formatter, so they follow the current year.
 */
package cl.sii.boletadehonorariosdigital;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.Activities.PrestacionDetailActivity;
import cl.sii.boletadehonorariosdigital.fragments.BoletaDraftFragment;
import cl.sii.boletadehonorariosdigital.fragments.BoletaDraftFragment2;
import cl.sii.boletadehonorariosdigital.fragments.EmissionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmissionTest extends AppTestSupport {

    /**
     * Set by the test before the helpers run; prestacion reads it to find the started intent and
     * to deliver the result.
     */
    private MainActivity main;

    /** Fills the detail screen the fragment started and hands its result back as the host does. */
    private PrestacionDetailActivity prestacion(Runnable open, String detail, String price) {
        // The runnable performs the tap that makes the fragment start the detail activity, for
        // either an add or an edit.
        open.run();
        // The intent the fragment started carries whatever an edit passes in, so the detail screen
        // is built from that exact intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        PrestacionDetailActivity d = Robolectric.buildActivity(PrestacionDetailActivity.class, started).setup().get();
        ((EditText) d.findViewById(R.id.prestacionDetailInput)).setText(detail);
        ((EditText) d.findViewById(R.id.prestacionPriceInput)).setText(price);
        // OK validates the inputs; on refusal the activity stays open and shows a toast instead of
        // finishing.
        click(d.findViewById(R.id.okButton));
        if (d.isFinishing()) {
            // Only a finished screen hands its result code and intent to main, the way the system
            // would deliver onActivityResult.
            shadowOf(main).receiveResult(started, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
            waitFor(() -> true);
        }
        return d;
    }

    private void continueWithRut(View root, String rut, String toast) {
        ((EditText) root.findViewById(R.id.inputRut)).setText(rut);
        // Clearing toasts first ensures the wait matches a toast caused by this click, not an
        // earlier one with the same text.
        ShadowToast.reset();
        click(root.findViewById(R.id.boletaDraftContainer));
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void issuesBoletaWithEditedPrestacionesAndShowsItsBarcode() {
        main = signIn("222222222", "clave123");
        EmissionFragment emission = (EmissionFragment) main.getFragmentManager().findFragmentByTag("TICKET");
        View root = emission.getView();
        ListView list = root.findViewById(R.id.prestacionesList);
        Runnable add = () -> click(root.findViewById(R.id.addPrestacionContainer));

        // The date comes from the picker, which asks the service for the surcharge.
        Calendar day = Calendar.getInstance();
        // A date a week back is picked, so it differs from any default the field could show.
        day.add(Calendar.DAY_OF_MONTH, -7);
        click(root.findViewById(R.id.ticketDateInput));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        // The field shows dd/MM/yyyy, with Calendar's zero-based month raised by one.
        String picked = String.format("%02d/%02d/%d", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.YEAR));
        assertEquals(picked, text(root, R.id.dateInput));
        // A day scrolled to and then canceled is not applied.
        click(root.findViewById(R.id.ticketDateInput));
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        day.add(Calendar.DAY_OF_MONTH, 2);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The picker is moved two days on and then canceled, and the field must keep the date
        // confirmed before.
        click(picker.getButton(DatePickerDialog.BUTTON_NEGATIVE));
        assertEquals(picked, text(root, R.id.dateInput));

        // Rate for this year (fechaAtencion is today) plus the 1.5 surcharge the service returns.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The base rate is 10 up to 2019 and 17 from 2028, rising 0.75 per year in between; for
        // 2024 it is 10 + 0.75 × 5 = 13.75.
        double base = year <= 2019 ? 10 : year >= 2028 ? 17 : 10 + 0.75 * (year - 2019);
        // With the 1.5 surcharge, 2024 gives "15.25". A whole result such as 2021's 13.0 is shown
        // as "13", which is why a trailing ".0" is dropped.
        String rate = String.valueOf(base + 1.5).replaceAll("\\.0$", "");
        // The picked date triggers the surcharge request, and the radio labels only carry the rate
        // once its reply is in.
        waitFor(() -> server.lastRequest("getSobretasaBhe") != null);
        waitFor(() -> ((RadioButton) root.findViewById(R.id.radioOption1)).getText().toString()
                .equals("El receptor retiene el " + rate + "% de impuesto"));
        assertEquals("Yo pago el " + rate + "% de impuesto", text(root, R.id.radioOption2));

        // Continuing with a valid receptor but no prestaciones is refused first.
        continueWithRut(root, "111111111", "No ha ingresado prestaciones en su boleta");

        // The detail screen refuses an empty detail, an empty amount and one out of range.
        String[][] refused = {{"", "100", "Debe ingresar un detalle para la prestación"},
                {"Asesoría", "", "Debe ingresar un monto válido para el valor de la prestación"},
                {"Asesoría", "200000001", "El valor de la prestación debe ser mayor a 0 y menor a $200.000.000"}};
        // Each refused input keeps the detail screen open; 200000001 is one above the 200,000,000
        // limit the message names.
        for (String[] r : refused) {
            assertFalse(prestacion(add, r[0], r[1]).isFinishing());
            assertEquals(r[2], ShadowToast.getTextOfLatestToast());
        }
        prestacion(add, "Asesoría legal", "100000");
        prestacion(add, "Revisión", "5");
        prestacion(add, "Diseño <web>", "20000");
        // Three rows: 100000, 5 and 20000.
        assertEquals(3, list.getAdapter().getCount());
        // Characters a description may not hold are dropped, not shown encoded.
        waitFor(() -> list.getChildCount() == 3);
        // The angle brackets are removed from the stored text, so the third row shows "Diseño
        // web".
        assertEquals("Diseño web", text(list.getChildAt(2), R.id.prestacionName));

        // Tapping a row edits it in place.
        PrestacionDetailActivity edit = prestacion(
                () -> { list.performItemClick(list.getChildAt(0), 0, 0); waitFor(() -> true); },
                "Asesoría legal", "120000");
        // The edit screen opened with the row's current detail filled in.
        assertEquals("Asesoría legal", text(edit.getWindow().getDecorView(), R.id.prestacionDetailInput));
        waitFor(() -> list.getChildCount() == 3);
        // Row 0 now reads 120000 in place, and the count stays at three.
        assertEquals("$120.000", text(list.getChildAt(0), R.id.priceText));

        // The row's delete button asks first; "Ok" removes it.
        click(list.getChildAt(1).findViewById(R.id.detailsButton));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // After confirming, 120000 and 20000 remain, which is why the draft later totals $140.000.
        assertEquals(2, list.getAdapter().getCount());

        // Option 1 is the label for the receptor withholding the tax, the case the retention below
        // is computed for.
        click(root.findViewById(R.id.radioOption1));

        // Invalid receptors: none, the emitter itself, a wrong check digit, one the service doesn't know.
        continueWithRut(root, "", "No ha ingresado un rut válido en el campo rut del receptor");
        // The emitter's own rut is valid but refused as receptor.
        continueWithRut(root, "222222222", "El receptor de la boleta no puede ser el mismo que el emisor");
        // 111111112 has a wrong check digit for 11111111.
        continueWithRut(root, "111111112", "No ha ingresado un rut válido en el campo rut del receptor");
        // 123456785 passes the local check, and the service is the one that refuses it.
        continueWithRut(root, "123456785", "Receptor no válido");

        ((EditText) root.findViewById(R.id.inputRut)).setText("111111111");
        // The input formats a bare rut as it is typed, with dots and a dash before the check
        // digit.
        assertEquals("11.111.111-1", text(root, R.id.inputRut));
        click(root.findViewById(R.id.boletaDraftContainer));
        // A valid receptor opens the draft in the content frame; the names come from the service's
        // records for the two ruts.
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.contentPlace) instanceof BoletaDraftFragment2);
        View draft = main.getFragmentManager().findFragmentById(R.id.contentPlace).getView();
        assertEquals("MARIA JOSE GONZALEZ ROJAS", text(draft, R.id.name));
        assertEquals("Rut: 22.222.222-2", text(draft, R.id.rut));
        assertEquals("Señor(es): JUAN ANDRES PEREZ SOTO", text(draft, R.id.receiverName));
        assertEquals("Rut: 11.111.111-1", text(draft, R.id.receiverRut));
        assertEquals(2, ((ListView) draft.findViewById(R.id.presList)).getAdapter().getCount());
        // The retention rounds the total times the full rate; for 2024, 140000 × 15.25 / 100 =
        // 21350, so the net amount is 118650.
        long retention = Math.round(140000 * (base + 1.5) / 100);
        assertEquals("$140.000", text(draft, R.id.totalCost));
        assertEquals(money(retention), text(draft, R.id.retentionCost));
        assertEquals(money(140000 - retention), text(draft, R.id.realCost));

        click(draft.findViewById(R.id.boletaDraftContainer));
        waitFor(() -> main.getFragmentManager().findFragmentByTag("VISTA_BOLETA") instanceof BoletaDraftFragment
                && main.getFragmentManager().findFragmentByTag("VISTA_BOLETA").getView() != null);
        // Confirming the draft issues exactly one boleta, and the issued view shows folio 1.
        assertEquals(1, server.boletaCount());
        View issued = main.getFragmentManager().findFragmentByTag("VISTA_BOLETA").getView();
        assertEquals("N° 1", text(issued, R.id.numero_boleta));
        assertEquals(money(140000 - retention), text(issued, R.id.realCost));
        String code = text(issued, R.id.barcodeText);
        // The barcode starts with the emitter's rut 22222222 padded with zeros, then seven hex
        // digits, and the same code must appear in the insert request sent to the service.
        assertTrue(code, code.matches("2222222200000[0-9A-F]{7}"));
        assertTrue(server.lastRequest("insertBheRutDvApp").contains("<codigoBarra>" + code + "</codigoBarra>"));
        ImageView barcode = issued.findViewById(R.id.barcodeImage);
        assertNotNull(((BitmapDrawable) barcode.getDrawable()).getBitmap());
    }

    private static String money(long value) {
        // Java's root-locale grouping uses commas, which are swapped for dots; for example, 118650
        // becomes "118,650" and then "$118.650".
        return "$" + String.format(java.util.Locale.ROOT, "%,d", value).replace(',', '.');
    }
}
