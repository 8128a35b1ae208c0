/*
 * Checks the BoletaHonorarios model and its helpers: validation messages, amount and rate
 * arithmetic, barcode layout, text sanitizing and bolding, the XML file that BoletaFragment
 * writes, and how BoletaSoapClient reads replies. Most tests build a boleta with the boleta
 * helper, whose emitter is 11111111 and whose prestaciones are named "Servicio n" in order.
 * Replies to the client are fed straight to onSuccess. The proxy listener records each callback as
 * its method name followed by its arguments, so outcomes are compared as plain strings.
 */
package cl.sii.boletadehonorariosdigital;

import android.Manifest;
import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import cl.sii.boletadehonorariosdigital.fragments.BoletaFragment;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.modelo.Prestacion;
import cl.sii.boletadehonorariosdigital.servicio.BoletaSoapClient;
import cl.sii.boletadehonorariosdigital.servicio.ServiceCallback;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;
import cl.sii.boletadehonorariosdigital.util.TextStyler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the emission and sharing rest on. Extends the server support only for the SOAP client. */
@RunWith(RobolectricTestRunner.class)
public class BoletaRulesTest extends AppTestSupport {

    private static final String NO_RUT = "No ha ingresado un rut válido en el campo rut del receptor";
    /**
     * FAIL in the form the proxy records it: the onMensaje callback with the operation name and
     * the text FAIL.
     */
    private static final String FAIL = "onMensaje[insertBoleta, FAIL]";
    private static final String NO_TOTAL = "El valor total de su boleta debe ser mayor a $0";

    /**
     * Builds a minimal boleta of type 1 with one Prestacion per amount, numbered from 1, so the
     * amounts also set the total.
     */
    private static BoletaHonorarios boleta(String rutReceptor, String dvReceptor, String... montos) {
        BoletaHonorarios b = new BoletaHonorarios();
        b.setRutEmisor("11111111");
        b.setGlosaActividad("1");
        b.setRutReceptor(rutReceptor);
        b.setDvReceptor(dvReceptor);
        b.setTipoRenta(1);
        ArrayList<Prestacion> list = new ArrayList<>();
        for (int i = 0; i < montos.length; i++) {
            list.add(new Prestacion("Servicio " + (i + 1), montos[i]));
        }
        b.setPrestaciones(list);
        return b;
    }

    /**
     * Validates against an emitter that has only its authorization state set, and checks that
     * validar's result, getErrores and getPrimerError ("" when there are no errors) agree before
     * returning the list.
     */
    private static List<String> errors(BoletaHonorarios b, String estado) {
        Receptor emisor = new Receptor();
        emisor.setEstadoAutorizacion(estado);
        boolean ok = b.validar(emisor);
        assertEquals(b.getErrores().isEmpty(), ok);
        assertEquals(ok ? "" : b.getErrores().get(0), b.getPrimerError());
        return b.getErrores();
    }

    @Test
    public void validarReportsEachFault() {
        // State "1" allows emission; a receptor 22222222-2 with one positive amount has no fault.
        assertEquals(Collections.emptyList(), errors(boleta("22222222", "2", "1000"), "1"));
        // Only the first message is compared, so other faults may follow it when the state is
        // "-1".
        assertEquals("El usuario no está autorizado para emitir boletas",
                errors(boleta("22222222", "2", "1000"), "-1").get(0));
        assertEquals(Arrays.asList("El receptor de la boleta no puede ser el mismo que el emisor"),
                errors(boleta("11111111", "1", "1000"), "1"));
        // 22222222 takes the check digit 2, so 3 fails; an empty RUT and a zero RUT fail with the
        // same text.
        assertEquals(Arrays.asList(NO_RUT), errors(boleta("22222222", "3", "1000"), "1"));
        assertEquals(Arrays.asList(NO_RUT), errors(boleta("", "", "1000"), "1"));
        assertEquals(Arrays.asList(NO_RUT), errors(boleta("0", "0", "1000"), "1"));

        // Without a receptor only a previsional payment the emitter makes (type 2) passes.
        BoletaHonorarios previsional = boleta(null, null, "1000");
        previsional.setPagoPrevisional(true);
        assertEquals(Arrays.asList("Si no existe un receptor de la boleta, el emisor deberá realizar el pago previsional"),
                errors(previsional, "1"));
        previsional.setTipoRenta(2);
        assertEquals(Collections.emptyList(), errors(previsional, "1"));

        // With no prestaciones, both checks run and report in this order: the missing list, then
        // the zero total.
        assertEquals(Arrays.asList("No ha ingresado prestaciones en su boleta", NO_TOTAL),
                errors(boleta("22222222", "2"), "1"));
        // A single zero amount gives a total of 0, which fails only the total check.
        assertEquals(Arrays.asList(NO_TOTAL), errors(boleta("22222222", "2", "0"), "1"));
        BoletaHonorarios undated = boleta("22222222", "2", "1000");
        undated.setFechaAtencion(null);
        assertEquals(Arrays.asList("No ha ingresado una fecha válida en su boleta"), errors(undated, "1"));
        BoletaHonorarios untyped = boleta("22222222", "2", "1000");
        untyped.setTipoRenta(0);
        assertEquals(Arrays.asList("No ha seleccionado un tipo de renteción de impuestos válido"), errors(untyped, "1"));
    }

