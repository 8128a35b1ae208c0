/*
 * Issues one real boleta through BoletaSoapClient so that tests can start from data the service
 * already holds. seed chains three asynchronous calls: login, then validateSender with the token,
 * then insertBoleta with the emitter built from the validateSender reply and the same token. The
 * seeder is the client's callback, so each reply lands in a map keyed by the method name. Each
 * step blocks in await until its key appears, which keeps the calls in that order. The folio the
 * service returns travels back in the boleta's observacion.
 */
package cl.sii.boletadehonorariosdigital;

import android.content.Context;

import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.modelo.Prestacion;
import cl.sii.boletadehonorariosdigital.servicio.BoletaSoapClient;
import cl.sii.boletadehonorariosdigital.servicio.ServiceCallback;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static cl.sii.boletadehonorariosdigital.AppTestSupport.waitFor;
import static org.junit.Assert.assertNotEquals;

/**
 * Issues a boleta in the stand-in through the app's own client, as the emission screens build it:
 * login, validateSender for the emitter's profile, then insertBoleta.
 */
final class BoletaSeeder implements ServiceCallback {
    /**
     * Replies keyed by the callback's clave, which the code looks up by the client method name. An
     * entry holds a String (message, token or folio, or "FAIL" on error) or a HashMap<String,
     * String> answer. Only the callback thread writes it, and await reads it.
     */
    private final HashMap<String, Object> replies = new HashMap<>();

    /** Issues a boleta from rut-dv (password clave123) to the receptor, one prestación per amount. */
    static BoletaHonorarios seed(Context context, String rut, String dv, String rutReceptor, String dvReceptor,
                                 String nombres, int year, int month, String... montos) {
        BoletaSeeder s = new BoletaSeeder();
        BoletaSoapClient client = new BoletaSoapClient(s, context);
        try {
            client.login(rut, dv, "clave123");
            // The token from login is the one both later calls pass on, so login must finish
            // before either of them is sent.
            String token = (String) s.await("login");
            client.validateSender(rut, dv, token);
            @SuppressWarnings("unchecked")
            Receptor emitter = new Receptor((HashMap<String, String>) s.await("validateSender"), "clave123");
            BoletaHonorarios boleta = new BoletaHonorarios();
            boleta.setRutEmisor(rut);
            boleta.setGlosaActividad(dv);
            boleta.setRutReceptor(rutReceptor);
            boleta.setDvReceptor(dvReceptor);
            boleta.setNombres(nombres);
            boleta.setGlosaDireccion("");
            ArrayList<Prestacion> prestaciones = new ArrayList<>();
            // Each amount becomes one prestación, named by its 1-based position; for example,
            // montos ("1000", "5") give "Servicio 1" for 1000 and "Servicio 2" for 5.
            for (int i = 0; i < montos.length; i++) prestaciones.add(new Prestacion("Servicio " + (i + 1), montos[i]));
            boleta.setPrestaciones(prestaciones);
            boleta.setTipoRenta(1);
            Calendar atencion = Calendar.getInstance();
            // Calendar months are zero-based, so month 3 becomes MARCH. The day is fixed at the
            // 15th, so every seeded boleta falls in the middle of the requested month.
            atencion.set(year, month - 1, 15);
            boleta.setFechaAtencion(atencion);
            boleta.calcularSobreTasa(emitter, null);
            boleta.calcularMontos();
            client.insertBoleta(emitter, boleta, token);
            // insertBoleta answers through onMensaje with the folio, or through onError, which
            // stores "FAIL" and makes the assertion below stop the test.
            String folio = (String) s.await("insertBoleta");
            assertNotEquals("FAIL", folio);
            // The folio is kept in observacion, so callers can read the issued number from the
            // returned boleta.
            boleta.setObservacion(folio);
            return boleta;
        } catch (android.accounts.NetworkErrorException e) {
            // The network exception is rethrown unchecked, so test methods calling seed need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Blocks until the callback has stored this method's reply, then removes the entry, so each
     * key is read once per call.
     */
    private Object await(String method) {
        waitFor(() -> replies.containsKey(method));
        return replies.remove(method);
    }

    @Override public void onMensaje(String clave, String mensaje) { replies.put(clave, mensaje); }
    @Override public void onMapaRespuesta(String clave, String texto, HashMap<String, String> map) { replies.put(clave, map); }
    /**
     * An error on any step stores "FAIL" under that step's key, which also ends the matching
     * await.
     */
    @Override public void onError(String clave) { replies.put(clave, "FAIL"); }
    @Override public void onDatosRecibidos(String clave, String[] datos) { }
    @Override public void onListaResultados(String clave, List<String[]> resultados) { }
    @Override public void onCompletado(String clave) { }
    @Override public void onBoletaObtenida(String clave, BoletaHonorarios boleta) { }
    @Override public void onBoletasObtenidas(String clave, ArrayList<BoletaHonorarios> lista) { }
}
