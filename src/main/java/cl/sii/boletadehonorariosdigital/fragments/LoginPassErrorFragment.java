/*
 * Shows the wrong-password screen and returns to the login screen when the user taps the retry
 * area. The retry target is a LinearLayout used as a button. Its clicks reach onClick, which calls
 * showLoginFragment on the AuthActivity, so setAuthActivity has to run before the user can tap it.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cl.sii.boletadehonorariosdigital.Activities.AuthActivity;
import cl.sii.boletadehonorariosdigital.R;

/**
 * Fragmento de muestra si la contraseña ingresada es incorrecta
 */
public class LoginPassErrorFragment extends Fragment implements View.OnClickListener {
  /* Actividad principal de autorizacion */
  private AuthActivity authActivity;
  private View rootView;
  private LinearLayout tryAgainButton;

  public void setAuthActivity(AuthActivity authActivity) {
    this.authActivity = authActivity;
  }

  @Override
  public void onClick(View view) {

    // Only the retry id is handled; a click from any other view registered here would do nothing.
    int id = view.getId();
    switch (id) {
      case R.id.try_again_button:
        authActivity.showLoginFragment();
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    container.getContext();
    rootView = inflater.inflate(
        R.layout.fragment_login_pass_error, container, false);

    // The view with this id must be a LinearLayout in this layout, or the cast throws
    // ClassCastException.
    tryAgainButton = (LinearLayout) rootView.findViewById(R.id.try_again_button);
    tryAgainButton.setOnClickListener(this);


    return rootView;
  }
}
