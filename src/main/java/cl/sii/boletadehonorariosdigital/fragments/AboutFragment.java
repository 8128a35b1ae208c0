/*
 * Shows an about page in a WebView while a progress bar stands in until the page reports full
 * progress. onCreateView sets the shared screen chrome through ScreenState, inflates the layout,
 * records the start time and installs a WebChromeClient. Each progress update from that client
 * either stops the load and shows a toast once more than ten seconds have passed, or shows the
 * page when progress reaches 100.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;

import java.util.Date;

public class AboutFragment extends Fragment implements MainActivity.MainActivityAware {



    public AboutFragment() {
    }
    private View rootView;
    private WebView webView;
    /**
     * Taken from the container in onCreateView, so showConnectionError needs onCreateView to have
     * run first.
     */
    private Context context;
    private ProgressBar progressBar;

    @Override
    public void attachActivity(MainActivity mainActivity) {

    }

    private void showConnectionError() {
        Toast.makeText(context,"No se ha podido establecer una conexión con el servidor.", Toast.LENGTH_LONG).show();
    }



    /**
     * true shows the page and hides the loader; false does the reverse.
     */
    private void setContentVisible(boolean visible){
        webView.setVisibility(visible? View.VISIBLE : View.GONE);
        progressBar.setVisibility(visible? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        context = container.getContext();
        ScreenState.setTitleText("Acerca de esta aplicación");
        ScreenState.hideBackButton();
        ScreenState.hideErrorText();


        ScreenState.hideInfoView();
        ScreenState.hideTabLayout();

        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // Milliseconds since the epoch, read by the progress callback below to measure elapsed
        // time.
        final Long startTime = new Date().getTime();

        webView = (WebView) rootView.findViewById(R.id.webview_about);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loader_about);

        webView.setWebChromeClient(new WebChromeClient() {
            Long lastUpdate=0L;
            @Override
            public void onProgressChanged(WebView view, int progress) {
                lastUpdate=new Date().getTime();

                // give up when loading takes more than ten seconds
                long secondsSpend=(lastUpdate-startTime)/1000L;
                // Integer division truncates, so 10999 ms counts as 10 seconds and does not
                // trigger. The check runs only when a progress update arrives.
                if (progress < 100 && secondsSpend >10){
                    view.stopLoading();
                    showConnectionError();
                }

                // The timeout branch applies only below 100, so it and this line never both act in
                // the same call.
                if (progress >=100) setContentVisible(true);
            }
        });


        webView.loadUrl("http://docs.example/acercade-movil.html");

        return rootView;
    }

}
