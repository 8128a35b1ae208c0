/*
 * Exercises the list of last boletas and the detail screen end to end. Each test signs in, seeds
 * boletas through BoletaSeeder, switches between the emitted tab (0) and the received tab (1), and
 * waits for the adapter to fill from the service. Rows are read by asking the adapter for a fresh
 * view, and amounts are checked in their displayed form, with a dollar sign and dots. openDetail
 * chains these steps up to a DraftFragment, whose fields, prestaciones and panel for a new boleta
 * the later tests inspect.
 */
package cl.sii.boletadehonorariosdigital;

import android.app.Fragment;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.fragments.DraftFragment;
import cl.sii.boletadehonorariosdigital.fragments.EmissionFragment;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoletaListTest extends AppTestSupport {

    /**
     * Passing null as the recycled view makes the adapter inflate and bind a new row, independent
     * of what the list has laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void tabsLoadTheLastEmittedAndReceivedBoletas() {
        MainActivity main = signIn("111111111", "clave123");
        click(main.findViewById(R.id.list_row));
        waitFor(() -> ShadowToast.showedToast("No se han encontrado boletas."));

        BoletaSeeder.seed(main, "11111111", "1", "22222222", "2", "MARIA JOSE GONZALEZ ROJAS", 2024, 3, "1000000", "234567");
        BoletaSeeder.seed(main, "22222222", "2", "11111111", "1", "JUAN ANDRES PEREZ SOTO", 2024, 4, "200000");
        TabLayout tabs = main.findViewById(R.id.optionsTab);
        ListView list = main.findViewById(R.id.lastItemsList);
        TextView emitted = tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_title);
        TextView received = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_title);
        int orange = ContextCompat.getColor(main, R.color.colorOrange);
        int gray = ContextCompat.getColor(main, R.color.grayTabText);

        // Selecting a tab starts that tab's own query; the wait polls until the reply fills the
        // adapter.
        tabs.getTabAt(1).select();
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        assertEquals("Nº 1", text(row, R.id.serial));
        assertEquals("MARIA JOSE GONZALEZ ROJAS", text(row, R.id.receiverName));
        // 169.500 is 200000 less a retention of 30500, which is 15.25%.
        assertEquals("$169.500", text(row, R.id.liquidoNumber));
        assertEquals("15/04/2024", text(row, R.id.date));
        // The selected tab's title is orange and the other tab's title is gray.
        assertEquals(orange, received.getCurrentTextColor());
        assertEquals(gray, emitted.getCurrentTextColor());

        tabs.getTabAt(0).select();
        // Switching tabs empties the list at once, before the emitted query answers, so the rows
        // of the other tab are not shown in the meantime.
        assertEquals(0, list.getAdapter().getCount());
        waitFor(() -> list.getAdapter().getCount() == 1);
        row = row(list, 0);
        assertEquals("Nº 1", text(row, R.id.serial));
        assertEquals("MARIA JOSE GONZALEZ ROJAS", text(row, R.id.receiverName));
        // The emitted boleta totals 1000000 + 234567 = 1234567; 13.75% of that is 169752.96,
        // rounded to 169753, which leaves 1.064.814.
        assertEquals("$1.064.814", text(row, R.id.liquidoNumber));
        assertEquals(orange, emitted.getCurrentTextColor());
        assertEquals(gray, received.getCurrentTextColor());

        ((MainApplication) main.getApplication()).setToken("BAD");
        // With the token replaced by "BAD", the query fails, and the error toast is expected
        // instead of rows.
        tabs.getTabAt(1).select();
        waitFor(() -> ShadowToast.showedToast("Ha ocurrido un error al consultar las boletas."));
    }

    /** Opens the detail of the only boleta listed under the given tab. */
    private static DraftFragment openDetail(MainActivity main, int tab) {
        click(main.findViewById(R.id.list_row));
        ((TabLayout) main.findViewById(R.id.optionsTab)).getTabAt(tab).select();
        ListView list = main.findViewById(R.id.lastItemsList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The click goes through the list's item-click listener, with the newly built row as the
        // clicked view.
        list.performItemClick(row(list, 0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // ScreenState reports the fragment that the click navigated to; the cast expects it to be
        // the detail screen.
        DraftFragment detail = (DraftFragment) ScreenState.getCurrentFragment();
        ListView prestaciones = detail.getView().findViewById(R.id.presList);
        // Waiting for a count of 2 means openDetail only suits boletas seeded with two
        // prestaciones.
        waitFor(() -> prestaciones.getAdapter() != null && prestaciones.getAdapter().getCount() == 2);
        return detail;
    }

    @Test
    public void detailShowsTheBoletaWithItsPrestacionesFromTheService() {
        MainActivity main = signIn("111111111", "clave123");
        BoletaHonorarios seeded = BoletaSeeder.seed(main, "22222222", "2", "11111111", "1",
                "JUAN ANDRES PEREZ SOTO", 2024, 4, "150000", "50000");
        // Offline, the detail can't be asked for: the screen says so and is not left blocked.
        click(main.findViewById(R.id.list_row));
        ((TabLayout) main.findViewById(R.id.optionsTab)).getTabAt(1).select();
        ListView list = main.findViewById(R.id.lastItemsList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The active network is kept so that it can be restored after the offline check.
        NetworkInfo online = setNetwork(null);
        list.performItemClick(row(list, 0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ha ocurrido un error al obtener el detalle de la Boleta", ShadowToast.getTextOfLatestToast());
        // Besides the toast, no dialog opened for the request may still be showing.
        assertNoDialogShowing();
        setNetwork(online);

        // openDetail clicks the list entry again, so the detail is requested now that the network
        // is back.
        View view = openDetail(main, 1).getView();
        assertEquals("Fecha: 15 de abril de 2024", text(view, R.id.draftDate));
        assertEquals("MARIA JOSE GONZALEZ ROJAS", text(view, R.id.name));
        assertEquals("Señor(es): JUAN ANDRES PEREZ SOTO", text(view, R.id.receiverName));
        // The total is 150000 + 50000; the net is that 200000 less 30500.
        assertEquals("$200.000", text(view, R.id.totalCost));
        assertEquals("$169.500", text(view, R.id.realCost));
        // The code on screen must equal the one computed in the seeded model.
        assertEquals(seeded.obtenerCodigoBarras(), text(view, R.id.barcodeText));
        ListView prestaciones = view.findViewById(R.id.presList);
        View first = row(prestaciones, 0);
        assertEquals("Servicio 1", text(first, R.id.prestacion));
        assertEquals("$150.000", text(first, R.id.cost));
        // The signed-in user is the receptor: no new boleta from this one.
        assertEquals(View.GONE, view.findViewById(R.id.boletaDraftContainer).getVisibility());
    }

    @Test
    public void newBoletaFromADetailOpensEmissionPrefilledInCopyMode() {
        MainActivity main = signIn("111111111", "clave123");
        BoletaSeeder.seed(main, "11111111", "1", "22222222", "2", "MARIA JOSE GONZALEZ ROJAS", 2024, 3, "1000000", "234567");
        // Tab 0 lists the signed-in user's own emitted boleta, and for that boleta the panel is
        // offered.
        View panel = openDetail(main, 0).getView().findViewById(R.id.boletaDraftContainer);
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(panel);
        Fragment emission = main.getFragmentManager().findFragmentByTag("TICKET");
        assertTrue(emission instanceof EmissionFragment);
        View view = emission.getView();
        // The copy keeps the receptor, shown formatted, but takes today's date rather than the
        // original one.
        assertEquals("22.222.222-2", text(view, R.id.inputRut));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(view, R.id.dateInput));
        // Both prestaciones are carried over, and the radio options are disabled in this mode.
        assertEquals(2, ((ListView) view.findViewById(R.id.prestacionesList)).getAdapter().getCount());
        assertFalse(view.findViewById(R.id.radioOption1).isEnabled());
        assertFalse(view.findViewById(R.id.radioOption2).isEnabled());
    }
}
