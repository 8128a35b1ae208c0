/*
 * Lists recent boletas and opens the chosen one in DraftFragment. If the arguments carry a
 * non-empty "lista", those boletas are shown at once with a month caption and no tabs; otherwise
 * the tab index in ScreenState (0 for emitted, else received) starts a SOAP request for the latest
 * items. The reply arrives in onBoletasObtenidas and is bound by showBoletas. The boletas field
 * holds the list bound to the adapter, since onItemClick indexes it by position. One
 * ProgressDialog, created in onCreateView, is shown before each request and dismissed on reply or
 * error.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import android.accounts.NetworkErrorException;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.MainApplication;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.adapters.BoletaListAdapter;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.servicio.BoletaSoapClient;
import cl.sii.boletadehonorariosdigital.servicio.ServiceCallback;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;
import cl.sii.boletadehonorariosdigital.util.TextStyler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BoletasListFragment extends Fragment implements MainActivity.MainActivityAware,
        ServiceCallback, AdapterView.OnItemClickListener {

    private Context context;
    private ListView list;
    private View root;
    private MainApplication app;
    private RelativeLayout rootLayout;
    private BoletaSoapClient service;
    private Receptor requestParams;
    private TextView titleText;
    /**
     * Rows currently shown; cleared in place before each request, then replaced by the list the
     * service returns.
     */
    private ArrayList<BoletaHonorarios> boletas = new ArrayList<>();
    /**
     * Boletas passed in through the "lista" argument; when non-empty they are shown instead of
     * making any request.
     */
    private ArrayList<BoletaHonorarios> lastItems = new ArrayList<>();
    private ProgressDialog progressDialog;

    @Override
    public void onBoletasObtenidas(String callName, ArrayList<BoletaHonorarios> boletas) {
        // Emitted and received requests end in the same display path; replies to any other call
        // are ignored.
        switch (callName) {
            case "getLastItemsList":
            case "getLastReceivedItems":
                showBoletas(boletas);
                break;
        }
    }

    @Override
    public void onError(final String msg) {
        // Closes the loading dialog before the toast, so a failed request does not leave the
        // screen blocked.
        dismissProgress();
        Toast.makeText(context, "Ha ocurrido un error al consultar las boletas.",
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void onListaResultados(String callName, List<String[]> lista) {

    }

    @Override
    public void onCompletado(String callName) {
    }

    @Override
    public void onDatosRecibidos(String callName, String[] datos) {
    }

    @Override
    public void onMensaje(final String callName, final String msg) {
    }

    @Override
    public void onBoletaObtenida(String callName, BoletaHonorarios boleta) {

    }

    @Override
    public void onMapaRespuesta(String callName, String msg, HashMap<String, String> datos) {
    }

    @Override
    public void attachActivity(MainActivity activity) {
    }

    private void showFilterMonth() {
        // Requires lastItems to be non-empty; the caption is the first item's date formatted as
        // the full month name followed by the four-digit year.
        String monthName = lastItems.get(0).formatearFechaAtencion("MMMM yyyy");
        ScreenState.setInfoViewText(monthName);
    }

    // Show boletas on list view using an adapter
    private void showBoletas(ArrayList<BoletaHonorarios> list) {
        // An empty reply keeps the cleared list and only shows a toast; the dialog is dismissed in
        // both cases.
        if (list.size() > 0) {
            this.boletas = list;    // Saved the boletas
            this.list.setAdapter(new BoletaListAdapter(context, boletas));
            this.list.setOnItemClickListener(this);

            // Asigning the tipo on boleta
            for (int i = 0; i < boletas.size(); i++)
            {
                // Sets the income type from the amounts: liquido equal to total gives tipo 2,
                // anything else tipo 1, e.g. total 100000 with liquido 88500 gives 1. This runs
                // after the adapter is set, on the same objects it shows.
                if (boletas.get(i).liquido == boletas.get(i).total)
                    boletas.get(i).setTipoRenta(2);
                else
                    boletas.get(i).setTipoRenta(1);
            }

        } else
            Toast.makeText(context, "No se han encontrado boletas.", Toast.LENGTH_LONG).show();
        dismissProgress();
    }

    private void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private SpannableStringBuilder buildTitle(int count, String type) {
        // Builds text such as "ÚLTIMAS 10 BOLETAS EMITIDAS", with only the type word in bold.
        String lastItemsText = "ÚLTIMAS " + count + " BOLETAS " + type;
        return TextStyler.boldSubstring(lastItemsText, type);
    }

    private void showProgress() {
        if (progressDialog != null)
            progressDialog.show();
    }

    public void updateTitle() {
        // Refreshes the heading from the current tab index with a fixed count of 10; does nothing
        // until onCreateView has found the title view.
        if (titleText != null) {
            SpannableStringBuilder title = buildTitle(10,
                    ScreenState.getCurrentIndex() == 0 ? "EMITIDAS" : "RECIBIDAS");
            titleText.setText(title);
        }
    }

    public BoletaSoapClient getService() {
        // Creates one client on first use and reuses it afterwards; context must already be set by
        // onCreateView.
        if (service == null)
            service = new BoletaSoapClient(this, context);
        return service;
    }


    // Load received Boletas if have no preloaded
    public void loadReceivedBoletas()
    {
        // The list is emptied and rebound before the request, so old rows disappear while the new
        // ones load.
        boletas.clear();
        list.setAdapter(new BoletaListAdapter(context, boletas));
        try
        {
            showProgress();
            // Any exception while sending goes down the error path: the progress dialog is
            // hidden and the error is shown.
            getService().getLastReceivedItems(requestParams.rut, requestParams.dv, app.getToken());
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            onError(exception.getMessage());
        }
    }

    // Load emmited items if have no preloaded
    public void loadEmittedBoletas()
    {
        // Same flow as loadReceivedBoletas, but only NetworkErrorException is routed to onError
        // here.
        boletas.clear();
        list.setAdapter(new BoletaListAdapter(context, boletas));
        try
        {
            showProgress();
            getService().getLastItemsList(requestParams.rut, requestParams.dv, app.getToken());
        }
        catch (NetworkErrorException exception)
        {
            exception.printStackTrace();
            onError(exception.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = container.getContext();

        // Saved the preloaded boletas
        if (getArguments() != null)
            lastItems = getArguments().getParcelableArrayList("lista");

        // Asigning the title
        if (ScreenState.getTitleView() != null)
            ScreenState.setTitleText("Últimas Boletas");

        // Default chrome for the tabbed list; the preloaded branch below overrides part of it.
        ScreenState.hideFooterLayout();
        ScreenState.hideToolbarLayout();
        ScreenState.showHeaderLayout();
        ScreenState.showTabLayout();
        ScreenState.resetScreen();
        ScreenState.hideErrorText();
        ScreenState.hideInfoView();

        // Generate the view with the inflater
        root = inflater.inflate(R.layout.fragment_list, container, false);

        // Preloading the authentication data
        requestParams = ((MainApplication) getActivity().getApplication()).getAuthData(context);
        app = (MainApplication) getActivity().getApplication();

        // List of items and title text
        list = (ListView) root.findViewById(R.id.lastItemsList);
        titleText = (TextView) root.findViewById(R.id.title);

        // Generation of loading dialog
        progressDialog = new ProgressDialog(context);
        // The dialog has to exist before the load methods run, as they call showProgress; the user
        // cannot cancel it.
        progressDialog.setMessage("Cargando lista de boletas");
        progressDialog.setCancelable(false);
        showProgress();

        // Received or emmited tab change
        if (lastItems != null && lastItems.size() > 0) {
            // Preloaded mode: no tabs, header or title view, with the footer and info caption
            // shown instead and the heading sized to the number of items passed in.
            ScreenState.hideTabLayout();
            ScreenState.hideHeaderLayout();
            ScreenState.showFooterLayout();
            ScreenState.hideTitleView();
            ScreenState.showErrorText();
            ScreenState.showInfoView();

            // Preloading month x
            showFilterMonth();

            // Preloading the boletas
            list.setAdapter(new BoletaListAdapter(context, lastItems));
            list.setOnItemClickListener(this);
            dismissProgress();
            boletas = lastItems;

            // Preloading the title
            titleText.setText(buildTitle(lastItems.size(), "EMITIDAS"));

            // Margin on the rootLayout
            rootLayout = (RelativeLayout) root.findViewById(R.id.rootLayout);
            // In preloaded mode the root layout is set to fill its parent with all margins at
            // zero.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            rootLayout.setLayoutParams(layoutParams);
        } else {
            // Show tab for Emitted and received
            ScreenState.showTabLayout();

            // If emitted
            if (ScreenState.getCurrentIndex() == 0)
            {
                // Starts the request first, then brings the selected tab and the heading in line
                // with the current index.
                loadEmittedBoletas();
                ScreenState.getTabLayout().getTabAt(0).select();
                titleText.setText(buildTitle(10, "EMITIDAS"));
            }
            // If received
            else
            {
                loadReceivedBoletas();
                ScreenState.getTabLayout().getTabAt(1).select();
                titleText.setText(buildTitle(10, "RECIBIDAS"));
            }
        }
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the tapped boleta in DraftFragment under the "boleta" key; commitAllowingStateLoss
        // lets the transaction run even after the activity state has been saved.
        Fragment fragment = new DraftFragment();
        Bundle data = new Bundle();
        data.putSerializable("boleta", boletas.get(position));
        fragment.setArguments(data);
        getFragmentManager().beginTransaction().replace(R.id.contentPlace, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
        ScreenState.setCurrentFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
