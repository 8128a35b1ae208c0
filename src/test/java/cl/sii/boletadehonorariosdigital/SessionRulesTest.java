/*
 * Checks the rules around the session. These cover the RUT check digit and format, and when a
 * Receptor counts as authorized or valid. They also cover the PIN-keyed SecureStore and how
 * MainApplication stores and reloads the user with the PIN off or on. The last test checks the
 * SOAP client's login and sender-check replies. That test talks to the test server through
 * Recorder, which queues every callback in arrival order so that next can read them one at a time.
 */
package cl.sii.boletadehonorariosdigital;

import cl.sii.boletadehonorariosdigital.auth.UserSession;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.servicio.BoletaSoapClient;
import cl.sii.boletadehonorariosdigital.servicio.ServiceCallback;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;
import cl.sii.boletadehonorariosdigital.storage.SecureStore;
import cl.sii.boletadehonorariosdigital.util.RutFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest extends AppTestSupport {

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    /** Records what the client hands to its listener, as "method:value". */
    static class Recorder implements ServiceCallback {
        /**
         * Kept in arrival order; next removes the oldest entry.
         */
        final List<String> got = new ArrayList<>();
        HashMap<String, String> map;

        public void onError(String clave) { got.add("error:" + clave); }
        public void onDatosRecibidos(String clave, String[] datos) { got.add("datos:" + clave); }
        public void onListaResultados(String clave, List<String[]> r) { got.add("lista:" + clave); }
        public void onCompletado(String clave) { got.add("completado:" + clave); }
        /**
         * Messages and maps are recorded as clave and text, for example "login:FAIL", rather than
         * by callback name.
         */
        public void onMensaje(String clave, String mensaje) { got.add(clave + ":" + mensaje); }
        public void onBoletaObtenida(String clave, BoletaHonorarios b) { got.add("boleta:" + clave); }
        public void onMapaRespuesta(String clave, String texto, HashMap<String, String> r) {
            got.add(clave + ":" + texto);
            // Only the latest map is kept; each sender check replaces it.
            map = r;
        }
        public void onBoletasObtenidas(String clave, ArrayList<BoletaHonorarios> l) { got.add("boletas:" + clave); }

        String next() {
            // Callbacks arrive asynchronously, so next polls until one is queued.
            waitFor(() -> !got.isEmpty());
            return got.remove(0);
        }
    }

    /**
     * Every receptor gets nombre JUAN; only the rut, dv and identificador vary.
     */
    private static Receptor receptor(String rut, String dv, String identificador) {
        HashMap<String, String> datos = new HashMap<>();
        datos.put("rut", rut);
        datos.put("dv", dv);
        datos.put("nombre", "JUAN");
        return new Receptor(datos, identificador);
    }

    @Test
    public void rutCheckDigitAndFormat() {
        assertTrue(RutFormatter.isValidRut("11111111", "1"));
        // The check digit K is accepted in either case.
        assertTrue(RutFormatter.isValidRut("10000013", "K"));
        assertTrue(RutFormatter.isValidRut("10000013", "k"));
        assertTrue(RutFormatter.isValidRut("12345678", "5"));
        assertFalse(RutFormatter.isValidRut("11111111", "2"));
        assertFalse(RutFormatter.isValidRut("10000013", "0"));
        // The last character is taken as the check digit and the rest is grouped by thousands, so
        // "111111111" becomes 11.111.111-1. An existing dash is not doubled, and a single
        // character comes back unchanged.
        assertEquals("11.111.111-1", RutFormatter.formatRut("111111111"));
        assertEquals("10.000.013-K", RutFormatter.formatRut("10000013K"));
        assertEquals("1.234-5", RutFormatter.formatRut("1234-5"));
        assertEquals("7", RutFormatter.formatRut("7"));
    }

    @Test
    public void receptorAuthorizationAndValidity() {
        Receptor r = receptor("11111111", "1", "clave123");
        assertTrue(r.isRutValido());
        // A new Receptor is not authorized; among the states tried, only "1" authorizes.
        assertFalse(r.isAutorizado());
        r.setEstadoAutorizacion("-1");
        assertFalse(r.isAutorizado());
        r.setEstadoAutorizacion("");
        assertFalse(r.isAutorizado());
        r.setEstadoAutorizacion("1");
        assertTrue(r.isAutorizado());
        // Validity needs a non-empty rut and dv and a non-null identificador.
        assertFalse(receptor(null, "1", "clave123").isRutValido());
        assertFalse(receptor("", "1", "clave123").isRutValido());
        assertFalse(receptor("11111111", "", "clave123").isRutValido());
        assertFalse(receptor("11111111", "1", null).isRutValido());
    }

    @Test
    public void secureStoreRoundTripOnlyUnderTheSamePin() {
        SecureStore store = new SecureStore(app);
        store.writeValue("authUser", "{\"rut\":\"11111111\"}", "4321");
        // The raw stored text must not hold the RUT in plain form.
        assertFalse(store.readRaw("authUser").contains("11111111"));
        assertEquals("{\"rut\":\"11111111\"}", store.readValue("authUser", "4321"));
        // A different PIN and a missing key both read as null rather than throwing.
        assertNull(store.readValue("authUser", "1234"));
        assertNull(store.readValue("missing", "4321"));
    }

    @Test
    public void pinRulesAndStoredSession() {
        // No setting exists at first; isPinEnabled answers false and leaves "0" stored.
        assertNull(app.getUsePinSetting(app));
        assertFalse(app.isPinEnabled(app));
        assertEquals("0", app.getUsePinSetting(app));
        app.setPin("4321");
        // While the PIN is off, getPin answers "1234" whatever was set in memory.
        assertEquals("1234", app.getPin(app));

        // With the PIN off the user is stored under "1234"; one without a valid RUT is refused.
        app.saveAuthData(app, receptor("", "1", "clave123"));
        // The receptor without a valid RUT is not stored, so nothing loads.
        assertNull(app.getAuthData(app));
        app.saveAuthData(app, receptor("11111111", "1", "clave123"));
        app.logout();
        // logout keeps the stored user, which still loads under "1234".
        assertEquals("11111111", app.getAuthData(app).rut);
        assertEquals("11111111", new UserSession(app).loadUser("1234").rut);

        // With the PIN on, the user loads only under the PIN in memory.
        app.setUsePin(true, app);
        app.savePin("4321", app);
        app.saveAuthData(app, receptor("22222222", "2", "clave123"));
        // With the PIN on, getPin returns the saved PIN.
        assertEquals("4321", app.getPin(app));
        app.clearSession(true);
        app.clearStoredSession(app);
        app.setPin("0000");
        // The stored user loads only under the PIN in memory: "0000" gives null, "4321" gives the
        // user.
        assertNull(app.getAuthData(app));
        app.setPin("4321");
        assertEquals("22222222", app.getAuthData(app).rut);

        app.clearStoredSession(app);
        // After this call the raw entry, the loaded user and the token are all gone.
        assertNull(new SecureStore(app).readRaw("authUser"));
        assertNull(app.getAuthData(app));
        assertNull(app.getToken());
    }

    @Test
    public void soapClientLoginAndEmitterCheckHandlers() throws Exception {
        Recorder rec = new Recorder();
        BoletaSoapClient client = new BoletaSoapClient(rec, app);
        client.login("11111111", "1", "mala");
        // A wrong password comes back as the message FAIL under clave login.
        assertEquals("login:FAIL", rec.next());
        client.login("10000013", "k", "clave123");
        String token = rec.next();
        // A good login gives a 32-character uppercase hex token; substring(6) below strips the
        // "login:" prefix.
        assertTrue(token, token.matches("login:[0-9A-F]{32}"));

        client.validateSender("10000013", "k", token.substring(6));
        assertEquals("validateSender:OK. Consulta realizada con exito.", rec.next());
        // A known sender gets S, with its name, the dv upper-cased from the k that was sent, and
        // its comuna code.
        assertEquals("S", rec.map.get("respuesta"));
        assertEquals("ANA LUISA TORRES VERA", rec.map.get("nombre"));
        assertEquals("K", rec.map.get("dv"));
        assertEquals("13123", rec.map.get("direccion_codigo_comuna"));
        client.validateSender("33333333", "3", token.substring(6));
        rec.next();
        // An unknown sender still gets an answer, with respuesta N.
        assertEquals("N", rec.map.get("respuesta"));

        // Without a token the service answers with a SOAP fault, which must reach onError.
        client.validateSender("11111111", "1", null);
        assertEquals("error:validateSender", rec.next());
        // The fault causes onError and nothing else is queued.
        assertTrue(rec.got.isEmpty());
    }
}
