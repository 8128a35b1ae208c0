/*
 * Drives the SOAP client's reply handlers with no network. Each test first calls a real request
 * method so the client picks the handler for that request. It then hands canned envelopes straight
 * to onSuccess or onError. The test is itself the listener, and keep records only the latest
 * callback with its clave and payload, so each assertion reads what the last reply produced. Rows
 * come from fixed templates, so only the dates, the retention flag and the status vary between
 * cases.
 */
package cl.sii.boletadehonorariosdigital;

import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.servicio.BoletaSoapClient;
import cl.sii.boletadehonorariosdigital.servicio.ServiceCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The client's list, detail and totals handlers, fed the service's replies directly after a real
 * request method chose the handler (that request's own answer is never delivered: the main looper
 * is not idled).
 */
@RunWith(RobolectricTestRunner.class)
public class ListHandlersTest extends AppTestSupport implements ServiceCallback {

    /**
     * The emitted list compares its description to this text exactly, so a shortened "OK" counts
     * as a failure.
     */
    private static final String OK = "OK. Consulta realizada con exito.";
    /**
     * The latest callback's name, its clave and its payload (a list, a boleta, a message or a
     * map). All three are null after reply until some callback runs.
     */
    private String call, clave;
    private Object value;
    /**
     * Built once per test; the handler it uses stays the one chosen by the last request method
     * called.
     */
    private final BoletaSoapClient client = new BoletaSoapClient(this, RuntimeEnvironment.getApplication());

    private void keep(String call, String clave, Object value) {
        this.call = call;
        this.clave = clave;
        this.value = value;
    }

    @Override public void onError(String c) { keep("onError", c, null); }
    @Override public void onDatosRecibidos(String c, String[] d) { keep("onDatosRecibidos", c, d); }
    @Override public void onListaResultados(String c, List<String[]> r) { keep("onListaResultados", c, r); }
    @Override public void onCompletado(String c) { keep("onCompletado", c, null); }
    @Override public void onMensaje(String c, String m) { keep("onMensaje", c, m); }
    @Override public void onBoletaObtenida(String c, BoletaHonorarios b) { keep("onBoletaObtenida", c, b); }
    /**
     * Only the map is kept; the text argument is dropped.
     */
    @Override public void onMapaRespuesta(String c, String t, HashMap<String, String> r) { keep("onMapaRespuesta", c, r); }
    @Override public void onBoletasObtenidas(String c, ArrayList<BoletaHonorarios> l) { keep("onBoletasObtenidas", c, l); }

    /** Feeds a reply whose ns2:response holds the given parts. */
    private void reply(String... parts) {
        // Clearing the record before delivery is what lets assertNull(call) mean the reply reached
        // no callback at all.
        keep(null, null, null);
        // The parts are wrapped in ns2:response inside a SOAP 1.1 body, which is where the
        // handlers read their status and rows.
        client.onSuccess("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:r xmlns:ns2=\"x\">"
                + "<ns2:response>" + String.join("", parts) + "</ns2:response></ns2:r></S:Body></S:Envelope>");
    }

    private static String status(String codigo, String descripcion) {
        return "<codigo>" + codigo + "</codigo><descripcion>" + descripcion + "</descripcion>";
    }

    /**
     * Every row is boleta 7 for MARIA, with 200000 total and 169500 net. The tag decides which
     * list it belongs to.
     */
    private static String row(String tag, String emision, String atencion, String retiene) {
        return "<" + tag + "><bheNumBoleta>7</bheNumBoleta><bheFechaHoraEmision>" + emision + "</bheFechaHoraEmision>"
                + "<bheFechaAtencion>" + atencion + "</bheFechaAtencion><bheNombre>MARIA</bheNombre>"
                + "<bheHonorariosTotal>200000</bheHonorariosTotal><bheHonorariosLiquidos>169500</bheHonorariosLiquidos>"
                + "<bheRetieneEmisor>" + retiene + "</bheRetieneEmisor></" + tag + ">";
    }

    /**
     * Fails unless the last callback was the boleta list, so an error or a message cannot pass as
     * an empty list.
     */
    private int listed() {
        assertEquals("onBoletasObtenidas", call);
        return ((List<?>) value).size();
    }

