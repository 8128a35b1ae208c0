/*
 * Posts a SOAP envelope over HTTP on a background thread and hands the answer to a SoapCallback on
 * the UI thread. The constructor fixes the endpoint. execute() passes the envelope and an optional
 * session token, and doInBackground picks a client, sends the POST and returns the body. A normal
 * return reaches onPostExecute and onSuccess. Any exception cancels the task, so onCancelled
 * delivers the exception message to onError.
 */
package cl.sii.boletadehonorariosdigital.soap;

import android.os.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SoapTask extends AsyncTask<String, Void, String> {

    private final MediaType mediaType;
    private final String url;
    private final SoapCallback callback;

    public SoapTask(SoapCallback callback, String url) {
        this.callback = callback;
        // The setting "sii.ws.base" (a system property) points the requests at another server,
        // keeping each path; without it the addresses given by the caller stay as they are.
        String base = System.getProperty("sii.ws.base");
        this.url = base == null ? url : url.replaceFirst("^https?://[^/]+", base);
        mediaType = MediaType.parse("text/xml; charset=utf-8");
    }

    // Client for the web-service host: the server's certificate is checked against the
    // platform's trusted authorities, and the host name against that certificate
    private static OkHttpClient createVerifiedClient() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            factory.init((KeyStore) null);
            final TrustManager[] trustManagers = factory.getTrustManagers();

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
            builder.hostnameVerifier(OkHostnameVerifier.INSTANCE);
            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String doInBackground(String... params) {

        String soapBody = params[0];

        try {
            // Both recipient elements are rewritten to hold one space only when the name element
            // is self-closing. A self-closing address on its own stays unchanged.
            if (soapBody.contains("<nombreDestinatario />")) {
                soapBody = soapBody.replace("<nombreDestinatario />", "<nombreDestinatario> </nombreDestinatario>");
                soapBody = soapBody.replace("<domicilioDestinatario />", "<domicilioDestinatario> </domicilioDestinatario>");
            }

            OkHttpClient client = null;

            // The test uses the possibly rewritten URL, so a base without that host text gets the
            // default client. A new client is built for every request.
            if (url.contains("webservices.example")) {
                client = SoapTask.createVerifiedClient();
            } else {
                client = new OkHttpClient();
            }

            RequestBody requestBody = RequestBody.create(mediaType, soapBody);

            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(requestBody);

            if (params.length > 1 && params[1] != null) {
                // With no second argument, or a null one, the request carries no cookie.
                builder.addHeader("cookie", "TOKEN=" + params[1]);
            }

            Request requestData = builder.build();
            Response response = client.newCall(requestData).execute();

            return response.body().string();

        } catch (Exception e) {
            e.printStackTrace();
            // A failed call is cancelled, so its message reaches onCancelled and the callback's
            // onError, not onSuccess.
            cancel(false);
            return e.getMessage();
        }
    }

    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);

        // Runs on the UI thread in place of onPostExecute once cancel was called. The result is
        // the exception message, which may be null.
        callback.onError(result);
    }

    @Override
    protected void onPostExecute(String result) {

        callback.onSuccess(result);
    }
}
