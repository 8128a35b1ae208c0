/*
 * Shows one boleta de honorarios in full, starting from the "boleta" fragment argument, and lets
 * the user start a new emission prefilled from it. onCreateView reads that argument and the
 * logged-in receptor, sets up the shared screen chrome and the views, starts a SOAP details
 * request and binds the data it already has. When the service answers through onBoletaObtenida,
 * showBoleta replaces the boleta, builds a new list adapter and binds everything again. The fields
 * boleta, rootView, context, scrollView and the barcode views are inherited from BoletaFragment
 * and shared by these methods.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import android.accounts.NetworkErrorException;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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

import cl.sii.boletadehonorariosdigital.MainApplication;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.adapters.DraftListAdapter;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.modelo.Prestacion;
import cl.sii.boletadehonorariosdigital.servicio.BoletaSoapClient;
import cl.sii.boletadehonorariosdigital.servicio.ServiceCallback;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;
import cl.sii.boletadehonorariosdigital.util.BarcodeGenerator;
import cl.sii.boletadehonorariosdigital.util.RutFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as both the click listener for its own views and the ServiceCallback for BoletaSoapClient,
 * but only onError and onBoletaObtenida do any work among the callbacks.
 */
public class DraftFragment extends BoletaFragment implements View.OnClickListener, ServiceCallback {
    private DraftListAdapter adapter;
    private ListView presentationList;
    private RelativeLayout draftContainer;
    private ImageView draftImage;
    private TextView numberText;
    private TextView emitterNameText;
    private TextView emitterRutText;
    private TextView emitterActivityText;
    private TextView emitterAddressText;

    private TextView receiverNameText;
    private TextView receiverRutText;
    private TextView totalCostText;
    private TextView retentionCostText;
    private TextView realCostText;
    private TextView legalText;
    private TextView taxText;
    private TextView explainTaxText;
    private TextView dateText;
    private TextView receiverAddressText;
    private TextView bottomText;
    private ImageView shareButton;
    private ImageView glassButton;
    private MainApplication app;
    private ArrayList lst = new ArrayList();
    /**
     * The authenticated receptor; bindBoleta compares its rut and dv with the boleta's receiver,
     * and openCreateFromBoleta passes it to calcularSobreTasa.
     */
    private Receptor currentUser;
    /**
     * Number of prestaciones last shown; updateBoletaData uses it to decide whether to append
     * incoming details or replace the list.
     */
    private int listCount = 0;

