/*
 * Shows a switch that turns the app PIN on or off, and applies a change only after the user
 * confirms it. onCreateView sets up the header through ScreenState, sets the switch from
 * MainApplication.isPinEnabled and listens for changes. onCheckedChanged compares the new position
 * with the stored setting. On "Si" it saves the setting and logs out through the MainActivity; on
 * "No" it puts the switch back to the stored value.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.MainApplication;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;

public class PreferencesFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, MainActivity.MainActivityAware {

  private Context context;

  private Switch preferenceSwitch;
  private View rootView;

  private MainActivity mainActivity;
  private MainApplication app;

  /**
   * Uses the activity given to attachActivity if there is one. Otherwise it falls back to
   * getActivity() once and caches it; the cast requires the host to be a MainActivity.
   */
  public MainActivity getMainActivity() {
    if(this.mainActivity == null) {
      this.mainActivity = (MainActivity) getActivity();
    }

    return this.mainActivity;
  }

  @Override
  public void attachActivity(MainActivity activity) {
    this.mainActivity = activity;
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
    // The comparison keeps the dialog from opening when the switch is set to the value already
    // stored. Both the initial setChecked in onCreateView and the reset in the "No" handler reach
    // this point with equal values.
    if (isChecked != app.isPinEnabled(this.context)) {

      AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

      builder.setMessage("Al cambiar la configuración deberá volver a ingresar sus datos.\n¿Está seguro que desea continuar?");
      // The dialog cannot be dismissed without an answer; otherwise the switch could be left
      // showing a value that was never saved.
      builder.setCancelable(false);

      builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          // The new setting is saved before logout, so the user signs in again under it, as the
          // dialog message warns.
          app.setUsePin(isChecked, context);
          getMainActivity().logout();
        }
      });

      builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          preferenceSwitch.setChecked(app.isPinEnabled(context));
        }
      });

      builder.show();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    context = container.getContext();
    rootView = inflater.inflate(R.layout.fragment_preferences, container, false);

    ScreenState.setTitleText("Preferencias");
    ScreenState.hideBackButton();
    ScreenState.hideErrorText();
    ScreenState.hideInfoView();
    ScreenState.hideTabLayout();
    ScreenState.hideToolbarLayout();
    ScreenState.hideStatusText();

    // app must be set before the listener fires, because onCheckedChanged reads it.
    app = (MainApplication)context.getApplicationContext();

    preferenceSwitch = (Switch) rootView.findViewById(R.id.switch_button);
    // The listener is registered before setChecked, so the initial setChecked also calls
    // onCheckedChanged. The equality check there keeps it from opening a dialog.
    preferenceSwitch.setOnCheckedChangeListener(this);
    preferenceSwitch.setChecked(app.isPinEnabled(context));

    return rootView;
  }
}
