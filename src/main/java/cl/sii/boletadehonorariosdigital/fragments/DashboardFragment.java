/*
 * Shows a yearly dashboard of issued fee receipts. A SOAP client fetches the per-month totals for
 * the selected year. The gross and net amounts are summed into money labels, and the receipt
 * counts are drawn as a twelve-bar chart. Tapping a bar with a nonzero count makes a second client
 * request that month's receipts; when they arrive, the screen is replaced by a list fragment. The
 * year comes from a spinner revealed by tapping the year header. Totals are reloaded on every
 * resume and on each year change, and all results come back through the ServiceCallback methods
 * while one progress dialog is shared across requests.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import android.accounts.NetworkErrorException;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.MainApplication;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.modelo.FormatoNumero;
import cl.sii.boletadehonorariosdigital.servicio.BoletaSoapClient;
import cl.sii.boletadehonorariosdigital.servicio.ServiceCallback;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for chart selection, service results, clicks and spinner selection, so
 * every callback reads and writes the same fields below.
 */
public class DashboardFragment extends Fragment implements OnChartValueSelectedListener,
        ServiceCallback,
        MainActivity.MainActivityAware,
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        View.OnTouchListener {

    /**
     * Set only through attachActivity; onClick dereferences it for the add buttons, so it must be
     * attached before those are tapped.
     */
    private MainActivity activity;
    private View rootView;
    private TextView yearText;
    private TextView boletasCountTitle;
    private TextView graphTitle;
    private TextView boletasCount;
    private TextView honorariosBrutosCount;
    private TextView totalLiquidoCount;
    private ImageView yearButton;
    private RelativeLayout yearButtonContainer;
    private Spinner yearSpinner;
    private BarChart chart;
    /**
     * Year whose data is shown; zero until onCreateView first fills it with the calendar year,
     * after which a chosen year survives view recreation.
     */
    private int year;
    private RelativeLayout addNewButton;
    private LinearLayout addButtonClickSize;
    private TextView noDataText;

    /**
     * Separate clients: listService serves bar taps (month detail) and chartService serves yearly
     * totals, both reporting back to this fragment.
     */
    private BoletaSoapClient listService;
    private BoletaSoapClient chartService;
    private Receptor credentials;
    /**
     * Newest year offered by the spinner; refreshed on each onCreateView.
     */
    private int currentYear = 0;
    private Context context;
    private ArrayList<BoletaHonorarios> boletas = new ArrayList<>();
    /**
     * Reused across refreshes and cleared at the start of each chart rebuild, so bars never
     * accumulate.
     */
    private ArrayList<BarEntry> barEntries = new ArrayList<>();
    /**
     * True only while onClick programmatically opens or closes the spinner, so selection events
     * fired in that window are not treated as user choices.
     */
    private boolean ignoreSpinnerEvent = false;
    private String honorariosBrutosText = "";
    private String totalLiquidoText = "";
    /**
     * Created lazily by showProgress and then reused, so repeated loads only change its message.
     */
    private ProgressDialog progressDialog;
    private long totalHonorariosBrutos;
    private long totalLiquido;
    /**
     * One string array per row from the totals request: index 0 is a yyyyMM month, 1 the gross
     * amount, 2 the net amount, 4 the receipt count.
     */
    private ArrayList<String[]> monthlyTotals = new ArrayList<>();
    private MainApplication app;

    /**
     * Called once after inflation and again after each setData, so chart settings are reapplied
     * every time data is replaced. Both value axes are hidden, and the bottom x axis labels every
     * month (step 1).
     */
    private void setupChart() {
        chart.getXAxis().setLabelRotationAngle(0);
        chart.setOnChartValueSelectedListener(this);
        chart.setDescription(null);
        chart.getLegend().setEnabled(false);
        chart.setScaleEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setAxisMinValue(0f);
        leftAxis.setStartAtZero(true);
        leftAxis.setEnabled(false);
        leftAxis.resetAxisMinValue();
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(0f);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        rightAxis.setDrawGridLines(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelStep(1);

        chart.setDrawBarShadow(false);
        chart.setNoDataText("No existen boletas emitidas para este año");


    }

    /**
     * Safe to call before any dialog was created or after it was already dismissed.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Folds the month rows into twelve counts, one per calendar month, and hands them to the
     * chart. Example: rows 201703 with count 2 and 201703 with count 1 give March a bar of 3 and
     * totalItems 3. A month string that is not yyyyMM throws ParseException to the caller.
     */
    private void updateChart() throws ParseException {

        if(monthlyTotals.size() > 0) {

            Locale locale = new Locale("es", "CL");
            SimpleDateFormat format = new SimpleDateFormat("yyyyMM", locale);
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", locale);
            ArrayList<String> months = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            ArrayList<Integer> monthsTotals = new ArrayList<>();
            barEntries.clear();

            for(int i = 0; i < 12; i++) {
                // The fixed year only serves to name the months. Day 1 keeps the calendar from
                // rolling over, as today's day 31 would in a short month.
                calendar.set(2017, i, 1);
                String month = monthFormat.format(calendar.getTime());
                months.add(month);
                monthsTotals.add(0);
            }

            int totalItems = 0;
            Calendar cal = Calendar.getInstance();
            for(int i = 0; i < monthlyTotals.size(); i++) {
                // Calendar.MONTH is zero-based, so 202301 lands in slot 0, the January bar.
                cal.setTime( format.parse(monthlyTotals.get(i)[0]) );
                int items = Integer.parseInt(monthlyTotals.get(i)[4]);
                int monthTotal = monthsTotals.get(cal.get(Calendar.MONTH)) + items;
                monthsTotals.set(cal.get(Calendar.MONTH), monthTotal);
                totalItems = totalItems + items;
            }

            for(int i = 0; i < monthsTotals.size(); i++) {
                // The x index i ties each bar to the month label at the same position in months.
                barEntries.add( new BarEntry(monthsTotals.get(i), i) );
            }

            BarDataSet dataSet = new BarDataSet(barEntries, "");
            dataSet.setBarSpace(0.1f);
            dataSet.setHeadroom(1.2f);
            dataSet.setValueTextSize(11f);
            dataSet.setValueTextColor(ContextCompat.getColor(context, R.color.colorWhite));
            dataSet.setColor(ContextCompat.getColor(context, R.color.colorOrange));

            BarData data = new BarData(months, dataSet);
            // Shows bar values as whole counts, truncating any fraction.
            data.setValueFormatter(new FormatoNumero() {
                @Override
                public String formatValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return value != 0 ? String.valueOf((int) value) : "0";
                }
            });

            chart.setData(data);
            // Reapplied after setData so the new data keeps the axis and selection settings.
            setupChart();
            chart.notifyDataSetChanged();
            chart.invalidate();
            chart.animateY(500);

            chart.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.INVISIBLE);

            boletasCount.setText(Integer.toString(totalItems));
        } else {
            // Reset everything if not data is returned
            for(int i = 0; i < monthlyTotals.size(); i++) {
                monthlyTotals.get(i)[0] = "0"; // index 0, month of year
                monthlyTotals.get(i)[1] = "0"; // index 1, base total
                monthlyTotals.get(i)[2] = "0"; // index 2, net total
                monthlyTotals.get(i)[3] = "0";
                monthlyTotals.get(i)[4] = "0"; // index 4, ballots monthly total
            }
            // An empty result clears the chart and resets all three summary labels to zero.
            showNoData();
            progressDialog.dismiss();
        }
    }

    /**
     * Stores the rows, sums the gross and net columns as longs, formats them as money, then
     * rebuilds the chart. A non-numeric amount throws from Long.parseLong before the try below is
     * reached.
     */
    private void applyTotals(ArrayList<String[]> monthlyTotals) {
        // Keep monthly totals
        this.monthlyTotals = monthlyTotals;
        totalHonorariosBrutos = 0;
        totalLiquido = 0;
        for(int i = 0; i < this.monthlyTotals.size(); i++) {
            totalHonorariosBrutos = Long.parseLong(this.monthlyTotals.get(i)[1]) + totalHonorariosBrutos;
            totalLiquido = Long.parseLong(this.monthlyTotals.get(i)[2]) + totalLiquido;
        }

        DecimalFormat formatter = new DecimalFormat("###,###.###");
        double honorarios = Double.parseDouble(Long.toString(totalHonorariosBrutos));
        double liquido = Double.parseDouble(Long.toString(totalLiquido));
        // With a comma grouping separator, 1234567 formats as 1,234,567 and becomes $1.234.567
        // after the replace.
        honorariosBrutosText = "$" +formatter.format(honorarios).replace(",", ".");
        honorariosBrutosCount.setText(honorariosBrutosText);
        totalLiquidoText = "$"+formatter.format(liquido).replace(",", ".");
        totalLiquidoCount.setText(totalLiquidoText);

        // Chart failures are only logged, so the dialog below is still dismissed and the money
        // labels keep their new values.
        try {
            updateChart();
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Called directly; the dialog already exists because every totals request is made after
        // showProgress has run.
        progressDialog.dismiss();

    }

    private void showNoData() {
        chart.setVisibility(View.INVISIBLE);
        noDataText.setVisibility(View.VISIBLE);
        honorariosBrutosCount.setText("$0");
        totalLiquidoCount.setText("$0");
        boletasCount.setText("0");
    }

    /**
     * The dialog is not cancelable, so the user cannot dismiss it while a request is pending.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Any failed request hides the dialog and shows a generic error toast.
     */
    @Override
    public void onError(String message) {
        hideProgress();
        Toast.makeText(context, "Ha ocurrido un error al consultar las boletas.", Toast.LENGTH_LONG).show();
    }

    /**
     * Zero-count bars are ignored. Touch is disabled so a second tap cannot start another request
     * while one is pending; it is re-enabled on results, on onCompletado, or on a failed call.
     * Example: x index 2 is sent as month 03.
     */
    @Override
    public void onValueSelected(Entry entry, int dataSetIndex, Highlight h) {
        if (entry.getVal() > 0) {
            chart.setTouchEnabled(false);
            try {
                showProgress("Cargando lista de boletas");
                listService.getItemsByMonth(credentials.rut, credentials.dv, app.getToken(),
                        String.format("%02d", (entry.getXIndex() + 1)), Integer.toString(year));
            } catch (Exception e) {
                Toast.makeText(context, "Ha ocurrido un error con el servicio", Toast.LENGTH_LONG).show();
                e.printStackTrace();
                chart.setTouchEnabled(true);
                hideProgress();
            }
        }
    }

    /**
     * Only results under the request name getTotalbyMonths are handled; they are copied into an
     * ArrayList because applyTotals takes one.
     */
    @Override
    public void onListaResultados(String request, List<String[]> resultados) {
        switch(request) {
            case "getTotalbyMonths":
                ArrayList<String[]> totals = new ArrayList<>(resultados.size());
                totals.addAll(resultados);
                applyTotals(totals);
                chart.setTouchEnabled(true);
                break;
        }


    }

    /**
     * Shows the service's own message and restores chart taps.
     */
    @Override
    public void onCompletado(String message) {
        hideProgress();
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        chart.setTouchEnabled(true);
    }


    /**
     * Required by ServiceCallback; these results are not used here.
     */
    @Override
    public void onBoletaObtenida(String nombreOperacion, BoletaHonorarios boleta) {

    }

    @Override
    public void onDatosRecibidos(String methodCalled, String[] resultados) {

    }

    @Override
    public void onMapaRespuesta(String methodCalled, String tipoLista, HashMap<String, String> mapa) {

    }

    @Override
    public void onMensaje(String mensaje, String resultado) {

    }

    /**
     * Clearing a chart selection needs no action.
     */
    @Override
    public void onNothingSelected() {

    }

    @Override
    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the month's receipts in a list fragment, but only when the list is non-empty. The list
     * goes in the arguments under the key "lista", and the back stack entry lets Back return here,
     * which triggers onResume and a reload. commitAllowingStateLoss lets the transaction go
     * through even if the callback arrives after state has been saved.
     */
    @Override
    public void onBoletasObtenidas(String requestName, ArrayList<BoletaHonorarios> results) {
        if (results.size() > 0) {
            hideProgress();
            BoletasListFragment listFragment = new BoletasListFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("lista", results);
            listFragment.setArguments(bundle);

            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.contentPlace, listFragment, "LIST-FROM-GRAPH")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();

            ScreenState.setCurrentFragment(listFragment);
            // Hands ScreenState the fragment registered under the DASHBOARD tag, looked up by tag
            // rather than taken from this.
            ScreenState.onFragmentReady(getFragmentManager().findFragmentByTag("DASHBOARD"));
            chart.setTouchEnabled(true);
        }

    }

    public MainActivity getHostActivity() {
        return activity;
    }

    /**
     * Any of the three year views toggles the spinner. The flag is raised around performClick so
     * the resulting selection event is skipped. Both add buttons delegate to the host activity.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.yearButton:
            case R.id.yearText:
            case R.id.yearButtonContainer:
                ignoreSpinnerEvent = true;
                if (yearSpinner.getVisibility() == View.INVISIBLE || yearSpinner.getVisibility() == View.GONE) {
                    yearSpinner.setVisibility(View.VISIBLE);
                    yearSpinner.performClick();
                } else {
                    yearSpinner.performClick();
                    yearSpinner.setVisibility(View.INVISIBLE);
                }
                ignoreSpinnerEvent = false;
                break;
            case R.id.addNewButton:
            case R.id.addButtonClickSize:
                getHostActivity().emitTicket();
                break;
        }
    }

    /**
     * Takes context from the container, so a null container would fail here. Sets the header and
     * hides the other chrome, binds views and listeners, builds both clients and the year spinner,
     * and shows the loading dialog; the data itself is fetched in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = container.getContext();

        if(ScreenState.getTitleView() != null) {
            ScreenState.setTitleText("Resumen de Boletas");
        }

        ScreenState.showHeaderLayout();
        ScreenState.hideFooterLayout();
        ScreenState.hideToolbarLayout();
        ScreenState.hideStatusText();
        ScreenState.hideTabLayout();
        ScreenState.resetScreen();
        ScreenState.hideErrorText();
        ScreenState.hideInfoView();

        ScreenState.hideTabLayout();


        rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        noDataText = (TextView) rootView.findViewById(R.id.noDataText);

        // Only the first creation defaults to the calendar year; later recreations keep the chosen
        // year.
        if (year == 0) {
            year = Calendar.getInstance().get(Calendar.YEAR);
        }

        currentYear = Calendar.getInstance().get(Calendar.YEAR);
        credentials = ((MainApplication)getActivity().getApplication()).getAuthData(context);
        app = (MainApplication) getActivity().getApplication();
        yearText = (TextView) rootView.findViewById(R.id.yearText);
        yearText.setText(Integer.toString(year));
        yearButton = (ImageView) rootView.findViewById(R.id.yearButton);
        yearButtonContainer = (RelativeLayout) rootView.findViewById(R.id.yearButtonContainer);
        yearText.setOnClickListener(this);
        yearButton.setOnClickListener(this);
        yearButtonContainer.setOnClickListener(this);

        addNewButton = (RelativeLayout) rootView.findViewById(R.id.addNewButton);
        addNewButton.setOnClickListener(this);
        addButtonClickSize = (LinearLayout) rootView.findViewById(R.id.addButtonClickSize);
        addButtonClickSize.setOnClickListener(this);

        boletasCountTitle = (TextView) rootView.findViewById(R.id.boletasCountTitle);
        boletasCountTitle.setText("Emitidas año " + Integer.toString(year));
        graphTitle = (TextView) rootView.findViewById(R.id.graphTitle);
        graphTitle.setText("Boletas por mes año "+Integer.toString(year));

        boletasCount = (TextView) rootView.findViewById(R.id.boletasCount);
        honorariosBrutosCount = (TextView) rootView.findViewById(R.id.honorariosBrutosCount);
        totalLiquidoCount = (TextView) rootView.findViewById(R.id.totalLiquidoCount);
        listService = new BoletaSoapClient(this, context);
        chartService = new BoletaSoapClient(this, context);

        showProgress("Cargando gráfico de boletas emitidas");

        chart = (BarChart) rootView.findViewById(R.id.chart);

        setupChart();

        yearSpinner = (Spinner) rootView.findViewById(R.id.spinnerYears);
        ArrayList<String> years = new ArrayList<>();
        // Years are listed newest first, from currentYear down to 1998 inclusive.
        for (int i = currentYear; i >= 1998; i--) {
            years.add(Integer.toString(i));
        }
        ArrayAdapter yearAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, years);
        yearAdapter.setDropDownViewResource(R.layout.spinner_item);
        yearAdapter.notifyDataSetChanged();
        yearSpinner.setAdapter(yearAdapter);
        yearSpinner.setOnItemSelectedListener(this);

        return rootView;
    }

    /**
     * A real user pick hides the spinner; if the year changed, it updates the three labels and
     * requests that year's totals. Example: choosing 2019 while 2021 is shown sends the request
     * with year 2019.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        if (!ignoreSpinnerEvent) {
            yearSpinner.setVisibility(View.INVISIBLE);
            if (year != Integer.parseInt(adapterView.getItemAtPosition(i).toString())) {
                year = Integer.parseInt(adapterView.getItemAtPosition(i).toString());
                yearText.setText(adapterView.getItemAtPosition(i).toString());
                boletasCountTitle.setText("Emitidas año " + adapterView.getItemAtPosition(i).toString());
                graphTitle.setText("Boletas por mes año " + adapterView.getItemAtPosition(i).toString());
                boletas.clear();
                try {
                    // The request starts before the dialog is shown; if it throws, the dialog is
                    // hidden and a toast explains the failure.
                    chartService.fetchTotalByMonths(credentials.rut, credentials.dv, app.getToken(), "", Integer.toString(year));
                    showProgress("Cargando gráfico de boletas emitidas");
                } catch (NetworkErrorException e) {
                    e.printStackTrace();
                    hideProgress();
                    Toast.makeText(context, "Ha ocurrido un error con el servicio", Toast.LENGTH_LONG).show();
                }
            }
        }
        // Always cleared, so at most one event is skipped per raise.
        ignoreSpinnerEvent = false;
    }

    /**
     * Dismissing the spinner without a choice just hides it again.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        yearSpinner.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reloads the totals for the current year on every resume, including the return from the month
     * list.
     */
    @Override
    public void onResume() {
        super.onResume();
        showProgress("Cargando gráfico de boletas emitidas");
        try {
            chartService.fetchTotalByMonths(credentials.rut, credentials.dv, app.getToken(), "", Integer.toString(year));

        } catch (NetworkErrorException e) {
            e.printStackTrace();
            hideProgress();
            Toast.makeText(context, "Ha ocurrido un error con el servicio", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false so the touch is not consumed and normal handling continues.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }


}
