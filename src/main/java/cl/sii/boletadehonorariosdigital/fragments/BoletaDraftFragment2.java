/*
 * Shows a boleta de honorarios draft for review and, when the draft area is tapped, sends it to
 * the SOAP service and then opens the finished boleta. onCreateView reads the "boleta" argument,
 * computes its amounts and fills the emitter, receiver, service rows and totals. Replies come back
 * through the ServiceCallback methods and are routed by call name in onMensaje. A successful
 * insert stores the returned value as the boleta's observacion and replaces this fragment with
 * BoletaDraftFragment, while a validateBoleta reply chains into addPrestaciones, whose "0" leads
 * to the same view. Failures show a toast and hide the progress dialog opened by showGenerating.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.MainApplication;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.adapters.DraftListAdapter;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.servicio.BoletaSoapClient;
import cl.sii.boletadehonorariosdigital.servicio.ServiceCallback;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;
import cl.sii.boletadehonorariosdigital.util.RutFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BoletaDraftFragment2 extends Fragment implements MainActivity.MainActivityAware, View.OnClickListener,
        ServiceCallback {

    private View rootView;
    private MainActivity activity;
    private Context context;
    private RelativeLayout draftContainer;
    /**
     * Draft being reviewed; taken from the "boleta" argument in onCreateView and later given the
     * service's returned value as observacion before being handed to the next screen.
     */
    private BoletaHonorarios boleta;
    private ListView presList;
    /**
     * Adapter over the boleta's services; adjustListHeight does nothing while it is null.
     */
    private DraftListAdapter presAdapter;
    private TextView numeroBoleta;
    private TextView emisorName;
    private TextView emisorRut;
    private TextView emisorGiro;
    private TextView emisorAddress;
    private TextView receiverName;
    private TextView receiverAddress;
    private TextView receiverRut;
    private TextView totalCost;
    private TextView retentionCost;
    private TextView realCost;
    private TextView legalText;
    private TextView taxText;
    private TextView explainTaxText;
    private TextView glosaSobreTasaText;
    private TextView draftDate;

    @Override
    public void onBoletasObtenidas(String callName, ArrayList<BoletaHonorarios> boletas) {

    }

    @Override
    public void onError(final String msg) {
        // A transport error is handled exactly like a FAIL validation reply: toast plus hidden
        // progress, with the boleta left untouched.
        onValidateBoletaResult("FAIL");
    }

    @Override
    public void onListaResultados(String callName, List<String[]> lista) {

    }

    @Override
    public void onCompletado(String callName) {
        // A call that completes without delivering a message is also treated as a failure, so the
        // progress dialog is hidden rather than left open.
        onValidateBoletaResult("FAIL");
    }

    @Override
    public void onMensaje(final String callName, final String msg) {
        // Dispatches by the name of the service call that produced msg; names other than these
        // three are ignored.
        switch (callName) {
            case "validateBoleta":
                onValidateBoletaResult(msg);
                break;
            case "addPrestaciones":
                onAddPrestacionesResult(msg);
                break;
            case "insertBoleta":
                onInsertBoletaResult(msg);
                break;
        }
    }

    // final step, When the boleta was added successfully
    private void showBoletaView() {
        legalText.setVisibility(View.VISIBLE);
        Fragment fragment = new BoletaDraftFragment();
        if (boleta != null) {
            Bundle b = new Bundle();
            // The boleta is marked as enabled before it is serialized, so the next screen receives
            // the flag set; if boleta is null the new fragment gets no arguments at all.
            boleta.habilitado = true;
            b.putSerializable("boleta", boleta);
            fragment.setArguments(b);
        }
        // Replaces the main content area under the tag "VISTA_BOLETA" and adds the change to the
        // back stack, so Back returns to this draft; ScreenState is told of the new fragment right
        // after.
        getFragmentManager().beginTransaction().replace(R.id.contentPlace, fragment,
                "VISTA_BOLETA").addToBackStack(null).commit();
        ScreenState.setCurrentFragment(fragment);
        legalText.setVisibility(View.INVISIBLE);
    }

    private void onAddPrestacionesResult(String result) {
        // Only the literal reply "0" counts as success here; any other text, including an empty
        // one, takes the error path.
        if (result.equals("0")) {
            showBoletaView();
        } else {
            Toast.makeText(getActivity(), "Ha ocurrido un error al validar los datos de la boleta",
                    Toast.LENGTH_LONG).show();
            dismissLoading();
        }
    }

    private void onInsertBoletaResult(String result) {
        // Any reply other than "FAIL" is taken as the issued boleta's value and kept as
        // observacion, e.g. a reply of "123" is stored before the final view is opened.
        if (!result.equals("FAIL")) {
            boleta.setObservacion(result);
            showBoletaView();
        } else {
            Toast.makeText(getActivity(), "Ha ocurrido un error al validar los datos de la boleta",
                    Toast.LENGTH_LONG).show();
            dismissLoading();
        }
    }

    private void onValidateBoletaResult(String result) {
        // On success the reply becomes observacion and the services are sent next with the session
        // token; the final view opens only when that second call answers "0" in
        // onAddPrestacionesResult.
        if (!result.equals("FAIL")) {
            boleta.setObservacion(result);
            MainApplication app = ((MainApplication) getActivity().getApplication());
            BoletaSoapClient service = new BoletaSoapClient(this, context);
            service.addPrestaciones(boleta, app.getToken());
        } else {
            Toast.makeText(context, "Ha ocurrido un error al validar los datos de la boleta",
                    Toast.LENGTH_LONG).show();
            dismissLoading();
        }
    }

    private void dismissLoading() {
        getMainActivity().hideProgress();
    }

    private void submitBoleta() {
        // Shows the non-cancelable progress dialog, then sends the auth data, the boleta and the
        // token; dismissLoading is reached only through the failure paths, since success replaces
        // this fragment.
        showGenerating();
        MainApplication app = ((MainApplication) getActivity().getApplication());
        BoletaSoapClient service = new BoletaSoapClient(this, context);
        service.insertBoleta(app.getAuthData(context), boleta, app.getToken());
    }

    private void showGenerating() {
        getMainActivity().showProgressDialog("Generando Boleta", false);
    }

    @Override
    public void onBoletaObtenida(String callName, BoletaHonorarios boleta) {
    }

    @Override
    public void onMapaRespuesta(String callName, String msg, HashMap<String, String> datos) {
    }

    public MainActivity getMainActivity() {
        // Returns the activity given to attachActivity, or else casts getActivity() once and
        // caches it; the host is expected to be a MainActivity.
        if (activity == null) {
            activity = (MainActivity) getActivity();
        }
        return activity;
    }

    @Override
    public void attachActivity(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDatosRecibidos(String callName, String[] resultados) {

    }

    @Override
    public void onClick(View v) {
        // Only the draft container is registered for clicks, so a tap anywhere on it submits the
        // boleta.
        switch (v.getId()) {
            case R.id.boletaDraftContainer:
                submitBoleta();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // container must be non-null here, since the context used for the adapters, colors and
        // keyboard service is taken from it.
        context = container.getContext();

        /* Asigna el titulo dependiendo del view */
        if (ScreenState.getTitleView() != null)
            ScreenState.setTitleText("Borrador boleta de honorarios");

        /* Obtengo el objeto desde el fragment principal, puede ser redundante */
        boleta = (BoletaHonorarios) getArguments().getSerializable("boleta");

        // Main-screen chrome for this view: footer shown, header and toolbar hidden, and no info
        // view.
        ScreenState.hideHeaderLayout();
        ScreenState.showFooterLayout();
        ScreenState.hideToolbarLayout();
        ScreenState.resetScreen();
        ScreenState.hideInfoView();

        rootView = inflater.inflate(R.layout.fragment_draft, container, false);
        final RelativeLayout draftRoot = (RelativeLayout) rootView.findViewById(R.id.draftRoot);
        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        final RelativeLayout scrollViewRoot = (RelativeLayout) rootView.findViewById(R.id.scrollViewRoot);
        draftContainer = (RelativeLayout) rootView.findViewById(R.id.boletaDraftContainer);
        draftContainer.setOnClickListener(this);
        presList = (ListView) rootView.findViewById(R.id.presList);
        // The service list sits inside a ScrollView, so it is transparent and not a scroll
        // container of its own; its height is fixed later by adjustListHeight.
        presList.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        presList.setScrollContainer(false);
        numeroBoleta = (TextView) rootView.findViewById(R.id.numero_boleta);
        emisorName = (TextView) rootView.findViewById(R.id.name);
        emisorRut = (TextView) rootView.findViewById(R.id.rut);
        emisorGiro = (TextView) rootView.findViewById(R.id.giro_emisor);
        emisorAddress = (TextView) rootView.findViewById(R.id.address_emisor);
        receiverName = (TextView) rootView.findViewById(R.id.receiverName);
        receiverRut = (TextView) rootView.findViewById(R.id.receiverRut);
        totalCost = (TextView) rootView.findViewById(R.id.totalCost);
        retentionCost = (TextView) rootView.findViewById(R.id.retentionCost);
        realCost = (TextView) rootView.findViewById(R.id.realCost);
        TextView barcodeText = (TextView) rootView.findViewById(R.id.barcodeText);
        legalText = (TextView) rootView.findViewById(R.id.legalText);
        taxText = (TextView) rootView.findViewById(R.id.inpuestoText);
        explainTaxText = (TextView) rootView.findViewById(R.id.textExplainTax);
        glosaSobreTasaText= (TextView) rootView.findViewById(R.id.textGlosaSobreTasa);
        draftDate = (TextView) rootView.findViewById(R.id.draftDate);
        receiverAddress = (TextView) rootView.findViewById(R.id.receiverAddress);
        receiverAddress.setVisibility(View.GONE);
        ImageView barcodeImage = (ImageView) rootView.findViewById(R.id.barcodeImage);
        MainApplication app = ((MainApplication) getActivity().getApplication());
        Receptor currentUser = app.getAuthData(context);

        /* Current boleta for preview */
        BoletaHonorarios bh = boleta;
        if (bh != null) {
            // Amounts must be computed before any total, retention or liquido is read further
            // down.
            bh.calcularMontos();
            numeroBoleta.setText(bh.getObservacion());
            draftDate.setText("Fecha: " + bh.getFechaAtencionLarga());
            presAdapter = new DraftListAdapter(context, bh.getPrestaciones());
            presList.setAdapter(presAdapter);
            // Sizes the list to its rows as soon as the adapter is in place.
            adjustListHeight();
            emisorRut.setText("Rut: " + RutFormatter.formatRutWithDigit(bh.getRutEmisor(),
                    bh.getGlosaActividad()));
            emisorName.setText(bh.getBloque());
            emisorGiro.setText(bh.getGlosa());
            emisorAddress.setText(bh.getDireccionCompleta());
            // The number field ends up showing " - ", replacing the observacion set a few lines
            // above.
            numeroBoleta.setText(" - ");
        }

        presList = (ListView) rootView.findViewById(R.id.presList);
        presList.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        presList.setScrollContainer(false);
        // The list and adapter are set up again from the same boleta, replacing the adapter made
        // in the block above.
        presAdapter = new DraftListAdapter(context, boleta.getPrestaciones());
        presList.setAdapter(presAdapter);
        if (boleta != null) {
            receiverName.setText("Señor(es): " + boleta.getNombres());
            receiverRut.setText("Rut: " + RutFormatter.formatRut(boleta.getRutReceptorCompleto()));
            if (boleta.getDomicilio() != null && !boleta.getDomicilio().equals("")) {
                receiverAddress.setText("Dirección: " + boleta.getDomicilio());
            }
            // total is an int amount shown with dot grouping, e.g. 150000 becomes $150.000.
            totalCost.setText(formatCurrency(Integer.toString(boleta.total)));
            Double tasa = boleta.getTasa();
            String tasaText = String.valueOf(tasa);
            // Whole rates drop the trailing ".0": 10.0 shows as "10", while 10.75 stays "10.75".
            if (tasaText.endsWith(".0")) {
                Integer intTasa = (int) (double) tasa;
                tasaText = String.valueOf(intTasa);
            }
            String taxInfo = getString(R.string.impuesto_retenido, tasaText);
            taxText.setText(taxInfo);
            // Tipo de renta 1 shows the retention line and its rate, with liquido as the amount
            // paid; any other value hides both and shows the full total as the amount paid.
            if (boleta.getTipoRenta() == 1) {
                retentionCost.setVisibility(View.VISIBLE);
                taxText.setVisibility(View.VISIBLE);
                explainTaxText.setVisibility(View.VISIBLE);
                explainTaxText.setText(getString(R.string.receiver_retention_info, tasaText));
                retentionCost.setText(formatCurrency(Integer.toString(boleta.getRetencion())));
                realCost.setText(formatCurrency(Integer.toString(boleta.liquido)));
                glosaSobreTasaText.setText(getString(R.string.sobretasa_retention_info_autoretencion,boleta.sobreTasa));
            } else {
                retentionCost.setVisibility(View.GONE);
                taxText.setVisibility(View.GONE);
                explainTaxText.setVisibility(View.VISIBLE);
                explainTaxText.setText(getResources().getString(R.string.sender_retention_info, tasaText));
                realCost.setText(formatCurrency(Integer.toString(boleta.total)));
                glosaSobreTasaText.setText(getString(R.string.sobretasa_retention_info_retencion_receptor,boleta.sobreTasa));
            }
            // The surcharge note is filled in both branches above but made visible only when
            // tieneSobreTasa is true.
            if (boleta.tieneSobreTasa()) {
                glosaSobreTasaText.setVisibility(View.VISIBLE);
            }
            else {
                glosaSobreTasaText.setVisibility(View.GONE);
            }

            // For a pago previsional boleta the receiver block appears only if a name is present,
            // otherwise every receiver line is hidden; the visible paths rebuild the RUT as
            // rutReceptor-dvReceptor rather than from getRutReceptorCompleto.
            if (boleta.isPagoPrevisional()) {
                if (boleta.getNombres() != null && !boleta.getNombres().equals("")) {
                    receiverName.setVisibility(View.VISIBLE);
                    receiverName.setText("Señor(es): " + boleta.getNombres());
                    receiverRut.setVisibility(View.VISIBLE);
                    receiverRut.setText("Rut: " + RutFormatter.formatRut(boleta.getRutReceptor() + "-" + boleta.getDvReceptor()));
                    receiverAddress.setVisibility(View.VISIBLE);
                    receiverAddress.setText("Dirección: " + boleta.getDomicilio());
                } else {
                    receiverName.setVisibility(View.GONE);
                    receiverRut.setVisibility(View.GONE);
                    receiverAddress.setVisibility(View.GONE);
                }
            } else {
                receiverName.setVisibility(View.VISIBLE);
                receiverName.setText("Señor(es): " + boleta.getNombres());
                receiverRut.setVisibility(View.VISIBLE);
                receiverRut.setText("Rut: " + RutFormatter.formatRut(boleta.getRutReceptor() + "-" + boleta.getDvReceptor()));
                receiverAddress.setVisibility(View.VISIBLE);
                receiverAddress.setText("Dirección: " + boleta.getDomicilio());
            }
        }

        if (rootView != null) {
            // Hides any soft keyboard left open and sets the window's input mode so the keyboard
            // stays hidden when this screen takes focus.
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Runs last, so an empty or null observacion or domicilio hides the address even if it
        // was made visible above.
        if (TextUtils.isEmpty(boleta.getObservacion()) || TextUtils.isEmpty(boleta.getDomicilio())) {
            receiverAddress.setVisibility(View.GONE);
        }
        return rootView;
    }

    private String formatCurrency(String text) {
        // Parses an integer string and groups thousands with dots, e.g. "1234567" gives
        // "$1.234.567"; a string that is not an integer throws NumberFormatException.
        DecimalFormatSymbols customSymbol = new DecimalFormatSymbols();
        customSymbol.setGroupingSeparator('.');
        DecimalFormat formatter = new DecimalFormat("###,###.##", customSymbol);
        return "$" + formatter.format(Integer.parseInt(text));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The summed row height is applied again on resume and after view creation, not only in
        // onCreateView.
        adjustListHeight();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adjustListHeight();
    }

    private void adjustListHeight() {
        // Gives the list a fixed height equal to the sum of its rows so every row shows inside the
        // outer ScrollView, e.g. rows measuring 60, 60 and 90 px give 210 px. Each row is built
        // fresh through getView with no recycled view and measured without constraints; only row
        // heights are added up.
        if (presAdapter != null) {
            // measure each view and add them up
            int totalItemsHeight = 0;
            for (int i = 0; i < presAdapter.getCount(); i++) {
                View v = presAdapter.getView(i, null, presList);
                v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalItemsHeight += v.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = presList.getLayoutParams();
            params.height = totalItemsHeight;
            presList.setLayoutParams(params);
            presList.requestLayout();
        }
    }

}