    @Test
    public void listHandlersKeepRowsOnlyOnTheirSuccessMarker() throws Exception {
        String emitted = row("dataBheUltBolEmitidas", "05/03/2024 14:30", "04/03/2024", "N");
        client.getLastItemsList("22222222", "2", "T");
        // Both identical rows come back, so rows are not deduplicated.
        reply(status("0", OK), emitted, emitted);
        assertEquals(2, listed());
        // Emitted boletas need the exact description; a codigo with 0 is not enough.
        reply(status("0", "OK"), emitted);
        // A failed marker still delivers onBoletasObtenidas, only with an empty list.
        assertEquals(0, listed());

        String received = row("dataBheUltBolRecibidas", "05/03/2024 14:30", "04/03/2024", "N");
        client.getLastReceivedItems("11111111", "1", "T");
        // Each row's comuna is looked up from the start of the list, whatever the row before.
        reply(status("10", "Consulta"), received.replace("</bheNombre>", "</bheNombre><cmnaCodigo>13101</cmnaCodigo>"),
                received.replace("</bheNombre>", "</bheNombre><cmnaCodigo>5101</cmnaCodigo>"));
        // For received boletas, codigo 10 with the description "Consulta" counts as success.
        // Further down, codigo 1 with the full OK text yields no rows.
        assertEquals(2, listed());
        // getBloque carries bheNombre, and getCodigoActividad carries the comuna name resolved
        // from cmnaCodigo: 13101 gives Santiago, 5101 gives Valparaíso.
        assertEquals("MARIA", ((List<BoletaHonorarios>) value).get(0).getBloque());
        assertEquals("Santiago", ((List<BoletaHonorarios>) value).get(0).getCodigoActividad());
        assertEquals("Valparaíso", ((List<BoletaHonorarios>) value).get(1).getCodigoActividad());
        reply(status("1", OK), received);
        assertEquals(0, listed());
        // A lost connection reaches the listener: as an error here, as a message on the month list.
        client.onError("timeout");
        // The handler still chosen by getLastReceivedItems decides how a transport error is
        // reported.
        assertEquals("onError", call);
        assertEquals("getLastReceivedItems", clave);

        client.getItemsByMonth("22222222", "2", "T", "03", "2024");
        reply(status("0", OK), row("dataBoletasMesAnno", "05/03/2024 14:30", "04/03/2024", "N"));
        assertEquals(1, listed());
        // With no codigo/descripcion block, the month handler calls nothing, so call stays null.
        reply(row("dataBoletasMesAnno", "05/03/2024 14:30", "04/03/2024", "N"));
        assertNull(call);
        client.onError("timeout");
        // For the month list, the same transport error arrives as onCompletado rather than
        // onError.
        assertEquals("onCompletado", call);

        // A SOAP fault (a bad token) or a reply that is not XML is an error of the request.
        client.getLastReceivedItems("11111111", "1", "T");
        // The fault elements alone, even inside ns2:response, are enough for onError under the
        // request's clave.
        reply("<faultcode>S:Client</faultcode><faultstring>Missing or invalid TOKEN cookie</faultstring>");
        assertEquals("onError", call);
        assertEquals("getLastReceivedItems", clave);
        // A plain transport message that is not XML also ends in onError.
        client.onSuccess("Failed to connect to /127.0.0.1");
        assertEquals("onError", call);
    }

    /** A request to a port where nothing listens fails in transport, as with no server in reach. */
    @Test
    public void aFailedCallReachesTheListenerOfItsRequest() throws Exception {
        // Binding port 0 lets the system choose a free port. Closing the socket at once leaves
        // nothing listening there, so connections are refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The requests below take their base address from this property, so every call fails in
        // transport.
        System.setProperty("sii.ws.base", "http://127.0.0.1:" + closed);
        try {
            client.getItemsByMonth("22222222", "2", "T", "03", "2024");
            // The request runs asynchronously, so the test polls until a callback has been
            // recorded.
            waitFor(() -> call != null);
            assertEquals("onCompletado", call);
            // Resetting here means the next wait sees only the second request's callback.
            keep(null, null, null);
            client.getLastItemsList("22222222", "2", "T");
            waitFor(() -> call != null);
            assertEquals("onError", call);
            assertEquals("getLastItemsList", clave);
        } finally {
            // Restores the test server's address even when an assertion fails, so later tests
            // still reach it.
            System.setProperty("sii.ws.base", server.baseUrl());
        }
    }

