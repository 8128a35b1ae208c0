/*
 * Unlocks the app with the stored PIN and then sets up the server session again. submitPin checks
 * the typed PIN through SecureStore. On success it stores the PIN in the AuthActivity, updates
 * ScreenState, reads the saved receptor data and calls retryLogin. retryLogin sends a login
 * request through BoletaSoapClient, and the answer arrives in onMensaje. There, "FAIL" returns the
 * user to the login screen and any other value is passed on as the token. Both the button and the
 * Enter key trigger submitPin, and the other ServiceCallback methods are left empty.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import android.accounts.NetworkErrorException;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cl.sii.boletadehonorariosdigital.Activities.AuthActivity;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.servicio.BoletaSoapClient;
import cl.sii.boletadehonorariosdigital.servicio.ServiceCallback;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;
import cl.sii.boletadehonorariosdigital.storage.SecureStore;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragmento que solicita el pin de la aplicacion
 */
public class PinRequestFragment extends Fragment implements
    View.OnClickListener, ServiceCallback, View.OnKeyListener {

  private Context context;

  private EditText pinInput;
  private Button acceptPinButton;

  /* Store used to validate the pin */
  private SecureStore pinStore;

  private View rootView;

  /**
   * Saved credentials read from the AuthActivity after a correct PIN; null until then.
   */
  private Receptor receptor;
  private AuthActivity authActivity;
  private BoletaSoapClient sessionService;

  /**
   * With no saved receptor, the user must log in again. If sending the request throws
   * NetworkErrorException, the receptor is accepted with an empty token instead.
   */
  private void retryLogin() {
    if (receptor != null) {
      try {
        sessionService.login(receptor.rut, receptor.dv, receptor.identificador);
      } catch (NetworkErrorException e) {
        this.authActivity.onAuthSuccess(receptor, "");
      }
    } else {
      authActivity.showLoginFragment();
    }
  }

  private void bindListeners() {
    acceptPinButton.setOnClickListener(this);
    pinInput.setOnKeyListener(this);
  }

  private void submitPin() {
    String pin = pinInput.getText().toString();

    // Any non-null result is treated as a correct PIN; null is the only failure signal checked.
    String success = pinStore.readValue("validatePin", pin);

    // The button is disabled before the outcome is known, so repeated taps cannot start a second
    // check or login. It is re-enabled only on a wrong PIN, so it stays disabled while the login
    // runs.
    acceptPinButton.setEnabled(false);

    if (success != null) {
      this.authActivity.setPin(pin);
      // The receptor must be assigned before retryLogin, which reads it and falls back to the
      // login screen when it is null.
      ScreenState.onAuthActivityReady(authActivity);
      receptor = this.authActivity.getAuthData();
      retryLogin();
    } else {
      Toast.makeText(context, "Pin incorrecto", Toast.LENGTH_LONG).show();
      acceptPinButton.setEnabled(true);
    }
  }

  @Override
  public void onError(String requestType) {

  }

  @Override
  public void onListaResultados(String requestType, List<String[]> introItems) {

  }

  @Override
  public void onCompletado(String requestType) {

  }

  /**
   * This is the only answer the fragment handles, and it comes from retryLogin's login call.
   * "FAIL" returns to the login screen; any other string, such as a token, goes to onAuthSuccess
   * together with the receptor read in submitPin.
   */
  @Override
  public void onMensaje(String requestType, String requestResult) {
    if (requestResult.equals("FAIL")) {
      authActivity.showLoginFragment();
    } else {
      authActivity.onAuthSuccess(receptor, requestResult);
    }
  }

  @Override
  public void onDatosRecibidos(String requestType, String[] resultValues) {

  }

  @Override
  public void onBoletaObtenida(String requestType, BoletaHonorarios honorarios) {

  }

  @Override
  public void onMapaRespuesta(String requestType, String requestState, HashMap<String, String> responseMap) {

  }

  public void setAuthActivity(AuthActivity authActivity) {
    this.authActivity = authActivity;
  }

  @Override
  public void onBoletasObtenidas(String requestType, ArrayList<BoletaHonorarios> boletas) {

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 3) {
      Log.e("i am back 3", "xD");
    }
  }

  @Override
  public void onClick(View view) {
    submitPin();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    context = container.getContext();
    rootView = inflater.inflate(
        R.layout.fragment_pin_request, container, false);

    sessionService = new BoletaSoapClient(this, context);
    pinStore = new SecureStore(context);

    acceptPinButton = (Button) rootView.findViewById(R.id.btnAcceptPin);
    pinInput = (EditText) rootView.findViewById(R.id.inputPin);

    bindListeners();
    return rootView;
  }

  @Override
  public boolean onKey (View view, int keyCode, KeyEvent keyEvent) {
    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN){
      switch (keyCode)
      {
        case KeyEvent.KEYCODE_ENTER:
          submitPin();
          break;
      }
    }

    return false;
  }
}
