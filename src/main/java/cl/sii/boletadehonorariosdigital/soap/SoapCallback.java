/*
 * Receives the outcome of one SOAP call: the response body, or an error message.
 */
package cl.sii.boletadehonorariosdigital.soap;

public interface SoapCallback {

    void onSuccess(String content);
    void onError(String content);
}
