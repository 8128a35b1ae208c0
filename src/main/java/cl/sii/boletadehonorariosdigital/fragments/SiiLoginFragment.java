/*
 * Logs a user in with RUT and password against the SII SOAP service, then checks that the user may
 * issue boletas. attemptLogin validates the fields and calls login. The answer reaches onMensaje
 * as "login" and goes to onLoginToken, which keeps the token and calls validateSender on a new
 * client. That answer comes back through onMapaRespuesta or onMensaje to onValidateSender.
 * onValidateSender either reports the rejection or hands the response map, password and token to
 * the AuthActivity. setLoading swaps the button for the progress bar while a request is pending.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import android.accounts.NetworkErrorException;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import cl.sii.boletadehonorariosdigital.Activities.AuthActivity;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.Views.RutEditText;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.servicio.BoletaSoapClient;
import cl.sii.boletadehonorariosdigital.servicio.ServiceCallback;
import cl.sii.boletadehonorariosdigital.watchers.RutInputWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SiiLoginFragment extends Fragment
    implements ServiceCallback, View.OnClickListener {

  private Context context;

  /**
   * Gives the typed RUT as a number and a verifier digit through getNumero and
   * getDigitoVerificador.
   */
  private RutEditText rutInput;
  private EditText passwordInput;
  private Button loginButton;
  private ProgressBar loader;

  private RutInputWatcher rutTextWatcher;

  private View rootView;
  /* Token obtenido para iniciar session */
  private String loginToken;
  /* Servicio para obtener datos de sesion */
  private BoletaSoapClient sessionService;
  /* Actividad principal de autorizacion */
  private AuthActivity authActivity;

  /**
   * Valida los campos requeridos para iniciar consulta a webService
   *
   * @return true si los campos son validos.
   */
  private boolean hasRequiredFields() {
    // The number, the verifier digit and the password must all be non-empty; for example,
    // "12345678" with an empty verifier digit fails.
    boolean fieldsOk= !rutInput.getNumero().isEmpty() && !rutInput.getDigitoVerificador().isEmpty();
    fieldsOk = fieldsOk && !passwordInput.getText().toString().isEmpty();

    return fieldsOk;
  }

  /**
   * Intenta iniciar sesion con los datos ingresados en los campos de texto
   */
  private void attemptLogin() {
    // When fields are missing, the error fragment is shown without sending any request.
    if(hasRequiredFields()) {
      setLoading(true);

      try {
        sessionService.login(rutInput.getNumero(), rutInput.getDigitoVerificador(), passwordInput.getText().toString());
      } catch (NetworkErrorException e) {
        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        setLoading(false);
      }
    } else {
      setLoading(false);
      authActivity.showLoginErrorFragment();
    }
  }

  /**
   * Callback del servicio de sesion para obtener el token.
   *
   * @param response token resultado de servicio.
   */
  private void onLoginToken(String response) {
    // A "FAIL" response means the credentials were rejected, so the error fragment is shown and no
    // validation is attempted.
    if(response.equals("FAIL")) {
      authActivity.showLoginErrorFragment();
    } else {
      loginToken = response;

      // The separate client still uses this fragment as its callback, so its answer returns
      // through the same methods and is told apart by request type.
      BoletaSoapClient client = new BoletaSoapClient(this, context);

      try {
        client.validateSender(rutInput.getNumero(), rutInput.getDigitoVerificador(), response);
      } catch (NetworkErrorException e) {
        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        setLoading(false);
      }
    }
  }

  /**
   * Callback del servicio de sesion para validar al usuario
   *
   * @param responseMap respuesta del servicio en formaro mapa
   */
  private void onValidateSender(String response, HashMap<String, String> responseMap) {
    // Access needs both a state containing "OK" and a "respuesta" entry equal to "S"; for example,
    // state "OK" with respuesta "N" is rejected. On rejection the loader is hidden and the button
    // shown again, as setLoading(false) would do.
    if (!response.contains("OK") || !responseMap.get("respuesta").equals("S")) {
      Toast.makeText(context, "Usuario no permitido para emitir boletas", Toast.LENGTH_LONG).show();
      loader.setVisibility(View.GONE);
      loginButton.setVisibility(View.VISIBLE);
    } else {
      // The password is read again from the field and passed on with the token from the login
      // step.
      authActivity.onAuthMapSuccess(responseMap, passwordInput.getText().toString(), loginToken);
    }
  }

  private void bindListeners() {
    // Each listener is attached only if its view was found in the inflated layout.
    if(loginButton != null) {
      loginButton.setOnClickListener(this);
    }

    if(rutInput != null) {
      rutInput.addTextChangedListener(rutTextWatcher);
    }
  }

  public void setAuthActivity(AuthActivity authActivity) {
    this.authActivity = authActivity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    context = container.getContext();
    rootView = inflater.inflate(R.layout.fragment_sii_login, container, false);

    sessionService = new BoletaSoapClient(this, context);

    rutInput = (RutEditText) rootView.findViewById(R.id.inputRut);
    passwordInput = (EditText) rootView.findViewById(R.id.inputPassword);
    loginButton = (Button) rootView.findViewById(R.id.btnLogin);
    loader = (ProgressBar) rootView.findViewById(R.id.loader);

    rutTextWatcher = new RutInputWatcher();

    bindListeners();

    return rootView;
  }

  /**
   * Any failed request, of either type, shows the outage toast and restores the button.
   */
  @Override
  public void onError(String requestType) {
    Toast.makeText(context, "Servicio web de SII temporalmente fuera de servicio.", Toast.LENGTH_LONG).show();
    setLoading(false);
  }

  @Override
  public void onListaResultados(String requestType, List<String[]> introItems) {

  }

  @Override
  public void onCompletado(String requestType) {

  }

  @Override
  public void onMensaje(String requestType, String requestResult) {
    // String answers are sent on by request type. The login token goes to onLoginToken, and a
    // plain validateSender message goes to onValidateSender with no map.
    switch (requestType) {
      case "validateSender":
        onValidateSender(requestResult, null);
        break;
      case "login":
        onLoginToken(requestResult);
        break;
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
    // Only validateSender answers are handled here; map responses of any other type are ignored.
    switch (requestType) {
      case "validateSender":
        onValidateSender(requestState, responseMap);
        break;
    }
  }

  /**
   * The button and the loader are shown one at a time, so the user cannot submit again while a
   * request is pending.
   */
  public void setLoading(boolean isLoading) {
    loginButton.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    loader.setVisibility(isLoading ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onBoletasObtenidas(String requestType, ArrayList<BoletaHonorarios> boletas) {

  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btnLogin:
        attemptLogin();
        break;
    }
  }

}
