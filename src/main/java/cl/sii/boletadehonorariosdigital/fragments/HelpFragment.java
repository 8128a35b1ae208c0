/*
 * Shows the help page in a WebView, with a progress bar until loading finishes. A WebChromeClient
 * checks the elapsed time on each progress update: once progress reaches 100 the WebView replaces
 * the loader, but if the page is still incomplete more than 10 seconds after onCreateView began,
 * loading stops and a connection error is shown. When the host is not MainActivity, that error
 * also opens AuthActivity and finishes the current activity.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cl.sii.boletadehonorariosdigital.Activities.AuthActivity;
import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;

import java.util.Date;

public class HelpFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback,
        MainActivity.MainActivityAware {

    private Context context;
    private ProgressBar loader;
    private View root;
    private WebView helpWebView;

    @Override
    public void attachActivity(MainActivity activity) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = container.getContext();

        // In BlankActivity the main screen's views may not exist, so they are left alone there.
        if (ScreenState.getTitleView() != null) {
            // In BlankActivity the main screen's views may not exist, so they are left alone
            // there; otherwise the title is set and the tabs, toolbar, status and info views are
            // hidden.
            ScreenState.setTitleText("Ayuda");

            ScreenState.resetScreen();
            ScreenState.hideErrorText();
            ScreenState.hideInfoView();
            ScreenState.hideTabLayout();
            ScreenState.hideToolbarLayout();
            ScreenState.hideStatusText();
        }

        root = inflater.inflate(R.layout.fragment_help, container, false);
        final Long startTime = new Date().getTime();

        helpWebView = (WebView) root.findViewById(R.id.webview_help);
        loader = (ProgressBar) root.findViewById(R.id.loader_help);

        helpWebView.setWebChromeClient(new WebChromeClient() {
            Long lastProgressTime = 0L;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                lastProgressTime = new Date().getTime();
                // Stop loading when the page is still incomplete after more than 10 seconds

                if (newProgress < 100) {
                    // Whole seconds since the view was created, rounded down: 10900 ms gives 10
                    // and loading goes on, 11200 ms gives 11 and loading stops. The check happens
                    // only when a progress update arrives.
                    Long duration = (lastProgressTime - startTime) / 1000;

                    if (duration > 10)
                    {
                        view.stopLoading();
                        showConnectionError();
                    }
                }

                if (newProgress >= 100) {
                    showContent(true);
                }
            }
        });

        helpWebView.loadUrl("http://help.example/acercade-movil.html");

        return root;
    }

    private void showConnectionError() {
        Toast.makeText(context, "No se ha podido establecer una conexión con el servidor.", Toast.LENGTH_LONG).show();
        // Inside MainActivity only the toast is shown; elsewhere the user is sent to AuthActivity,
        // and an IllegalStateException from starting it or finishing the activity is caught and
        // dropped.
        if (!(getActivity() instanceof MainActivity)) {
            Intent intent = new Intent(context, AuthActivity.class);

            try {
                startActivityForResult(intent, 1);
                getActivity().finish();
            } catch (IllegalStateException exception) {
                exception.getMessage();
            }
        }
    }

    private void showContent(boolean visible) {
        // Exactly one of the WebView and the loader is visible at a time.
        helpWebView.setVisibility(visible ? View.VISIBLE : View.GONE);
        loader.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

}
