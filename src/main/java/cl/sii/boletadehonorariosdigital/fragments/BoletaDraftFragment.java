/*
 * Renders an issued fee receipt, read from the fragment's arguments, as a read-only view. It
 * extends BoletaFragment and fills the protected fields context, rootView, boleta, scrollView,
 * barcodeText and barcodeImage, which the parent's export and sharing methods later use.
 * onCreateView configures the shared screen chrome and binds every label, and it picks the
 * retention or non-retention layout from getTipoRenta. It also draws the barcode, hides the soft
 * keyboard and sizes the line-item list to its full height so it sits inside the scroll view. It
 * ends by hiding the main activity's progress indicator whether or not a receipt was found.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import cl.sii.boletadehonorariosdigital.ui.ScreenState;
import cl.sii.boletadehonorariosdigital.util.BarcodeGenerator;
import cl.sii.boletadehonorariosdigital.util.RutFormatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class BoletaDraftFragment extends BoletaFragment {

    /**
     * Set only when a receipt is present; resizeListView does nothing while it is null.
     */
    private DraftListAdapter adapter;

    private ListView presList;
    private ImageView logoImage;
    private TextView boletaNumber;
    private TextView issuerName;
    private TextView issuerRut;
    private TextView issuerBusiness;
    private TextView issuerAddress;
    private TextView receiverName;
    private TextView receiverRut;
    private TextView receiverAddress;
    private TextView totalCost;
    private TextView retentionCost;
    private TextView realCost;
    private TextView legalText;
    private TextView taxText;
    private TextView draftDate;
    private TextView explanationText;
    private TextView surchargeText;

    private RelativeLayout draftContainer;


    public BoletaDraftFragment() {
        // Required empty public constructor
    }

    /**
     * Parses the integer string and groups its digits by threes with a dot, prefixing a dollar
     * sign: "1234567" gives "$1.234.567". The input must be a valid int string, or
     * Integer.parseInt throws NumberFormatException. The decimal separator still follows the
     * default locale.
     */
    private String formatAmount(String original) {
        char separator = '.';
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(separator);

        DecimalFormat formatter = new DecimalFormat("###,###.##", symbols);
        return "$" + formatter.format(Integer.parseInt(original));
    }

    /**
     * Measures every row with unspecified constraints, sums their heights and fixes the list's
     * height to that sum: rows of 48, 48 and 96 pixels make the list 192 pixels tall. The list has
     * scroll container disabled inside a scroll view, so the outer scroll view, not the list, does
     * the scrolling.
     */
    private void resizeListView() {
        if (adapter != null) {
            int totalHeight = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, presList);
                listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = presList.getLayoutParams();
            params.height = totalHeight;
            presList.setLayoutParams(params);
            presList.requestLayout();
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // container must be non-null. Its context goes into the inherited field that the parent
        // uses for toasts and FileProvider URIs.
        context = container.getContext();
        if (ScreenState.getTitleView() != null) {
            ScreenState.setTitleText("Boleta emitida");
        }
        ScreenState.showHeaderLayout();
        ScreenState.hideBackButton();
        ScreenState.hideErrorText();
        ScreenState.hideFooterLayout();

        ScreenState.showToolbarLayout();
        ScreenState.showActionButton();
        ScreenState.hideStatusText();
        ScreenState.hideInfoView();

        rootView = inflater.inflate(R.layout.fragment_draft, container, false);


        // The caller must store the receipt under the key "boleta"; a missing value leads to the
        // error toast at the end.
        boleta = (BoletaHonorarios) getArguments().getSerializable("boleta");


        draftContainer = (RelativeLayout) rootView.findViewById(R.id.boletaDraftContainer);
        draftContainer.setVisibility(View.GONE);

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        // Clears the margins so the scroll view fills its parent. This cast requires the scroll
        // view to sit in a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        params.bottomMargin=0;
        params.setMargins(0,0,0,0);
        scrollView.setLayoutParams(params);

        presList = (ListView) rootView.findViewById(R.id.presList);
        presList.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
        presList.setScrollContainer(false);

        boletaNumber = (TextView) rootView.findViewById(R.id.numero_boleta);
        issuerName = (TextView) rootView.findViewById(R.id.name);
        issuerRut = (TextView) rootView.findViewById(R.id.rut);
        issuerBusiness = (TextView) rootView.findViewById(R.id.giro_emisor);
        issuerAddress = (TextView) rootView.findViewById(R.id.address_emisor);
        receiverName = (TextView) rootView.findViewById(R.id.receiverName);
        receiverRut = (TextView) rootView.findViewById(R.id.receiverRut);
        receiverAddress = (TextView) rootView.findViewById(R.id.receiverAddress);
        totalCost = (TextView) rootView.findViewById(R.id.totalCost);
        retentionCost = (TextView) rootView.findViewById(R.id.retentionCost);
        realCost = (TextView) rootView.findViewById(R.id.realCost);
        // barcodeText and barcodeImage are parent fields, so getBarcodeBitmap and the export later
        // update these same views.
        barcodeText = (TextView) rootView.findViewById(R.id.barcodeText);
        taxText = (TextView) rootView.findViewById(R.id.inpuestoText);
        draftDate = (TextView) rootView.findViewById(R.id.draftDate);
        legalText = (TextView) rootView.findViewById(R.id.legalText);
        surchargeText = (TextView) rootView.findViewById(R.id.textGlosaSobreTasa);
        legalText.setVisibility(View.VISIBLE);

        explanationText = (TextView) rootView.findViewById(R.id.textExplainTax);

        logoImage = (ImageView) rootView.findViewById(R.id.imageView);
        logoImage.setVisibility(View.GONE);

        barcodeImage = (ImageView) rootView.findViewById(R.id.barcodeImage);

        MainApplication app = (MainApplication) getActivity().getApplication();



        app.getAuthData(context);

        if (boleta != null) {
            draftDate.setText(boleta.getFechaAtencionTexto());

            adapter = new DraftListAdapter(context, boleta.getPrestaciones());
            presList.setAdapter(adapter);


            // The issuer rut combines getRutEmisor and getGlosaActividad, the same pair the parent
            // writes to rutEmisor and dvEmisor in the XML.
            issuerRut.setText("Rut: " + RutFormatter.formatRutWithDigit(boleta.getRutEmisor(), boleta.getGlosaActividad()));
            boletaNumber.setText("N°" +
                    " " + boleta.getObservacion());

            issuerName.setText(boleta.getBloque());

            issuerBusiness.setText(boleta.getGlosa());
            issuerAddress.setText(boleta.getDireccionCompleta());

            draftDate.setText("Fecha: " + boleta.getFechaAtencionLarga());

            totalCost.setText(formatAmount(Integer.toString(boleta.total)));

            String taxStringValue;

            // Drops a trailing ".0" so whole rates read as integers: 10.0 becomes "10", while
            // 12.25 stays "12.25". The cast only runs when the fraction is zero, so no value is
            // truncated.
            double tasa = boleta.getTasa();
            String originalValue = String.valueOf(tasa);

            if (originalValue.endsWith(".0")) {
                taxStringValue = String.valueOf(((int) tasa));
            } else {
                taxStringValue = String.valueOf(tasa);
            }

            String expString = getString(R.string.impuesto_retenido, taxStringValue);
            taxText.setText(expString);


            // Income type 1 shows the retention amount, the tax label and the net amount after
            // retention. Any other value hides the retention rows, shows the full total as the net
            // amount and uses the sender explanation text.
            if (boleta.getTipoRenta() == 1) {
                retentionCost.setVisibility(View.VISIBLE);
                taxText.setVisibility(View.VISIBLE);
                explanationText.setVisibility(View.VISIBLE);

                String expTaxString = getString(R.string.receiver_retention_info, taxStringValue);

                explanationText.setText(expTaxString);

                retentionCost.setText(formatAmount(Integer.toString(boleta.retencion)));
                realCost.setText(formatAmount(Integer.toString(boleta.liquido)));

                surchargeText.setText(getString(R.string.sobretasa_retention_info_autoretencion, boleta.sobreTasa));
            } else {
                retentionCost.setVisibility(View.GONE);
                taxText.setVisibility(View.GONE);
                explanationText.setVisibility(View.VISIBLE);

                String expTaxString = getString(R.string.sender_retention_info, taxStringValue);

                explanationText.setText(expTaxString);

                realCost.setText(formatAmount(Integer.toString(boleta.total)));
                surchargeText.setText(getString(R.string.sobretasa_retention_info_retencion_receptor, boleta.sobreTasa));
            }

            surchargeText.setVisibility(View.GONE);



            // Without a receiver, all three receiver rows are hidden. With one, the name and rut
            // always show, and the address shows only when it is non-blank. getDomicilio must then
            // be non-null, since trim is called on it.
            if (!boleta.tieneReceptor()) {
                receiverName.setVisibility(View.GONE);
                receiverRut.setVisibility(View.GONE);
                receiverAddress.setVisibility(View.GONE);
            } else {

                receiverName.setVisibility(View.VISIBLE);
                receiverName.setText("Señor(es): " + boleta.getNombres());

                receiverRut.setVisibility(View.VISIBLE);
                // The rut and its check digit are joined with a hyphen before formatting, so
                // 12345678 and 9 become "12345678-9".
                receiverRut.setText("Rut: " + RutFormatter.formatRut(boleta.getRutReceptor() + "-" + boleta.getDvReceptor()));

                if (!boleta.getDomicilio().trim().isEmpty()) {
                    receiverAddress.setVisibility(View.VISIBLE);
                    receiverAddress.setText("Dirección: " + boleta.getDomicilio());
                } else receiverAddress.setVisibility(View.GONE);
            }

            // The same code string is shown as text and encoded into the bitmap, so the two always
            // match.
            barcodeText.setText(boleta.obtenerCodigoBarras());
            barcodeText.setVisibility(View.VISIBLE);

            barcodeImage.setImageBitmap(BarcodeGenerator.generateCode39Bitmap(boleta.obtenerCodigoBarras(), context));
            barcodeImage.setVisibility(View.VISIBLE);


            // Closes any open keyboard and keeps it hidden while this window is in front.
            if (rootView != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            // Runs after the adapter is set, so there are rows to measure.
            resizeListView();

        } else {
            Toast.makeText(context, "Ha ocurrido un error al intentar mostrar el detalle de la boleta", Toast.LENGTH_LONG).show();
        }

        // Called on both paths, so the progress indicator does not stay up after this view is
        // built.
        getMainActivity().hideProgress();
        return rootView;
    }
}
