/*
 * Drives the screen where the signed-in emitter fills in a fee receipt (BoletaHonorarios): its
 * emission date, the rate option, an optional receiver RUT and a list of Prestacion entries.
 * onCreateView binds the views, builds or restores the receipt through initBoleta and fires the
 * asynchronous validateSender call. Later, BoletaSoapClient answers through the ServiceCallback
 * methods: the surcharge rate comes back in onMensaje, sender status in onMapaRespuesta and
 * receiver data in onDatosRecibidos. allPrestaciones is the master list, and visiblePrestaciones
 * is a full copy of it that backs the adapter, so a list position is also an index into the master
 * list. Tapping the bottom container validates the receipt, checks the receiver with the service
 * when one is given, and then pushes BoletaDraftFragment2 with the receipt in its arguments.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import android.accounts.NetworkErrorException;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.Activities.PrestacionDetailActivity;
import cl.sii.boletadehonorariosdigital.MainApplication;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.Views.RutEditText;
import cl.sii.boletadehonorariosdigital.adapters.PrestacionListAdapter;
import cl.sii.boletadehonorariosdigital.watchers.RutInputWatcher;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.modelo.Prestacion;
import cl.sii.boletadehonorariosdigital.servicio.BoletaSoapClient;
import cl.sii.boletadehonorariosdigital.servicio.ServiceCallback;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;
import cl.sii.boletadehonorariosdigital.util.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click, list-item, dialog and service callback, so each handler switches on a
 * view id or an action string to tell its events apart.
 */
