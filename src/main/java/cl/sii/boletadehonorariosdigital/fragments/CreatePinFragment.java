/*
 * Collects a new PIN twice and hands it to the AuthActivity, or lets the user opt out of using a
 * PIN. onCreateView inflates the layout, looks up the inputs and buttons, and registers this
 * fragment as their click listener. onClick then sends the create button to submitPin, and both
 * the skip button and its surrounding container to skipPin. setAuthActivity must be called before
 * any click, because both paths call into that activity.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cl.sii.boletadehonorariosdigital.Activities.AuthActivity;
import cl.sii.boletadehonorariosdigital.R;

public class CreatePinFragment extends Fragment implements View.OnClickListener {

  private Context context;

  private EditText pinInput;
  private EditText pinConfirmInput;
  private Button createPinButton;
  private RelativeLayout notPinContainer;
  private Button notPinButton;
  private View rootView;

  /**
   * Receives either the PIN or the opt-out; it stays null until setAuthActivity runs.
   */
  private AuthActivity authActivity;

  private void bindListeners() {
    createPinButton.setOnClickListener(this);
    notPinButton.setOnClickListener(this);
    notPinContainer.setOnClickListener(this);
  }

  /**
   * The PIN reaches the activity only when validatePins accepts it. On rejection the inputs are
   * left as typed so the user can correct them.
   */
  private void submitPin() {
    String pin = pinInput.getText().toString();
    String pinConfirm = pinConfirmInput.getText().toString();

    if (validatePins(pin, pinConfirm)) {
      authActivity.setPinValue(pin);
    }
  }

  private void skipPin() {
    authActivity.onPinDisabled();
  }

  /**
   * The mismatch check runs first, so "12" against "13" shows only the mismatch toast. Matching
   * "123" twice fails the length check because 3 < 4, while "12345" twice passes, since only a
   * lower bound is checked. Each failure shows its own long toast and returns false.
   */
  private boolean validatePins(String pin, String pinConfirm) {
    if (!pin.equals(pinConfirm)) {
      Toast.makeText(context, "Pin invalido, sus pins ingresados no coinciden.", Toast.LENGTH_LONG)
          .show();
      return false;
    } else if (pinInput.getText().toString().length() < 4) {
      Toast.makeText(context, "Su pin debe tener 4 caracteres.", Toast.LENGTH_LONG)
          .show();
      return false;
    } else {
      return true;
    }
  }

  public void setAuthActivity(AuthActivity authActivity) {
    this.authActivity = authActivity;
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    switch (id) {
      case R.id.btnCreatePin:
        submitPin();
        break;

      // Both the button and its container are listened to, so a tap anywhere in the container also
      // opts out.
      case R.id.btnNotPin:
      case R.id.not_pin_button_container:
        skipPin();
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The container's context is kept for the toasts that validatePins shows.
    context = container.getContext();
    rootView = inflater.inflate(R.layout.fragment_pin_create, container, false);

    pinInput = (EditText) rootView.findViewById(R.id.inputPin);
    pinConfirmInput = (EditText) rootView.findViewById(R.id.inputPinConfirm);
    createPinButton = (Button) rootView.findViewById(R.id.btnCreatePin);
    notPinContainer = (RelativeLayout) rootView.findViewById(R.id.not_pin_button_container);
    notPinButton = (Button) rootView.findViewById(R.id.btnNotPin);

    bindListeners();

    return rootView;
  }

}