    @Test
    public void amountsRoundRetentionHalfUpAndNetIsTotalLessRetention() {
        // Each row is {total, rate in hundredths of a percent, expected retention}: 20 at 12.5% is
        // 2.5, rounded up to 3; 12345 at 13.75% is 1697.4375, rounded to 1697; 100000 at 15.25% is
        // exactly 15250.
        int[][] cases = {{20, 1250, 3}, {12345, 1375, 1697}, {100000, 1525, 15250}};
        for (int[] c : cases) {
            // Two amounts, the total minus one and 1, so the total check also covers the summing
            // of prestaciones.
            BoletaHonorarios b = boleta("22222222", "2", Integer.toString(c[0] - 1), "1");
            b.setTasa(c[1] / 100.0);
            b.calcularMontos();
            assertEquals(c[0], b.total);
            assertEquals(c[2], b.retencion);
            assertEquals(c[0] - c[2], b.liquido);
        }
    }

    @Test
    public void sobreTasaAddsTheYearsBaseRate() {
        // Base rate by year: 10 in 2019, rising by 0.75 each year to 16 in 2027, then 17 for 2028
        // and any later year, such as 2035.
        double[][] table = {{2019, 10}, {2020, 10.75}, {2021, 11.5}, {2022, 12.25}, {2023, 13},
                {2024, 13.75}, {2025, 14.5}, {2026, 15.25}, {2027, 16}, {2028, 17}, {2035, 17}};
        for (double[] row : table) {
            BoletaHonorarios b = new BoletaHonorarios();
            b.setFechaAtencion(new GregorianCalendar((int) row[0], Calendar.JUNE, 1));
            assertEquals("year " + row[0], row[1], b.calcularSobreTasa(null, "0"), 0);
        }
        BoletaHonorarios b = new BoletaHonorarios();
        b.setFechaAtencion(new GregorianCalendar(2024, Calendar.MARCH, 1));
        // The 2024 base of 13.75 plus the given "1.5" makes 15.25, and the string is stored on the
        // boleta as its surcharge.
        assertEquals(15.25, b.calcularSobreTasa(null, "1.5"), 0);
        assertEquals("1.5", b.getSobreTasa());
        assertTrue(b.tieneSobreTasa());
        Receptor emisor = new Receptor();
        emisor.sobreTasa = "2";
        // When no string is given, the emitter's sobreTasa "2" is added: 13.75 + 2 = 15.75.
        assertEquals(15.75, b.calcularSobreTasa(emisor, null), 0);
        // A string that is not a number adds nothing, which leaves the 2024 base of 13.75.
        assertEquals(13.75, b.calcularSobreTasa(null, "x"), 0);
    }