public class EmissionFragment extends Fragment
    implements MainActivity.MainActivityAware, View.OnClickListener, AdapterView.OnItemClickListener,
    DialogInterface.OnDismissListener, ServiceCallback, DialogInterface.OnCancelListener {
  /**
   * Taken from the container in onCreateView, and used for toasts, dialogs, colors and the SOAP
   * client.
   */
  private Context context;
  private LinearLayout addPrestacionContainer;
  private ListView prestacionesList;
  /**
   * Holds the rows that the adapter shows, and is refilled from allPrestaciones on every change so
   * both lists keep the same order.
   */
  private ArrayList<Prestacion> visiblePrestaciones = new ArrayList<>();
  /**
   * Replaced by the receipt's own list in restoreBoleta, and handed back to the receipt through
   * setPrestaciones after each add, edit or removal.
   */
  private ArrayList<Prestacion> allPrestaciones = new ArrayList<>();
  private PrestacionListAdapter prestacionAdapter;
  /**
   * Read from the saved bundle in restoreBoleta; while it is set, the rate radios are disabled and
   * ignore clicks, back navigation is turned off and the copy banner is shown.
   */
  private boolean createdFromAnotherBoleta = false;

  /**
   * Vincular actividad a contenedor principal
   *
   * @param activity Actividad
   */
  @Override
  public void attachActivity(MainActivity activity) {
    this.activity = activity;
  }
  /**
   * Obtener Actividad para acceder a sus componentes
   *
   * @return Actividad Actividad principal de la aplicación
   */
  public MainActivity getMainActivity() {
    // Falls back to the hosting activity when attachActivity has not been called yet.
    if (this.activity == null) {
      this.activity = (MainActivity) getActivity();
    }
    return this.activity;
  }

  private void validateAndContinue() {
    // Checks the receipt against the signed-in contributor; only a receipt that passes moves on to
    // the draft screen.
    if (getBoleta().validar(contributor)) {
      openBoletaDraft();
    } else {
      Toast.makeText(context, getBoleta().getPrimerError(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Registered on both the date field and the RUT field, so any edit recolors the continue button
   * through refreshState.
   */
  public TextWatcher inputWatcher =
      new TextWatcher() {

        public void afterTextChanged(Editable editable) {
          // Only a RUT edit rewrites the receiver number and verifier digit, and it clears the
          // stored name because a name fetched for the old RUT no longer matches.
          if (editable == rutInput.getEditableText()) {
            getBoleta().setRutReceptor(rutInput.getNumero());
            getBoleta().setDvReceptor(rutInput.getDigitoVerificador());
            getBoleta().setNombres("");
          }
          refreshState();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {}
      };

  /**
   * Starts a blank detail screen with request code 1; the caller sets selectedIndex to -1
   * beforehand, so the result is appended instead of overwriting a row.
   */
  private void openNewPrestacion() {
    if (this.activity == null) {
      this.activity = getMainActivity();
    }
    Intent intent =
        new Intent(this.activity.getApplicationContext(), PrestacionDetailActivity.class);
    startActivityForResult(intent, 1);
  }

  private RutEditText rutInput;
  private EditText dateInput;
  private RelativeLayout ticketDateContainer, boletaDraftContainer;
  private ImageView helpButton1, helpButton2;
  private AppCompatRadioButton radioOption1, radioOption2;
  private RutInputWatcher rutWatcher;
  private View rootView;
  private RadioButton option1Label, option2Label;
  private Prestacion lastPrestacion;
  private MainActivity activity;

  private void showDatePicker() {

    // Use the current date as the default date in the picker
    this.datePickerDialog =
        new DatePickerDialog(
            context,
            new DatePickerDialog.OnDateSetListener() {
              // Stores the picked day in the receipt and asks for the surcharge rate again,
              // because the rate depends on the emission date.
              public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                // Calendar.set with three fields keeps the current time of day in the other
                // fields.
                cal.set(
                    datePickerDialog.getDatePicker().getYear(),
                    datePickerDialog.getDatePicker().getMonth(),
                    datePickerDialog.getDatePicker().getDayOfMonth());
                getBoleta().setFechaEmision(cal);
                refreshTasa();
              }
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));

    datePickerDialog.show();
    // back and forward bound the picker to three months either side of the date held in calendar,
    // which is taken when the view is created.
    Calendar back = Calendar.getInstance();
    Calendar forward = Calendar.getInstance();

    // Months are 0-based: from month index 1, the value 1-3 is negative, so back moves to the
    // previous year at index 1+9=10, three months earlier.
    if ((calendar.get(Calendar.MONTH) - 3) >= 0) {
      back.set(
          calendar.get(Calendar.YEAR),
          calendar.get(Calendar.MONTH) - 3,
          calendar.get(Calendar.DAY_OF_MONTH));
    } else if ((calendar.get(Calendar.MONTH) - 3) < 0) {
      back.set(
          calendar.get(Calendar.YEAR) - 1,
          calendar.get(Calendar.MONTH) + 9,
          calendar.get(Calendar.DAY_OF_MONTH));
    }
    // From month index 10, the value 10+3 passes 11, so forward moves to the next year at index
    // 10-9=1.
    if ((calendar.get(Calendar.MONTH) + 3) <= 11) {
      forward.set(
          calendar.get(Calendar.YEAR),
          calendar.get(Calendar.MONTH) + 3,
          calendar.get(Calendar.DAY_OF_MONTH));
    } else if ((calendar.get(Calendar.MONTH) + 3) > 11) {
      forward.set(
          calendar.get(Calendar.YEAR) + 1,
          calendar.get(Calendar.MONTH) - 9,
          calendar.get(Calendar.DAY_OF_MONTH));
    }
    try {
      // Opens the picker on the date shown in the field; if the text does not parse as dd/MM/yyyy,
      // the picker stays on the calendar date.
      Calendar newDate =
          DateUtils.parseDate(dateInput.getText().toString(), "dd/MM/yyyy");
      datePickerDialog.updateDate(
          newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DAY_OF_MONTH));
    } catch (ParseException e) {
      e.printStackTrace();
    }

    // The limits are applied after show(), on the picker that is already displayed.
    datePickerDialog.getDatePicker().setMinDate(back.getTimeInMillis());
    datePickerDialog
        .getDatePicker()
        .setMaxDate(
            forward.getTimeInMillis() + 1800000L);

    // onCancel sets datePickerCanceled before onDismiss runs, and this is how a canceled choice is
    // kept from reaching the receipt.
    datePickerDialog.setOnDismissListener(this);
    datePickerDialog.setOnCancelListener(this);
  }

  /**
   * Called with the validateReceiver reply: any data[0] containing "ERROR" rejects the receiver,
   * otherwise entries 1, 2, 4 and 5 fill in name, address, RUT and verifier digit.
   */
  private void onReceiverValidated(String[] data) {
    if (!data[0].contains("ERROR")) {
      getBoleta().setErrorReceptor("");
      getBoleta().setNombres(data[1]);
      getBoleta().setGlosaDireccion(data[2]);
      getBoleta().setRutReceptor(data[4]);
      getBoleta().setDvReceptor(data[5]);
      // Puts the current list into the receipt before the final check, so validateAndContinue sees
      // every row.
      getBoleta().setPrestaciones(allPrestaciones);
      this.validateAndContinue();
    } else {
      Toast.makeText(context, "Receptor no válido", Toast.LENGTH_LONG).show();
    }
  }

  public BoletaHonorarios boleta;
  private Calendar calendar;
  private DatePickerDialog datePickerDialog;
  private boolean datePickerCanceled;
  private Receptor contributor;
  private int selectedIndex;
  private MainApplication app;

  private void loadDefaults() {
    // Reads the signed-in contributor from the application and starts a new receipt; getBoleta
    // calls this while no receipt exists.
    Receptor contributor = ((MainApplication) getActivity().getApplication()).getAuthData(getActivity());
    this.initBoleta(null, contributor);
  }

  private void initBoleta(Bundle savedBundle, Receptor contributor) {

    // A bundle without a "boleta" entry, or no bundle at all, produces a fresh receipt for the
    // contributor.
    if (savedBundle != null && savedBundle.getSerializable("boleta") != null) {
      restoreBoleta(savedBundle);
    } else {
      createBoleta(contributor);
    }

    // Runs after either branch, so the rate labels and input fields always reflect the receipt now
    // held.
    this.refreshTasa();
    this.updateInputFields();
  }

  private void setupPrestacionesList() {
    prestacionesList = (ListView) rootView.findViewById(R.id.prestacionesList);
    prestacionesList.setBackgroundColor(getResources().getColor(R.color.colorWhite));
    prestacionesList.setScrollContainer(false);
    // The adapter shares visiblePrestaciones by reference, which is why refreshPrestaciones only
    // refills that list and calls notifyDataSetChanged.
    prestacionAdapter =
        new PrestacionListAdapter(
            context,
            visiblePrestaciones,
            (EmissionFragment) getFragmentManager().findFragmentByTag("TICKET"));
    prestacionesList.setAdapter(prestacionAdapter);
    prestacionesList.setOnItemClickListener(this);
    // Tapping the add row sends the click to onClick, which opens a blank Prestacion.
    addPrestacionContainer = (LinearLayout) rootView.findViewById(R.id.addPrestacionContainer);
    addPrestacionContainer.setOnClickListener(this);
  }

  private void openBoletaDraft() {
    Fragment confirmation = new BoletaDraftFragment2();
    Bundle confirmationBundle = new Bundle();
    // The draft screen gets the whole receipt as a Serializable under "boleta"; addToBackStack
    // lets the back button return to this form.
    confirmationBundle.putSerializable("boleta", getBoleta());
    confirmation.setArguments(confirmationBundle);
    getFragmentManager()
        .beginTransaction()
        .replace(R.id.contentPlace, confirmation)
        .addToBackStack(null)
        .commit();
  }

  /**
   * Sizes the ListView to the sum of its rows, since it has setScrollContainer(false) and every
   * row has to show inside the ScrollView. For example, three rows measuring 60 px each give a
   * height of 180 px.
   */
  private void updateListHeight() {
    if (this.prestacionAdapter != null) {
      int totalHeight = 0;
      for (int i = 0; i < prestacionAdapter.getCount(); i++) {
        // Each row is inflated fresh and measured with no width or height limit to get its natural
        // height.
        View listItem = this.prestacionAdapter.getView(i, null, this.prestacionesList);
        listItem.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        totalHeight += listItem.getMeasuredHeight();
      }
      ViewGroup.LayoutParams par = this.prestacionesList.getLayoutParams();
      par.height = totalHeight;
      this.prestacionesList.setLayoutParams(par);
      this.prestacionesList.requestLayout();
    }
  }

  /**
   * Request code 1 is shared with new entries; onItemClick sets selectedIndex to the row's
   * position, so the result overwrites that row.
   */
  private void openPrestacionDetail(Prestacion prestacion) {
    if (this.activity == null) {
      this.activity = getMainActivity();
    }
    Intent intent =
        new Intent(this.activity.getApplicationContext(), PrestacionDetailActivity.class);
    intent.putExtra("prestacion", prestacion);
    startActivityForResult(intent, 1);
  }

  /**
   * Rebuilds the shown list in master order, then resizes the list and recolors the continue
   * button, because the row count and validity may have changed.
   */
  private void refreshPrestaciones() {
    this.visiblePrestaciones.clear();
    for (int i = 0; i < this.allPrestaciones.size(); i++) {
      this.visiblePrestaciones.add(this.allPrestaciones.get(i));
    }
    ((BaseAdapter) this.prestacionesList.getAdapter()).notifyDataSetChanged();
    this.updateListHeight();
    this.refreshState();
  }

  /**
   * Drops a trailing ".0" from the rate, so 10.0 becomes "10" while 10.75 stays "10.75", and puts
   * the text into both radio labels.
   */
  private void updateRadioLabels(double value) {
    String tasaText;
    if (String.valueOf(value).endsWith(".0")) {
      tasaText = String.valueOf((int) value);
    } else {
      tasaText = String.valueOf(value);
    }
    String option1Text = getString(R.string.radio_button_text_1, tasaText);
    this.option1Label = (RadioButton) rootView.findViewById(R.id.radioOption1);
    this.option1Label.setText(option1Text);
    String option2Text = getString(R.string.radio_button_text_2, tasaText);
    this.option2Label = (RadioButton) rootView.findViewById(R.id.radioOption2);
    this.option2Label.setText(option2Text);
    // Stores the rate in the receipt as well, so the labels and the receipt always hold the same
    // value.
    getBoleta().setTasa(value);
  }

  private void refreshState() {
    // Skipped while the fragment is detached, because getResources and the view fields need an
    // attached fragment.
    if (this.isAdded()) {
      boletaDraftContainer.setBackgroundColor(
          ContextCompat.getColor(
              context, getBoleta().validar(contributor) ? R.color.colorOrange : R.color.colorGray));

      // For pagoPrevisional receipts the receiver RUT hint is the required one only when tipoRenta
      // is 1; for any other tipoRenta it uses the optional hint.
      if (getBoleta().isPagoPrevisional()) {
        rutInput.setHint(
            getResources()
                .getString(
                    getBoleta().getTipoRenta() == 1
                        ? R.string.hint_receiver_rut
                        : R.string.hint_receiver_rut_optional));
      } else {
        rutInput.setHint(getResources().getString(R.string.hint_receiver_rut));
      }
      if (createdFromAnotherBoleta) {
        ScreenState.setBackEnabled(false);
        ScreenState.showCopyBanner();
      }
    }
  }

  /**
   * The answer arrives in onDatosRecibidos under "validateReceiver"; a network exception is shown
   * as a toast.
   */
  private void sendBoleta() {
    BoletaSoapClient client = new BoletaSoapClient(this, context);
    try {
      // Only the receiver's RUT, verifier digit and session token are sent; the receipt moves on
      // only after onReceiverValidated accepts the reply.
      client.validateReceiver(getBoleta().getRutReceptor(), getBoleta().getDvReceptor(), app.getToken());
    } catch (NetworkErrorException nee) {
      nee.printStackTrace();
      Toast.makeText(context, nee.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  private void addOrUpdatePrestacion(Prestacion prestacion) {
    // selectedIndex is -1 after the add row was tapped, and a list position after a row was
    // tapped.
    if (this.selectedIndex == -1) {
      this.allPrestaciones.add(prestacion);
    } else {
      // Editing copies only the description and amount into the existing object, so the row keeps
      // its place in the list.
      this.allPrestaciones.get(selectedIndex).setDescripcion(prestacion.getDescripcion());
      this.allPrestaciones.get(selectedIndex).setMonto(prestacion.getMonto());
    }
    // The stored total is set to "0"; saveRadioSelection, called from onResume, runs
    // calcularMontos afterwards.
    getBoleta().setTotal("0");
    this.refreshPrestaciones();
    getBoleta().setPrestaciones(allPrestaciones);
  }

  /**
   * Turns the emission date into dd/MM/yyyy for the surcharge request, whose answer arrives later
   * in onMensaje. Until then, a rate computed with no service content fills the labels.
   */
  private void refreshTasa() {
    getBoleta().getFechaEmision().get(Calendar.YEAR);
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    String fechaEmision = dateFormat.format(getBoleta().getFechaEmision().getTime());
    this.requestTasa(contributor, fechaEmision);
    double taxRate = getBoleta().calcularSobreTasa(contributor, null);

    // A failure while setting the labels is only logged, so date handling can go on.
    try {
      this.updateRadioLabels(taxRate);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void createBoleta(Receptor contributor) {
    Calendar currentCalendar = Calendar.getInstance();
    Calendar.getInstance().set(
        currentCalendar.get(Calendar.YEAR),
        currentCalendar.get(Calendar.MONTH),
        currentCalendar.get(Calendar.DAY_OF_MONTH));

    // An existing receipt is kept, and then only the date field is rewritten from it.
    if (this.boleta == null) {
      boleta = new BoletaHonorarios();
      // Copies the emitter's identity, address and e-mail from the signed-in contributor and uses
      // today as the emission date.
      boleta.setRutEmisor(contributor.rut);
      boleta.setGlosaActividad(contributor.dv);
      boleta.setBloque(contributor.nombre);
      boleta.setComuna(contributor.codigoComuna);
      boleta.setCodigoActividad(contributor.comuna);
      boleta.setEmailEmisor(contributor.email);
      boleta.setDireccion(contributor.getDireccionCompleta());
      boleta.setFechaEmision(currentCalendar);
    }

    this.dateInput.setText(boleta.getFechaEmisionTexto());
  }

  private void restoreBoleta(Bundle savedBundle) {
    boleta = (BoletaHonorarios) savedBundle.getSerializable("boleta");
    createdFromAnotherBoleta = savedBundle.getBoolean("createdFromAnotherBoleta");
    // From here on, the master list is the restored receipt's own list.
    allPrestaciones = boleta.getPrestaciones();
    this.visiblePrestaciones.clear();
    for (int i = 0; i < allPrestaciones.size(); i++) {
      this.visiblePrestaciones.add(allPrestaciones.get(i));
    }

    // A copy of another receipt drops its observation and takes bloque, comuna and activity code
    // from the current contributor.
    if (createdFromAnotherBoleta) {
      boleta.setObservacion("");
      boleta.setBloque(this.getContributor().nombre);
      boleta.setComuna(this.getContributor().codigoComuna);
      boleta.setCodigoActividad(this.getContributor().comuna);
    }

    // Blanks the RUT and verifier digit when the receipt has no receiver, so the RUT field comes
    // up empty.
    if (!boleta.tieneReceptor()) {
      boleta.setDvReceptor("");
      boleta.setRutReceptor("");
    }

    try {
      // Only tipoRenta values 1 and 2 change the radios; any other value leaves option 1 checked,
      // as set in onCreateView.
      if (boleta.getTipoRenta() == 1) {
        radioOption1.setChecked(true);
      } else if (boleta.getTipoRenta() == 2) {
        radioOption1.setChecked(false);
        radioOption2.setChecked(true);
      }
    } catch (java.lang.NullPointerException e) {
      e.getMessage();
    }
    ((BaseAdapter) this.prestacionesList.getAdapter()).notifyDataSetChanged();
    this.updateListHeight();
    this.refreshState();
  }

  /**
   * The dialog cannot be dismissed by tapping outside it, so only its OK button closes it.
   */
  private void showHelp(String message) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
    dialogBuilder.setTitle("Ayuda");
    dialogBuilder.setMessage(message);
    dialogBuilder.setCancelable(false);
    dialogBuilder.setPositiveButton(
        "ok",
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {}
        });
    dialogBuilder.show();
  }

  private void removePrestacion(int position) {
    // The position comes from the shown list, which holds the same rows in the same order as the
    // master list.
    this.allPrestaciones.remove(position);
    this.refreshPrestaciones();
    getBoleta().setPrestaciones(allPrestaciones);
  }

  private void updateInputFields() {

    // Setting this text fires inputWatcher, which rewrites the receiver RUT and verifier digit
    // from the field and clears nombres.
    rutInput.setText(
        getBoleta().tieneReceptor()
            ? getBoleta().getRutReceptor() + "-" + getBoleta().getDvReceptor()
            : "");
    dateInput.setText(getBoleta().formatearFechaEmision("dd/MM/yyyy"));
  }

  // CONEXION CON EL SERVICIO PARA OBTENER LA SOBRETASA PARA UN RECEPTOR
  private void requestTasa(Receptor contributor, String fechaEmision) {
    // app is assigned in onCreateView only after initBoleta, so during a fragment's first view
    // creation this call sends no request.
    if (app == null) {
      return;
    }
    BoletaSoapClient client = new BoletaSoapClient(this, context);
    try {
      // The rate is requested for the emitter's RUT, not the receiver's; the reply comes back
      // through onMensaje under "getSobreTasa".
      client.getSobreTasa(fechaEmision, contributor.rut, contributor.dv, app.getToken());
    } catch (NetworkErrorException nee) {
      nee.printStackTrace();
    }
  }

  private void saveRadioSelection() {
    // Parses every amount as an int and discards the result; an amount that is not an integer
    // throws NumberFormatException before anything is saved.
    for (int i = 0; i < this.allPrestaciones.size(); i++) {
      Integer.parseInt(this.allPrestaciones.get(i).getMonto());
    }
    // Unchecked option 1 means tipoRenta 2, and calcularMontos then recomputes the amounts for the
    // chosen type.
    if (radioOption1.isChecked()) {
      getBoleta().setTipoRenta(1);
    } else {
      getBoleta().setTipoRenta(2);
    }
    getBoleta().calcularMontos();
  }

  @Override
  public void onError(String message) {
    // Every service error shows the same fixed message; the message text passed in is not
    // displayed.
    Toast.makeText(context, "Ha ocurrido un error al validar sus datos", Toast.LENGTH_LONG).show();
  }

  @Override
  public void onListaResultados(String action, List<String[]> elements) {

  }

  @Override
  public void onCompletado(String action) {

  }

  @Override
  public void onMensaje(String action, String content) {
    switch (action) {
      case "getSobreTasa":
        // The answer may arrive after the user has left this screen; then it is dropped.
        if (this.isAdded()) {
          // Passes the service reply text into calcularSobreTasa, and the result replaces the rate
          // estimated earlier in refreshTasa.
          double tmpTasa = getBoleta().calcularSobreTasa(contributor, content);
          this.updateRadioLabels(tmpTasa);
        }
        break;
    }

  }

  @Override
  public void onDatosRecibidos(String action, String[] data) {
    // Only the receiver check is handled here; any other action string is ignored.
    switch (action) {
      case "validateReceiver":
        onReceiverValidated(data);
        break;
    }
  }

  @Override
  public void onBoletaObtenida(String action, BoletaHonorarios boleta) {

  }

  @Override
  public void onBoletasObtenidas(String action, ArrayList<BoletaHonorarios> boleta) {

  }

  @Override
  public void onMapaRespuesta(String action, String message, HashMap<String, String> data) {
    switch (action) {
      case "validateSender":
        // An empty map changes nothing in the receipt, but the button color is still refreshed
        // below.
        if (data.size() > 0) {
          String codigo;
          // A missing code becomes "-1", so the receipt is enabled only when the service answers
          // with a code of exactly "1".
          if (data.get("codigo") == null) {
            codigo = "-1";
          } else {
            codigo = data.get("codigo");
          }

          String comuna;
          if (data.get("direccion_codigo_comuna") == null) {
            comuna = "";
          } else {
            comuna = data.get("direccion_codigo_comuna");
          }
          getBoleta().habilitado = codigo.equals("1");
          this.getBoleta().setComuna(comuna);
          // Records the same code on the contributor, which validar receives from this fragment.
          this.getContributor().setEstadoAutorizacion(codigo);
        }
        refreshState();
        break;
    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Hides the keyboard left open by the detail screen before the result is handled.
    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    if (requestCode == 1) {
      // No data, for example when the detail screen is left without a result, means nothing is
      // added or changed.
      if (data == null) {
        return;
      }
      // The detail screen returns the entry under "pres", while it receives one under
      // "prestacion".
      lastPrestacion = (Prestacion) data.getSerializableExtra("pres");
      this.addOrUpdatePrestacion(lastPrestacion);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.helpButtonOption1:
        this.showHelp(getResources().getString(R.string.message_1));
        break;
      case R.id.helpButtonOption2:
        this.showHelp(getResources().getString(R.string.message_2));
        break;
      case R.id.radioOption1:
        // In copy mode the rate type stays as restored, so clicks on the radios are ignored.
        if (!createdFromAnotherBoleta) {
          radioOption1.setChecked(true);
          radioOption2.setChecked(false);
          getBoleta().setTipoRenta(1);
          this.refreshState();
        }
        break;
      case R.id.radioOption2:
        if (!createdFromAnotherBoleta) {
          radioOption1.setChecked(false);
          radioOption2.setChecked(true);
          getBoleta().setTipoRenta(2);
          this.refreshState();
        }
        break;
      case R.id.addPrestacionContainer:
        // Marks the coming result as a new row for addOrUpdatePrestacion.
        this.selectedIndex = -1;
        this.openNewPrestacion();
        break;
      // The date field, its second hint and the ticket date container all open the same picker.
      case R.id.dateInput:
        showDatePicker();
        break;
      case R.id.dateInputSecondHint:
        showDatePicker();
        break;
      case R.id.ticketDateInput:
        showDatePicker();
        break;
      case R.id.boletaDraftContainer:
        // A valid receipt with a receiver goes through the asynchronous receiver check first; a
        // valid receipt with no receiver goes straight to the draft.
        if (this.getBoleta().validar(this.contributor)) {
          if (this.getBoleta().tieneReceptor()) {
            sendBoleta();
          } else {
            openBoletaDraft();
          }

        } else {
          Toast.makeText(context, getBoleta().getPrimerError(), Toast.LENGTH_LONG).show();
        }
        break;
      default:
        break;
    }
  }

  @Nullable
  @Override
  public View onCreateView(
      LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // A null container would fail here, so the fragment has to be placed inside a parent view.
    context = container.getContext();
    if (ScreenState.getTitleView() != null) {
      ScreenState.setTitleText("Emisión");
    }
    ScreenState.resetHeader();
    ScreenState.hideBackButton();
    ScreenState.hideActionButton();
    ScreenState.showMenuIcon();
    rootView = inflater.inflate(R.layout.emission_layout, container, false);
    ScrollView scroll = (ScrollView) rootView.findViewById(R.id.scrollView);
    radioOption1 = (AppCompatRadioButton) rootView.findViewById(R.id.radioOption1);
    radioOption1.setOnClickListener(this);
    // Option 1 is the default; restoreBoleta may switch to option 2 during initBoleta below.
    radioOption1.setChecked(true);
    radioOption2 = (AppCompatRadioButton) rootView.findViewById(R.id.radioOption2);
    radioOption2.setOnClickListener(this);
    helpButton1 = (ImageView) rootView.findViewById(R.id.helpButtonOption1);
    helpButton1.setOnClickListener(this);
    helpButton2 = (ImageView) rootView.findViewById(R.id.helpButtonOption2);
    helpButton2.setOnClickListener(this);
    // Fixes the reference date for the picker's three-month limits when the view is created.
    calendar = Calendar.getInstance();
    ticketDateContainer = (RelativeLayout) rootView.findViewById(R.id.ticketDateInput);
    ticketDateContainer.setOnClickListener(this);
    rutInput = (RutEditText) rootView.findViewById(R.id.inputRut);
    rutWatcher = new RutInputWatcher();
    if (rutInput != null) {
      this.rutInput.addTextChangedListener(rutWatcher);
    }
    this.setupPrestacionesList();
    boletaDraftContainer = (RelativeLayout) rootView.findViewById(R.id.boletaDraftContainer);
    boletaDraftContainer.setOnClickListener(this);
    dateInput = (EditText) rootView.findViewById(R.id.dateInput);
    dateInput.addTextChangedListener(inputWatcher);
    dateInput.setOnClickListener(this);
    dateInput.setCursorVisible(false);
    // Removing the key listener and the cursor makes the date editable only through the picker.
    dateInput.setKeyListener(null);
    rutInput.addTextChangedListener(inputWatcher);
    TextView secondHint = (TextView) rootView.findViewById(R.id.dateInputSecondHint);
    contributor = this.getContributor();
    // Arguments holding a "boleta" entry restore a receipt, and possibly a copy, instead of
    // starting a new one.
    this.initBoleta(this.getArguments(), this.contributor);
    if (ScreenState.isCopyMode()) {
      ScreenState.showCopyBanner();
      ScreenState.setBackEnabled(false);
    }
    app = (MainApplication) getActivity().getApplication();
    BoletaSoapClient client = new BoletaSoapClient(this, context);
    try {
      // Asks whether the emitter is enabled; onMapaRespuesta applies the answer under
      // "validateSender".
      client.validateSender(contributor.rut, contributor.dv, app.getToken());
    } catch (NetworkErrorException nee) {
      nee.printStackTrace();
    }

    // Placed after initBoleta because createdFromAnotherBoleta is read from the arguments during
    // it.
    radioOption1.setEnabled(!this.createdFromAnotherBoleta);
    radioOption2.setEnabled(!this.createdFromAnotherBoleta);
    return rootView;
  }

  /**
   * Apply the date chosen in the picker when the dialog is dismissed
   *
   * @param dialog Dialog
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    // Android dismisses the dialog after OK and after cancel; onCancel runs first, so a canceled
    // date is not applied. The picker month is 0-based: day 5, month index 2 become "05" and "03".
    if (getBoleta().getFechaEmision() == null || datePickerCanceled) {
      datePickerCanceled = false;
    } else {
      Calendar cal = Calendar.getInstance();
      cal.set(
          datePickerDialog.getDatePicker().getYear(),
          datePickerDialog.getDatePicker().getMonth(),
          datePickerDialog.getDatePicker().getDayOfMonth());
      // getBoleta in the check above guarantees the field is set, so it is used directly here.
      boleta.setFechaEmision(cal);
      String newMonth, newDay;
      if ((datePickerDialog.getDatePicker().getMonth() + 1) < 10) {
        newMonth = "0" + Integer.toString(datePickerDialog.getDatePicker().getMonth() + 1);
      } else {
        newMonth = Integer.toString(datePickerDialog.getDatePicker().getMonth() + 1);
      }
      if ((datePickerDialog.getDatePicker().getDayOfMonth()) < 10) {
        newDay = "0" + Integer.toString(datePickerDialog.getDatePicker().getDayOfMonth());
      } else {
        newDay = Integer.toString(datePickerDialog.getDatePicker().getDayOfMonth());
      }
      // The text follows the dd/MM/yyyy pattern that showDatePicker parses, and setting it fires
      // inputWatcher.
      dateInput.setText(
          newDay + "/" + newMonth + "/" + datePickerDialog.getDatePicker().getYear());
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
    // A tap on the detailsButton view first opens the delete confirmation.
    if (view.getId() == R.id.detailsButton) {
      this.confirmDeletePrestacion(position);
    }
    openPrestacionDetail(this.visiblePrestaciones.get(position));
    // Set after the detail screen is launched but before its result returns, so the result edits
    // this row.
    this.selectedIndex = position;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Builds a fresh adapter over the same shown list each time the fragment resumes.
    setupPrestacionesList();
    updateListHeight();
    // Recomputes the amounts after any entry changed in the detail screen, then recolors the
    // button.
    saveRadioSelection();
    refreshState();
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    updateListHeight();
    // Runs the same resize, rate save and recolor as onResume, once the view hierarchy exists.
    saveRadioSelection();
    refreshState();
  }

  /**
   * Handle dialog action when canceled
   *
   * @param dialog Dialog
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    // Read and reset by onDismiss, which Android calls after onCancel.
    datePickerCanceled = true;
  }

  public boolean confirmDeletePrestacion(final int position) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);

    // set title
    alertDialogBuilder.setTitle("Eliminar prestación");

    // set dialog message
    alertDialogBuilder
        .setMessage("¿Estás seguro de eliminar esta prestación?")
        .setPositiveButton(
            "Ok",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // Removal resizes the list and refreshes the state through refreshPrestaciones.
                removePrestacion(position);
              }
            })
        .setNegativeButton(
            "Cancel",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {}
            });

    // create alert dialog
    AlertDialog alertDialog = alertDialogBuilder.create();
    // show it
    alertDialog.show();
    // Runs right after show(), before the user answers, so a deletion is resized later by
    // refreshPrestaciones.
    updateListHeight();
    return true;
  }

  public Receptor getContributor() {
    // Loaded once from the application's auth data and cached for the validation calls.
    if (this.contributor == null) {
      MainApplication app = (MainApplication) getActivity().getApplication();
      contributor = app.getAuthData(context);
    }
    return this.contributor;
  }

  public BoletaHonorarios getBoleta() {
    // Created on first use through loadDefaults, which writes into dateInput, so the view must
    // already be bound.
    if (this.boleta == null) {
      loadDefaults();
    }
    return this.boleta;
  }
}