    /**
     * Must run after rootView is inflated and before any bind or listener setup, because every
     * later method uses the fields assigned here.
     */
    private void initViews() {
        RelativeLayout draftRootLayout= (RelativeLayout) rootView.findViewById(R.id.draftRoot);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        RelativeLayout scrollViewRootLayout = (RelativeLayout) rootView.findViewById(R.id.scrollViewRoot);

        draftImage = (ImageView) rootView.findViewById(R.id.imageView);
        draftContainer = (RelativeLayout) rootView.findViewById(R.id.boletaDraftContainer);
        glassButton = (ImageView) rootView.findViewById(R.id.glassButton);
        shareButton = (ImageView) rootView.findViewById(R.id.glassButton);
        presentationList = (ListView) rootView.findViewById(R.id.presList);
        numberText = (TextView) rootView.findViewById(R.id.numero_boleta);
        dateText = (TextView) rootView.findViewById(R.id.draftDate);
        emitterNameText = (TextView) rootView.findViewById(R.id.name);
        emitterRutText = (TextView) rootView.findViewById(R.id.rut);
        emitterActivityText = (TextView) rootView.findViewById(R.id.giro_emisor);
        emitterAddressText = (TextView) rootView.findViewById(R.id.address_emisor);
        receiverNameText = (TextView) rootView.findViewById(R.id.receiverName);
        receiverRutText = (TextView) rootView.findViewById(R.id.receiverRut);
        receiverAddressText = (TextView) rootView.findViewById(R.id.receiverAddress);
        barcodeText = (TextView) rootView.findViewById(R.id.barcodeText);
        legalText = (TextView) rootView.findViewById(R.id.legalText);
        bottomText = (TextView) rootView.findViewById(R.id.textDraftContainer);
        totalCostText = (TextView) rootView.findViewById(R.id.totalCost);
        retentionCostText = (TextView) rootView.findViewById(R.id.retentionCost);
        realCostText = (TextView) rootView.findViewById(R.id.realCost);
        taxText = (TextView) rootView.findViewById(R.id.inpuestoText);
        explainTaxText = (TextView) rootView.findViewById(R.id.textExplainTax);
        barcodeImage = (ImageView) rootView.findViewById(R.id.barcodeImage);
        
        if(rootView != null){
            // Closes any soft keyboard now showing, and the soft input mode keeps it hidden when
            // this window gets focus again.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Fills the emitter block, the receiver block and the barcode from the given boleta, then
     * refreshes the amounts. The emitter RUT is formatted with getGlosaActividad as its check
     * digit, the same value requestDetails sends as the second argument.
     */
    private void bindBoleta(BoletaHonorarios boleta) {
        numberText.setText("Nº"+boleta.getObservacion() );
        dateText.setText("Fecha: "+boleta.getFechaAtencionLarga() );
        emitterRutText.setText("Rut: "+ RutFormatter.formatRutWithDigit(boleta.getRutEmisor(), boleta.getGlosaActividad()));
        emitterNameText.setText(boleta.getBloque() );
        emitterActivityText.setText(boleta.getGlosa() );
        emitterAddressText.setText(boleta.getDireccionCompleta());

        // Without a receiver, all three receiver lines are removed from the layout instead of
        // being left blank.
        if (boleta.tieneReceptor()) {
            receiverNameText.setText("Señor(es): "+boleta.getNombres() );
            receiverRutText.setText("Rut: "+ RutFormatter.formatRutWithDigit(boleta.getRutReceptor(), boleta.getDvReceptor()) );
            if(boleta.tieneDomicilioReceptor()){
                receiverAddressText.setVisibility(View.VISIBLE);
                receiverAddressText.setText("Dirección: "+boleta.getDomicilio() );
            } else {
                receiverAddressText.setVisibility(View.GONE);
            }
        } else {
            receiverNameText.setVisibility(View.GONE);
            receiverRutText.setVisibility(View.GONE);
            receiverAddressText.setVisibility(View.GONE);
        }
        // When the logged-in user is the receiver, the container that starts a new emission is
        // hidden. The scroll view's bottom margin is set to 0 so it fills the space that container
        // used.
        if(
             boleta.getRutReceptor().equals(currentUser.rut) &&
             boleta.getDvReceptor().equals(currentUser.dv)) {
            draftContainer.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
            params.bottomMargin = 0;
            scrollView.setLayoutParams(params);
        }
        barcodeText.setText(boleta.getCodigoBarras());
        // The Code 39 bitmap and the text under it come from the same barcode string, so the two
        // always match.
        barcodeImage.setImageBitmap(BarcodeGenerator.generateCode39Bitmap(boleta.getCodigoBarras(), context));
        barcodeText.setVisibility(View.VISIBLE);
        barcodeImage.setVisibility(View.VISIBLE);
        // updateCostTexts reads the boleta field, not this parameter; both callers pass that
        // field.
        updateCostTexts();
    }

    private void showLoading(){
        getMainActivity().showProgressDialog("Cargando información de la Boleta", false);
    }

    /**
     * Makes the ListView as tall as all its rows together. Each row is inflated and measured with
     * UNSPECIFIED specs, and the heights are added up: three rows of 48 px give a height of 144.
     * Before updateBoletaData creates an adapter, this does nothing.
     */
    private void updateListHeight(){
        if(adapter != null) {
            int totalHeight = 0;
            View item = null;

            for (int i = 0; i < adapter.getCount(); i++) {
                item = adapter.getView(i, null, presentationList);
                item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight += item.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = presentationList.getLayoutParams();
            params.height = totalHeight;

            presentationList.setLayoutParams(params);
            presentationList.requestLayout();

        }
    }

    /**
     * Builds the tax labels and the three amounts. The rate loses a trailing ".0", so 10.0 prints
     * as "10" while 10.75 stays "10.75".
     */
    private void updateCostTexts(){
        explainTaxText.setVisibility(View.VISIBLE);
        double tasa = boleta.getTasa();
        String tasaText = String.valueOf(tasa);
        if(tasaText.endsWith(".0")){
            tasaText = String.valueOf( (int) tasa);
        }
        String impuestoText = getString(R.string.impuesto_retenido, tasaText);
        taxText = (TextView) rootView.findViewById(R.id.inpuestoText);
        taxText.setText(impuestoText);
        // With tipoRenta 1 the retention is shown, and the net amount is boleta.liquido. In every
        // other case the retention line and tax label are hidden, and the net line repeats the
        // total.
        if(boleta.getTipoRenta() == 1){
            retentionCostText.setVisibility(View.VISIBLE);
            taxText.setVisibility(View.VISIBLE);
            impuestoText = getString(R.string.receiver_retention_info, tasaText);
            explainTaxText = (TextView) rootView.findViewById(R.id.textExplainTax);
            explainTaxText.setText(impuestoText);
            retentionCostText.setText(formatMoney(Integer.toString(boleta.getRetencion())));
            totalCostText.setText(formatMoney(Integer.toString(boleta.total)));
            realCostText.setText(formatMoney(Integer.toString(boleta.liquido)));
        } else {
            retentionCostText.setVisibility(View.GONE);
            taxText.setVisibility(View.GONE);
            impuestoText = getString(R.string.sender_retention_info, tasaText);
            explainTaxText = (TextView) rootView.findViewById(R.id.textExplainTax);
            explainTaxText.setText(impuestoText);
            totalCostText.setText(formatMoney(Integer.toString(boleta.total)));
            realCostText.setText(formatMoney(Integer.toString(boleta.total)));
        }
    }

    /**
     * The container and the glass button both lead to onClick, which opens a new emission from
     * this boleta.
     */
    private void setListeners(){
        draftContainer.setOnClickListener(this);
        glassButton.setOnClickListener(this);
        presentationList.setScrollContainer(false);
    }

    /**
     * Shows the progress dialog first. This fragment is passed as the callback, so the reply comes
     * back through onBoletaObtenida or onError, and both of them hide the dialog.
     */
    private void requestDetails() {
        showLoading();
        BoletaSoapClient servicio = new BoletaSoapClient(this, context);
        try {
            servicio.getDetailsFromBoleta(
                boleta.getRutEmisor(),
                boleta.getGlosaActividad(),
                boleta.getRutReceptor(),
                boleta.getDvReceptor(),
                boleta.getObservacion(),
                app.getToken()
            );
        } catch (NetworkErrorException ne) {
            // A network failure goes down the error path, which tells the user and hides the
            // loading dialog.
            ne.printStackTrace();
            onError(ne.getMessage());
        }
    }

    /**
     * Appends in place to the boleta's own prestaciones list, with no check for duplicates; the
     * adapter is later built over that same list.
     */
    private void addDetailItems(Prestacion[] items){
        for (int j=0; j<items.length; j++) {
            boleta.getPrestaciones().add(items[j]);
        }
    }


    /**
     * Parses the amount as an int and groups the thousands with dots: "1500000" becomes
     * "$1.500.000". Callers pass Integer.toString output, so parsing always succeeds, and whole
     * numbers never show a decimal part.
     */
    private String formatMoney(String monto){
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setGroupingSeparator('.');
        String pattern = "###,###.##";
        DecimalFormat formateador = new DecimalFormat(pattern, otherSymbols);
        return "$" + formateador.format(Integer.parseInt(monto));
    }

    /**
     * Sets both dates of the current boleta to now and recalculates the surcharge for the
     * logged-in user. It then hands the boleta to EmissionFragment with createdFromAnotherBoleta
     * set to true. The transaction is added to the back stack, so Back returns to this screen.
     */
    private void openCreateFromBoleta(){
        if (boleta!=null) {
            Fragment fragment;
            Bundle args = new Bundle();
            fragment = new EmissionFragment();
            boleta.setFechaAtencion(Calendar.getInstance());
            boleta.setFechaEmision(Calendar.getInstance());
            boleta.calcularSobreTasa(currentUser, null);
            args.putSerializable("boleta", boleta);
            args.putBoolean("createdFromAnotherBoleta", true);
            fragment.setArguments(args);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.contentPlace, fragment, "TICKET");
            transaction.addToBackStack(null).commit();
        }
    }

    /**
     * Takes the boleta returned by the service as the new field value. It passes null details, so
     * that boleta's own prestaciones list is shown as it is.
     */
    private void showBoleta(BoletaHonorarios boleta) {
        this.boleta = boleta;
        updateCostTexts();
        updateBoletaData(
            null,
            boleta.getCodigoBarras(),
            Double.toString(boleta.getTasa()),
            boleta.getDomicilio(),
            boleta.getDireccion(),
            boleta.getGlosa()
        );
    }

    /**
     * Stores the address and barcode on the boleta and merges any details. It then rebuilds the
     * adapter, records the row count and binds the views. The adapter has to be set before
     * updateListHeight measures its rows, and hideLoading comes last to close the dialog opened by
     * requestDetails.
     */
    private void updateBoletaData(
            final Prestacion[] detalles,
            final String codigoBarras,
            final String tasa,
            final String domicilio,
            final String direccion,
            final String glosaActividad
    ) {
        boleta.setDomicilio(domicilio);
        boleta.setDireccion(direccion);
        boleta.setCodigoBarras(codigoBarras);
        if (detalles != null) {
            // If no rows were shown before, non-empty details are appended; if rows were shown,
            // the list is cleared and refilled. For example, 0 shown and 2 received gives 2 rows,
            // and 2 shown and 3 received gives 3 rows, not 5.
            if (listCount==0) {
                if (listCount != detalles.length) {
                    addDetailItems(detalles);
                }
            } else {
                boleta.getPrestaciones().clear();
                addDetailItems(detalles);
            }
        }
        adapter = new DraftListAdapter(context, boleta.getPrestaciones());
        presentationList.setAdapter(adapter);
        listCount = boleta.getPrestaciones().size();
        bindBoleta(boleta);
        updateListHeight();
        hideLoading();
    }

    private void hideLoading(){
        getMainActivity().hideProgress();
    }

    /**
     * Sets the shared ScreenState chrome for this screen; the title is set only when a title view
     * exists.
     */
    private void setupScreen() {
        if (ScreenState.getTitleView() != null) {
            ScreenState.setTitleText("Boleta de Honorarios");
        }
        ScreenState.hideHeaderLayout();
        ScreenState.showFooterLayout();
        ScreenState.showToolbarLayout();
        ScreenState.showActionButton();
        ScreenState.hideStatusText();
        ScreenState.hideTabLayout();
        ScreenState.hideBottomBar();
        ScreenState.hideErrorText();
        ScreenState.hideInfoView();
    }

    /**
     * Gives the list a transparent background, hides the draft image and shows the legal text and
     * the button text.
     */
    private void setupViews(){
        presentationList.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        shareButton.setImageResource(R.drawable.icon_share);
        draftImage.setVisibility(View.GONE);
        legalText.setVisibility(View.VISIBLE);
        bottomText.setText(
            getResources().getString(R.string.draft_bottom_text_button)
        );
    }

    @Override
    public void onError(String mensaje) {
        Toast.makeText(
            context,
            "Ha ocurrido un error al obtener el detalle de la Boleta",
            Toast.LENGTH_LONG
        ).show();
        hideLoading();
    }

    /**
     * These callbacks have empty bodies, so results that reach them leave the screen as it is.
     */
    @Override
    public void onListaResultados(String resultado, List<String[]> datos) {
    }

    @Override
    public void onCompletado(String resultado) {

    }

    @Override
    public void onMensaje(String resultado, String mensaje) {

    }

    @Override
    public void onDatosRecibidos(String resultado, String[] datos) {

    }

    @Override
    public void onBoletaObtenida(String resultado, BoletaHonorarios boleta) {
        // Only a result tagged "getDetailsFromBoleta" updates the screen; any other tag is
        // ignored.
        switch(resultado) {
            case "getDetailsFromBoleta":
                showBoleta(boleta);
            break;
        }
    }

    @Override
    public void onMapaRespuesta(String resultado, String mensaje, HashMap<String, String> datos) {

    }

    @Override
    public void onBoletasObtenidas(String resultado, ArrayList<BoletaHonorarios> array) {
    }

    /**
     * Android fragments need a public no-argument constructor so the framework can recreate them;
     * data arrives through the arguments Bundle instead.
     */
    public DraftFragment() {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.boletaDraftContainer:
            case R.id.glassButton:
                openCreateFromBoleta();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = container.getContext();
        app = (MainApplication) getActivity().getApplication();
        rootView = inflater.inflate(R.layout.fragment_draft, container, false);
        currentUser = ((MainApplication)getActivity().getApplication()).getAuthData(context);
        boleta = (BoletaHonorarios) getArguments().getSerializable("boleta");
        setupScreen();
        initViews();
        setupViews();
        setListeners();
        // The request is started before bindBoleta runs, so the argument's data is shown while the
        // details are still loading.
        requestDetails();
        bindBoleta(boleta);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateListHeight();
        listCount = boleta.getPrestaciones().size();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateListHeight();
        listCount = boleta.getPrestaciones().size();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            updateListHeight();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateListHeight();
        }
    }

}