    @Test
    public void barcodeIsPaddedRutZerosAndHashOfReceptorAndAmounts() {
        BoletaHonorarios b = boleta("22222222", "2", "50000");
        b.setRutEmisor("1234567");
        b.setFechaEmision(new GregorianCalendar(2024, Calendar.MAY, 2, 10, 30));
        b.setFechaAtencion(new GregorianCalendar(2024, Calendar.MAY, 2));
        b.setNombres("MARIA");
        b.setTasa(13.75);
        b.generarCodigoBarras();
        String code = b.getCodigoBarras();
        // The code is the emitter RUT padded to eight digits ("01234567"), then five zeros, then
        // seven uppercase hexadecimal characters.
        assertTrue(code, code.matches("0123456700000[0-9A-F]{7}"));

        // Changing the name, then the address, then clearing the receptor must each give a new
        // hash part, so all four codes differ.
        b.setNombres("MARIA JOSE");
        b.generarCodigoBarras();
        String renamed = b.getCodigoBarras();
        b.setDomicilio("PROVIDENCIA 1");
        b.generarCodigoBarras();
        String moved = b.getCodigoBarras();
        b.setRutReceptor("");
        b.setDvReceptor("");
        b.generarCodigoBarras();
        String none = b.getCodigoBarras();
        assertEquals(4, new HashSet<>(Arrays.asList(code, renamed, moved, none)).size());
        assertTrue(none, none.matches("0123456700000[0-9A-F]{7}"));
    }

    @Test
    public void sanitizarDropsEntityRemnantsAndCharactersOutsideTheAllowedSet() {
        // "&amp;" and "quot;" are removed whole, as are the parentheses and "#"; the two spaces
        // that surrounded "&amp;" are left side by side.
        Prestacion p = new Prestacion("Tom &amp; Jerry quot;show (2024) #1", "1000");
        assertEquals("Tom  Jerry show 2024 1", p.getDescripcion());
        // The angle brackets are dropped, while ñ, Ñ, accented letters, the comma, slash, "@",
        // dot, semicolon, apostrophe and underscore are kept.
        p.setDescripcion("Diseño <web>, Ñuñoa/Viña del Mar @ 10.5; l'été_1");
        assertEquals("Diseño web, Ñuñoa/Viña del Mar @ 10.5; l'été_1", p.getDescripcion());
    }

