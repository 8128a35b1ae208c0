/*
 * Checks the dashboard against the year totals and per-month rows the service returns. The first
 * test seeds three boletas in 2024 through BoletaSeeder, moves the year spinner to 2024 and reads
 * the summary counters and the twelve chart bars. It then taps March's bar to open the month's
 * list and checks that the header title comes back on the next screen. The second test feeds rows
 * straight to the fragment's onListaResultados, to check how rows for the same month are summed
 * and that totals beyond the int range stay exact.
 */
package cl.sii.boletadehonorariosdigital;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.fragments.BoletasListFragment;
import cl.sii.boletadehonorariosdigital.fragments.DashboardFragment;
import cl.sii.boletadehonorariosdigital.fragments.EmissionFragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestSupport {

    /** Boletas per month (January first) as the chart holds them. */
    private static List<Integer> bars(BarChart chart) {
        List<Integer> bars = new ArrayList<>();
        // One entry per month from January to December; getVal returns a float, so it is cast to
        // int to compare with the expected counts.
        for (BarEntry e : chart.getData().getDataSet().getEntries()) bars.add((int) e.getVal());
        return bars;
    }

    /** Opens the dashboard from the drawer and waits for the current year's totals (none). */
    private static DashboardFragment openDashboard(MainActivity main) {
        // The fragment is looked up by its tag after the drawer click, and the helper waits until
        // the no-data text shows. That means the first answer, for the current year, has arrived
        // before any assertion runs.
        click(main.findViewById(R.id.dashboardRow));
        DashboardFragment dashboard = (DashboardFragment) main.getFragmentManager().findFragmentByTag("DASHBOARD");
        View noData = dashboard.getView().findViewById(R.id.noDataText);
        waitFor(() -> noData.getVisibility() == View.VISIBLE);
        return dashboard;
    }

    @Test
    public void dashboardShowsTheYearTotalsAndListsAMonthFromItsBar() {
        MainActivity main = signIn("111111111", "clave123");
        BoletaSeeder.seed(main, "11111111", "1", "22222222", "2", "MARIA JOSE GONZALEZ ROJAS", 2024, 3, "1000000");
        BoletaSeeder.seed(main, "11111111", "1", "22222222", "2", "MARIA JOSE GONZALEZ ROJAS", 2024, 3, "234567");
        BoletaSeeder.seed(main, "11111111", "1", "22222222", "2", "MARIA JOSE GONZALEZ ROJAS", 2024, 7, "500");
        View view = openDashboard(main).getView();
        // Before the year changes, all three counters read zero, because the seeded boletas belong
        // to 2024.
        assertEquals("0", text(view, R.id.boletasCount));
        assertEquals("$0", text(view, R.id.honorariosBrutosCount));
        assertEquals("$0", text(view, R.id.totalLiquidoCount));

        Spinner years = view.findViewById(R.id.spinnerYears);
        // The spinner index is the current year minus 2024, so the years are listed newest first;
        // for example, in 2026 index 2 selects 2024.
        years.setSelection(Calendar.getInstance().get(Calendar.YEAR) - 2024);
        waitFor(() -> text(view, R.id.boletasCount).equals("3"));
        // Gross is the sum of the three seeded amounts: 1,000,000 + 234,567 + 500 = 1,235,067,
        // shown with dots as thousands separators.
        assertEquals("$1.235.067", text(view, R.id.honorariosBrutosCount));
        assertEquals("$1.065.245", text(view, R.id.totalLiquidoCount));
        BarChart chart = view.findViewById(R.id.chart);
        // Two boletas fall in March (index 2) and one in July (index 6); every other month stays
        // at zero.
        assertEquals(Arrays.asList(0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0, 0), bars(chart));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.noDataText).getVisibility());

        // A tap on March's bar lists March's boletas.
        chart.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        // The chart is measured and laid out at 1200×600 so that touch coordinates map onto bars.
        // Without a layout, the touch would hit nothing.
        chart.layout(0, 0, 1200, 600);
        long now = SystemClock.uptimeMillis();
        // A down and an up at x=250, y=300 make a tap on March's bar in this layout; the up comes
        // 50 ms later.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 300, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 250, 300, 0));
        waitFor(() -> main.getFragmentManager().findFragmentByTag("LIST-FROM-GRAPH") != null);
        BoletasListFragment list = (BoletasListFragment) main.getFragmentManager().findFragmentByTag("LIST-FROM-GRAPH");
        assertEquals(2, ((ListView) list.getView().findViewById(R.id.lastItemsList)).getAdapter().getCount());
        TextView month = main.findViewById(R.id.monthText);
        assertEquals(View.VISIBLE, month.getVisibility());
        // The month header reads the tapped month with its year in Spanish; the list holds the two
        // March boletas.
        assertEquals("marzo 2024", month.getText().toString());

        // The month's list hides the title; the next screen shows its own again.
        click(main.findViewById(R.id.emit_ticket));
        TextView title = main.findViewById(R.id.text_title_header);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Emisión", title.getText().toString());
    }

    @Test
    public void monthlyRowsAddUpPerMonthAndInLongTotals() {
        MainActivity main = signIn("111111111", "clave123");
        EmissionFragment emission = (EmissionFragment) main.getFragmentManager().findFragmentByTag("TICKET");
        DashboardFragment dashboard = openDashboard(main);
        // A surcharge answer for the emission screen left behind is dropped.
        emission.onMensaje("getSobreTasa", "1.5");
        // Each row holds a yyyymm period, then gross, net, another amount and a count. Fields 1, 2
        // and 4 are summed into the counters below, and the month in the period picks the bar,
        // whatever the year.
        dashboard.onListaResultados("getTotalbyMonths", Arrays.asList(
                new String[]{"202403", "2000000000", "1725000000", "275000000", "2"},
                new String[]{"202403", "2000000000", "1725000000", "275000000", "1"},
                new String[]{"202311", "1000", "863", "137", "4"}));
        View view = dashboard.getView();
        // 2 + 1 + 4 = 7 boletas; the two rows for March both count.
        assertEquals("7", text(view, R.id.boletasCount));
        // 2,000,000,000 × 2 + 1,000 = 4,000,001,000, which is above Integer.MAX_VALUE, so the
        // totals must be summed in long.
        assertEquals("$4.000.001.000", text(view, R.id.honorariosBrutosCount));
        assertEquals("$3.450.000.863", text(view, R.id.totalLiquidoCount));
        // March gets 2 + 1 = 3, and November gets 4 from the 202311 row.
        assertEquals(Arrays.asList(0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 4, 0), bars((BarChart) view.findViewById(R.id.chart)));
    }
}