    @Test
    public void detailsParseBothDateFormatsAndTheRetentionType() throws Exception {
        // Both date forms are compared through one minute-precision pattern, so the seconds of the
        // dashed form drop out.
        SimpleDateFormat minute = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        client.getDetailsFromBoleta("22222222", "2", "11111111", "1", "7", "T");
        // This header uses yyyy-MM-dd HH:mm:ss dates and flag N, which maps to tipoRenta 1. Each
        // dataBheDetalle becomes one prestacion with its description and amount as text.
        reply(status("0", OK), row("cabecera", "2024-03-05 14:30:00", "2024-03-04 00:00:00", "N"),
                "<dataBheDetalle><dBhePrestacion>Asesoria</dBhePrestacion><dBheValor>200000</dBheValor></dataBheDetalle>");
        BoletaHonorarios boleta = (BoletaHonorarios) value;
        assertEquals("05/03/2024 14:30", minute.format(boleta.getFechaEmision().getTime()));
        assertEquals("04/03/2024", boleta.getFechaAtencionTexto());
        assertEquals(1, boleta.getTipoRenta());
        assertEquals("Asesoria", boleta.getPrestaciones().get(0).getDescripcion());
        assertEquals("200000", boleta.getPrestaciones().get(0).getMonto());

        // The dd/MM/yyyy form with flag S parses the same way and gives tipoRenta 2; no detail
        // element is needed.
        reply(status("0", OK), row("cabecera", "06/03/2024 09:05", "01/02/2024", "S"));
        boleta = (BoletaHonorarios) value;
        assertEquals("06/03/2024 09:05", minute.format(boleta.getFechaEmision().getTime()));
        assertEquals("01/02/2024", boleta.getFechaAtencionTexto());
        assertEquals(2, boleta.getTipoRenta());

        // The detail needs codigo exactly 0; the barcode lookup shares the handler.
        client.findBoletaByBarcode("22222222000001ABCDEF", "T");
        // Codigo 10 is refused here, even with the full OK text.
        reply(status("10", OK), row("cabecera", "06/03/2024 09:05", "01/02/2024", "S"));
        assertEquals("findBoletaByBarcode", clave);
        // Only onMensaje stores a String, so the failure is the message FAIL under the barcode
        // request's clave.
        assertEquals("FAIL", value);
    }

    @Test
    public void totalsByMonthGiveOneRowPerMonthOnTheirSuccessMarker() throws Exception {
        client.fetchTotalByMonths("22222222", "2", "T", "", "2024");
        String month = "<dataBheMesAnno><bheFechaAtencion>202403</bheFechaAtencion><bheHonorariosTotal>300</bheHonorariosTotal>"
                + "<bheHonorariosLiquidos>250</bheHonorariosLiquidos><bheRetencion>50</bheRetencion>"
                + "<totalBheMes>2</totalBheMes></dataBheMesAnno>";
        reply(status("0", OK), month, month.replace("202403", "202407"));
        // Results arrive under the clave getTotalbyMonths, spelled exactly so, not under the
        // request method's name.
        assertEquals("getTotalbyMonths", clave);
        List<?> rows = (List<?>) value;
        assertEquals(2, rows.size());
        // Each row is a String array in fixed order: period, total, net, retention, then the
        // totalBheMes value.
        assertArrayEquals(new String[]{"202403", "300", "250", "50", "2"}, (String[]) rows.get(0));
        // Codigo 1 still delivers a list, only an empty one.
        reply(status("1", OK), month);
        assertEquals(0, ((List<?>) value).size());
        reply(month);
        // With no status block at all there is no callback, unlike the failed status above.
        assertNull(call);
    }
}