    @Test
    public void boldSubstringBoldsOnlyTheNeedle() {
        // One span lies exactly over the needle; a needle that is not in the text adds no span.
        SpannableStringBuilder text = TextStyler.boldSubstring("ÚLTIMAS 10 BOLETAS EMITIDAS HOY", "EMITIDAS");
        StyleSpan[] spans = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals("EMITIDAS", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        text = TextStyler.boldSubstring("ÚLTIMAS 10 BOLETAS", "RECIBIDAS");
        assertEquals(0, text.getSpans(0, text.length(), StyleSpan.class).length);
    }

    /** Writes the XML of a 123457 boleta at 15.25% (retention 18827, net 104630) and checks its parts. */
    private static void assertXml(BoletaFragment fragment, int tipo, String... parts) throws Exception {
        // The two amounts make the total 123457; 123457 at 15.25% is 18827.19, which rounds down
        // to 18827.
        BoletaHonorarios b = boleta("22222222", "2", "100000", "23457");
        b.setTipoRenta(tipo);
        b.setTasa(15.25);
        // The observacion "7" appears as the boleta number in the XML and in the file name.
        b.setObservacion("7");
        b.setComuna("13101");
        b.setDireccion("AV PROVIDENCIA 2133");
        // The "&" in the name must appear in the file escaped as "&amp;".
        b.setNombres("MARIA & JOSE");
        b.calcularMontos();
        // The fragment's private boleta field is replaced directly, so the XML is written from
        // this model and not from the screen.
        ReflectionHelpers.setField(fragment, "boleta", b);
        String path = fragment.writeXmlFile();
        assertTrue(path, path.endsWith("Download" + File.separator + "11111111_1_boleta_7.xml"));
        String xml = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        for (String part : parts) {
            assertTrue(part + " in " + xml, xml.contains(part));
        }
    }

    @Test
    public void xmlFileCarriesTheRetentionOfEachType() throws Exception {
        // Writing the file needs storage permission, which resetServer does not grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BoletaFragment fragment = new BoletaFragment();
        // commitNow attaches the fragment synchronously, so it has a host before writeXmlFile
        // runs.
        host.getFragmentManager().beginTransaction().add(fragment, "boleta").commitNow();
        // Type 1 applies the 15.25% retention and marks retieneEmisor as N.
        assertXml(fragment, 1, "<impuestoHonorarios>18827</impuestoHonorarios>",
                "<liquidoHonorarios>104630</liquidoHonorarios>", "<retieneEmisor>N</retieneEmisor>",
                "<totalHonorarios>123457</totalHonorarios>", "<numeroBoleta>7</numeroBoleta>",
                "<nombreReceptor>MARIA &amp; JOSE</nombreReceptor>", "<rutReceptor>22222222</rutReceptor>",
                "<item><descripcionLinea>Servicio 2</descripcionLinea><numeroLinea>2</numeroLinea>"
                        + "<valorServicio>23457</valorServicio></item>");
        // Type 2 keeps the total but writes a zero tax and a zero rate, so the net equals the
        // total and retieneEmisor is S.
        assertXml(fragment, 2, "<impuestoHonorarios>0</impuestoHonorarios>",
                "<porcentajeImpuesto>0</porcentajeImpuesto>", "<liquidoHonorarios>123457</liquidoHonorarios>",
                "<retieneEmisor>S</retieneEmisor>", "<totalHonorarios>123457</totalHonorarios>");
    }

    @Test
    public void insertReplyNeedsEveryDetailAndCodeZero() {
        List<String> messages = new ArrayList<>();
        // A dynamic proxy implements ServiceCallback without a hand-written class; every call,
        // whatever its method, is logged as its name plus its arguments.
        ServiceCallback listener = (ServiceCallback) Proxy.newProxyInstance(ServiceCallback.class.getClassLoader(),
                new Class<?>[]{ServiceCallback.class}, (proxy, m, a) -> messages.add(m.getName() + Arrays.toString(a)));
        BoletaSoapClient client = new BoletaSoapClient(listener, RuntimeEnvironment.getApplication());
        HashMap<String, String> datos = new HashMap<>();
        for (String key : new String[]{"rut", "dv", "nombre", "direccion_calle", "direccion_numero",
                "direccion_bloque", "direccion_departamento", "direccion_codigo_comuna", "actEcoBhe"}) {
            datos.put(key, "1");
        }
        BoletaHonorarios b = boleta("22222222", "2", "1000", "2000");
        b.setGlosaDireccion("maria@example.cl");
        // This call makes insertBoleta the operation under which the later onSuccess replies are
        // reported.
        client.insertBoleta(new Receptor(datos, "x"), b, "no-token");

        // Each row is {detallesInsertados, codigo, expected callback}: only 2, matching the two
        // prestaciones, together with code 0 yields the boleta number 15; one or three details, or
        // a nonzero code, give FAIL.
        String[][] replies = {{"2", "0", "onMensaje[insertBoleta, 15]"}, {"1", "0", FAIL}, {"2", "3", FAIL},
                {"3", "0", FAIL}};
        for (String[] r : replies) {
            messages.clear();
            client.onSuccess("<r><detallesInsertados>" + r[0] + "</detallesInsertados><codigo>" + r[1]
                    + "</codigo><numBoleta>15</numBoleta></r>");
            assertEquals(Arrays.asList(r[2]), messages);
        }
        messages.clear();
        // A reply without detallesInsertados is also a failure, even with code 0.
        client.onSuccess("<r><codigo>0</codigo><numBoleta>15</numBoleta></r>");
        assertEquals(Arrays.asList(FAIL), messages);
        messages.clear();
        // A SOAP fault goes to onError instead of onMensaje.
        client.onSuccess("<r><faultcode>soap:Client</faultcode></r>");
        assertEquals(Arrays.asList("onError[insertBoleta]"), messages);

        // The details sent apart follow the same rule.
        client.addPrestaciones(b, "no-token");
        messages.clear();
        client.onSuccess("<r><detallesInsertados>2</detallesInsertados><codigo>6</codigo></r>");
        assertEquals(Arrays.asList("onMensaje[addPrestaciones, FAIL]"), messages);

        // Offline, nothing is sent and the listener hears of it.
        setNetwork(null);
        messages.clear();
        client.insertBoleta(new Receptor(datos, "x"), b, "no-token");
        assertEquals(Arrays.asList("onError[insertBoleta]"), messages);
    }
}
