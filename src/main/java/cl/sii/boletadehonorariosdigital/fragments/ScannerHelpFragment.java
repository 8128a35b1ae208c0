/*
 * Shows the barcode scanning help screen and opens the scanner from its button. onCreateView sets
 * the title and header visibility through ScreenState and registers the button. onClick starts a
 * ZXing IntentIntegrator scan with ScannerActivity as the capture screen, limited to
 * one-dimensional barcode formats. The scan is started from the MainActivity rather than from this
 * fragment, so the scan result is delivered to that activity.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.Activities.ScannerActivity;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;

import com.google.zxing.integration.android.IntentIntegrator;

public class ScannerHelpFragment extends Fragment implements MainActivity.MainActivityAware, View.OnClickListener {
  private View rootView;
  private View scanButton;

  private MainActivity mainActivity;

  /**
   * Uses the activity given to attachActivity if there is one. Otherwise it casts getActivity()
   * once and caches it, which requires the host to be a MainActivity.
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

  private void openScanner() {
    IntentIntegrator integrator = new IntentIntegrator(this.getMainActivity());

    // Leaves the screen free to rotate while scanning.
    integrator.setOrientationLocked(false);
    integrator.setCaptureActivity(ScannerActivity.class);
    integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
    integrator.initiateScan();
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();

    switch (id) {
      case R.id.scan_button:
        openScanner();
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    container.getContext();

    rootView = inflater.inflate(R.layout.fragment_scanner_help, container, false);

    // The title is set only when ScreenState has a title view. The visibility calls below run in
    // every case.
    if(ScreenState.getTitleView() != null) {
      ScreenState.setTitleText("Verificar Boleta");
    }

    scanButton = rootView.findViewById(R.id.scan_button);
    scanButton.setOnClickListener(this);

    ScreenState.showHeaderLayout();
    ScreenState.hideToolbarLayout();
    ScreenState.hideBackButton();
    ScreenState.hideInfoView();
    ScreenState.hideTabLayout();

    return rootView;
  }
}
