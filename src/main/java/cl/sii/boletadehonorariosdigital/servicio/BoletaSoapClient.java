/*
 * Builds SOAP envelopes for login and for issuing and querying boletas, sends each through a
 * SoapTask with this object as its callback, and turns the XML replies into calls on a
 * ServiceCallback listener. Each public request method first stores its name in currentMethod. The
 * two insert paths also store the expected detail count in qDetalles. onSuccess parses the reply
 * with DOM and dispatches on that saved name to one handler; faults and unparseable replies go to
 * the listener's error path. Because name and count live in single fields, a request sent before
 * the previous reply arrives changes how that earlier reply is handled.
 */
package cl.sii.boletadehonorariosdigital.servicio;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cl.sii.boletadehonorariosdigital.codificacion.FieldEncoder;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.modelo.Prestacion;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;
import cl.sii.boletadehonorariosdigital.soap.SoapCallback;
import cl.sii.boletadehonorariosdigital.soap.SoapTask;
import cl.sii.boletadehonorariosdigital.util.ComunaLookup;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BoletaSoapClient implements SoapCallback {

    /**
     * Receives every outcome; each handler picks one of its callbacks, and most of them also get
     * currentMethod so the listener can tell which request answered.
     */
    private ServiceCallback listener;
    // Name of the last request sent; selects how the next response is handled.
    private String currentMethod = "login";
    // Number of detail rows the server is expected to confirm.
    private int qDetalles = 0;
    /**
     * Used by parseBoleta to turn a reply's cmnaCodigo into a name; it is built from the context
     * in the constructor.
     */
    private ComunaLookup comunas;
    /**
     * Used only by the connectivity check; when it is null, isNetworkAvailable reports no network
     * and most request methods throw.
     */
    private Context context;
    /**
     * onError adds one entry per call, and the list is only checked for its size.
     */
    private ArrayList<String> responses = new ArrayList<>();

    /**
     * The ComunaLookup is created here from the same context, not on first use.
     */
    public BoletaSoapClient(ServiceCallback listener, Context context) {
        this.listener = listener;
        this.comunas = new ComunaLookup(context);
        this.context = context;
    }

    @Override
    public void onSuccess(String result) {
        // parseXml returns null for a null, empty or malformed reply, which falls to the error
        // branch below together with SOAP faults.
        Document doc = parseXml(result);
        // A reply that parses but contains any faultcode element anywhere is treated as a
        // connection error rather than handed to a handler.
        if (doc != null && doc.getElementsByTagName("faultcode").getLength() <= 0) {
            // The keys are the exact strings the request methods store, including
            // "getItembyMounths" and "getTotalbyMonths", which differ from the method names; a
            // stored name with no case here produces no callback at all.
            switch (this.currentMethod) {
                case "login":
                    handleLogin(doc);
                    break;
                case "insertBoleta":
                    handleInsertBoleta(doc);
                    break;
                case "getLastReceivedItems":
                    handleLastReceived(doc);
                    break;
                case "getTotalbyMonths":
                    handleTotalByMonths(doc);
                    break;
                case "addPrestaciones":
                    handleAddPrestaciones(doc);
                    break;
                case "validateBoleta":
                    handleValidateBoleta(doc);
                    break;
                // Barcode lookup and detail lookup return the same reply shape, so both go to one
                // handler.
                case "findBoletaByBarcode":
                case "getDetailsFromBoleta":
                    handleBoletaDetails(doc);
                    break;
                case "getLastItemsList":
                    handleLastIssued(doc);
                    break;
                case "validateSender":
                    handleValidateSender(doc);
                    break;
                case "validateReceiver":
                    handleValidateReceiver(doc);
                    break;
                case "getItembyMounths":
                    handleItemsByMonth(doc);
                    break;
                case "getSobreTasa":
                    handleSobretasa(doc);
                    break;
            }
        } else {
            // The listener's onError receives the stored request name, naming the request whose
            // reply failed.
            notifyConnectionError();
        }
    }

    /**
     * Reports only when the reply has a descripcion element; without one the listener is not
     * called at all.
     */
    private void handleTotalByMonths(Document doc) {
        if (doc.getElementsByTagName("descripcion").getLength() > 0) {
            List<String[]> items = new ArrayList<>();
            // codigo is tested with contains, so any value holding the digit 0, such as "0" or
            // "10", lets the rows through; otherwise the list stays empty.
            if (getFirstText(doc.getElementsByTagName("codigo")).contains("0")) {
                NodeList rows = doc.getElementsByTagName("dataBheMesAnno");
                for (int i = 0; i < rows.getLength(); i++) {
                    // Each row becomes a five-slot array in this order: attention date, total, net
                    // amount, retention and month total; a missing tag leaves "" in its slot.
                    items.add(new String[]{
                            getFirstText(((Element) rows.item(i)).getElementsByTagName("bheFechaAtencion")),
                            getFirstText(((Element) rows.item(i)).getElementsByTagName("bheHonorariosTotal")),
                            getFirstText(((Element) rows.item(i)).getElementsByTagName("bheHonorariosLiquidos")),
                            getFirstText(((Element) rows.item(i)).getElementsByTagName("bheRetencion")),
                            getFirstText(((Element) rows.item(i)).getElementsByTagName("totalBheMes"))
                    });
                }
            }
            // The list is passed even when empty, so an empty list means no rows while no call at
            // all means no descripcion.
            listener.onListaResultados(currentMethod, items);
        }
    }

    /**
     * Flattens the sender profile into string keys for handleValidateSender; each lookup searches
     * all descendants of the element and takes the first match in document order.
     */
    private HashMap<String, String> parseProfile(Element element) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("rut", getFirstText(element.getElementsByTagName("rut")));
        fields.put("dv", getFirstText(element.getElementsByTagName("dv")));
        fields.put("respuesta", getFirstText(element.getElementsByTagName("respuesta")));
        fields.put("nombre", getFirstText(element.getElementsByTagName("nombres")));
        fields.put("email", getFirstText(element.getElementsByTagName("email")));
        fields.put("direccion_calle", getFirstText(element.getElementsByTagName("calle")));
        fields.put("direccion_numero", getFirstText(element.getElementsByTagName("numero")));
        fields.put("direccion_bloque", getFirstText(element.getElementsByTagName("bloque")));
        fields.put("direccion_departamento", getFirstText(element.getElementsByTagName("departamento")));
        fields.put("direccion_codigo_comuna", getFirstText(element.getElementsByTagName("codigo")));
        fields.put("direccion_comuna", getFirstText(element.getElementsByTagName("comuna")));
        fields.put("glosa_actividad", getFirstText(element.getElementsByTagName("glosa_actividad")));
        // Descriptions from all actEcoBhe entries are merged into one comma-separated string by
        // buildActividades.
        fields.put("actEcoBhe", buildActividades(element.getElementsByTagName("actEcoBhe")));
        // The element must contain a status element: item(0) yields null when there is none, and
        // the following getElementsByTagName call then throws NullPointerException.
        NodeList statusNodes = element.getElementsByTagName("status");
        // codigo and descripcion here are read from inside status, whereas direccion_codigo_comuna
        // above takes the first codigo anywhere under the element.
        fields.put("codigo", getFirstText(((Element) statusNodes.item(0)).getElementsByTagName("codigo")));
        fields.put("sobre_tasa", getFirstText(element.getElementsByTagName("sobreTasa")));
        fields.put("descripcion", getFirstText(((Element) statusNodes.item(0)).getElementsByTagName("descripcion")));
        return fields;
    }

    /**
     * Example: two actEcoBhe nodes with descripcionActividad "A" and "B" give "A, B"; no nodes
     * give an empty string.
     */
    private String buildActividades(NodeList nodes) {
        List<CharSequence> items = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            items.add(getFirstText(((Element) nodes.item(i)).getElementsByTagName("descripcionActividad")));
        }
        return TextUtils.join(", ", items);
    }

    /**
     * On success the listener gets descripcion as the message plus the profile map; a reply with
     * no descripcion yields "FAIL" through onMensaje.
     */
    private void handleValidateSender(Document doc) {
        if (doc.getElementsByTagName("descripcion").getLength() > 0) {
            String message = getFirstText(doc.getElementsByTagName("descripcion"));
            // The parser is not namespace-aware, so the literal qualified name "ns2:response" must
            // match the prefix in the reply; otherwise item(0) is null and parseProfile throws.
            HashMap<String, String> profile = parseProfile((Element) doc.getElementsByTagName("ns2:response").item(0));
            listener.onMapaRespuesta(currentMethod, message, profile);
        } else {
            listener.onMensaje(currentMethod, "FAIL");
        }
    }

    /**
     * getElementsByTagName is case-sensitive, so this matches only the lowercase "sobretasa" tag,
     * while parseProfile reads "sobreTasa".
     */
    private void handleSobretasa(Document doc) {
        if (doc.getElementsByTagName("sobretasa").getLength() > 0) {
            String sobretasa = getFirstText(doc.getElementsByTagName("sobretasa"));
            // The raw text is passed unchanged for the listener to interpret; a tag with no text
            // sends "".
            listener.onMensaje(currentMethod, sobretasa);
        } else {
            listener.onMensaje(currentMethod, "FAIL");
        }
    }

    private void handleAddPrestaciones(Document doc) {
        if (doc.getElementsByTagName("detallesInsertados").getLength() > 0) {
            String responseMessage = getFirstText(doc.getElementsByTagName("detallesInsertados"));
            String status = getFirstText(doc.getElementsByTagName("codigo"));
            // Same rule as handleInsertBoleta, with qDetalles taken from addPrestaciones. When the
            // count matches and codigo is "0", the listener receives "0"; any other reply is "FAIL".
            if (Integer.parseInt(responseMessage) == qDetalles && doc.getElementsByTagName("codigo").getLength() > 0
                    && status.equals("0")) {
                // The value sent is codigo's text, which the condition has just required to be
                // "0".
                listener.onMensaje(currentMethod, getFirstText(doc.getElementsByTagName("codigo")));
                return;
            }
        }
        listener.onMensaje(currentMethod, "FAIL");
    }

    /**
     * Builds one BoletaHonorarios from a header element; the list handlers and handleBoletaDetails
     * share it, and it copies amounts and codes from the reply.
     */
    private BoletaHonorarios parseBoleta(Element element) {
        String emissionDate = getChildText(element, "bheFechaHoraEmision");
        String attentionDate = getChildText(element, "bheFechaAtencion");
        // The format is chosen per value: text with a dash is read year-first with seconds,
        // otherwise day/month/year with slashes, where the emission date keeps hours and minutes
        // and the attention date has no time.
        String emissionPattern = emissionDate.contains("-") ? "yyyy-MM-dd HH:mm:ss" : "dd/MM/yyyy HH:mm";
        String attentionPattern = attentionDate.contains("-") ? "yyyy-MM-dd HH:mm:ss" : "dd/MM/yyyy";
        // Both calendars start at the current time, and that is what they keep when parsing fails.
        Calendar emisionCal = Calendar.getInstance();
        Calendar fechaCal = Calendar.getInstance();
        SimpleDateFormat emissionFormat = new SimpleDateFormat(emissionPattern);
        SimpleDateFormat attentionFormat = new SimpleDateFormat(attentionPattern);
        // If the emission date fails to parse, the attention date is not tried, so both stay at
        // the current time; an empty string also fails to parse.
        try {
            emisionCal.setTime(emissionFormat.parse(emissionDate));
            fechaCal.setTime(attentionFormat.parse(attentionDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        BoletaHonorarios boleta = new BoletaHonorarios();
        boleta.setRutEmisor(getChildText(element, "cntrRut"));
        // insertBoleta and addPrestaciones send getGlosaActividad as the dv of each detail row, so
        // this is the value they would send for a boleta built here.
        boleta.setGlosaActividad(getChildText(element, "cntrDv"));
        boleta.setBloque(getChildText(element, "bheNombre"));
        boleta.setDireccion(getChildText(element, "bheDomicilio"));
        boleta.setGlosa(getChildText(element, "bheDetalleActividades"));
        boleta.setDomicilio(getChildText(element, "bheDomicilio"));
        boleta.setRutReceptor(getChildText(element, "cntrRutDestinatario"));
        boleta.setDvReceptor(getChildText(element, "cntrDvDestinatario"));
        boleta.setDomicilio(getChildText(element, "bheDomicilioDestinatario"));
        // bheNumBoleta goes into observacion, which the insert methods send back as numBoleta.
        boleta.setObservacion(getChildText(element, "bheNumBoleta"));
        boleta.setNombres(getChildText(element, "bheNombreDestinatario"));
        boleta.setTotal(getChildText(element, "bheHonorariosTotal"));
        boleta.setLiquido(getChildText(element, "bheHonorariosLiquidos"));
        boleta.setCodigoBarras(getChildText(element, "bheCodigoBarra"));
        // "N" maps to tipoRenta 1 and anything else, an empty value included, to 2; insertBoleta
        // reverses this, sending "N" for 1 and "S" otherwise.
        boleta.setTipoRenta(getChildText(element, "bheRetieneEmisor").equals("N") ? 1 : 2);
        boleta.setComuna(getChildText(element, "cmnaCodigo"));
        // The comuna code set just above is looked up in ComunaLookup, and the resulting name is
        // stored through setCodigoActividad.
        boleta.setCodigoActividad(comunas.findNameByCode(boleta.getComuna()));
        boleta.setFechaEmision(emisionCal);
        boleta.setFechaAtencion(fechaCal);
        String retencion = getChildText(element, "bheRetencion");
        // An empty retention becomes 0; a non-numeric one makes Integer.parseInt throw
        // NumberFormatException, which this method does not catch.
        boleta.setRetencion(Integer.parseInt(retencion.isEmpty() ? "0" : retencion));
        String tasa = getChildText(element, "bhePorcentajeRetencion");
        // An empty rate defaults to "10", giving 10.0; a value such as "12.25" parses as 12.25.
        boleta.setTasa(Double.parseDouble(tasa.isEmpty() ? "10" : tasa));
        // The amounts are the ones the service sent: the rows of a list carry no prestaciones to
        // recompute them from.
        return boleta;

    }

    /**
     * Pairs each row's dBhePrestacion text with its dBheValor text, in reply order; an empty
     * NodeList gives an empty list.
     */
    private ArrayList<Prestacion> parseDetails(NodeList rows) {
        ArrayList<Prestacion> prests = new ArrayList<>();
        for (int i = 0; i < rows.getLength(); i++) {
            prests.add(new Prestacion(getFirstText(((Element) rows.item(i)).getElementsByTagName("dBhePrestacion")), getFirstText(((Element) rows.item(i)).getElementsByTagName("dBheValor"))));
        }
        return prests;
    }

    /**
     * Unlike the list handlers, codigo must equal "0" exactly here; only then is the boleta built
     * and given its detail rows.
     */
    private void handleBoletaDetails(Document doc) {
        if (doc.getElementsByTagName("codigo").getLength() > 0 && getFirstText(doc.getElementsByTagName("codigo")).equals("0")) {
            // The same rule holds as in handleValidateSender: without an ns2:response element the
            // cast yields null and parseBoleta throws.
            BoletaHonorarios boleta = parseBoleta((Element) doc.getElementsByTagName("ns2:response").item(0));
            boleta.setPrestaciones(parseDetails(doc.getElementsByTagName("dataBheDetalle")));
            listener.onBoletaObtenida(currentMethod, boleta);
        } else {
            listener.onMensaje(currentMethod, "FAIL");
        }
    }

    /**
     * Success is recognised only by an exact match on the descripcion text; the listener then
     * receives numBoleta, or "" if that tag is absent.
     */
    private void handleValidateBoleta(Document doc) {
        if (doc.getElementsByTagName("descripcion").getLength() > 0) {
            String message = getFirstText(doc.getElementsByTagName("descripcion"));
            getFirstText(doc.getElementsByTagName("codigo"));
            if (message.equals("OK. Insercion realizada con exito.")) {
                listener.onMensaje(currentMethod, getFirstText(doc.getElementsByTagName("numBoleta")));
                return;
            }
        }
        listener.onMensaje(currentMethod, "FAIL");
    }

    /**
     * Only a glosa of exactly "OK" passes the token text on; any other glosa, or none, yields
     * "FAIL".
     */
    private void handleLogin(Document doc) {
        if (doc.getElementsByTagName("glosa").getLength() > 0 && getFirstText(doc.getElementsByTagName("glosa")).equals("OK")) {
            listener.onMensaje(currentMethod, getFirstText(doc.getElementsByTagName("token")));
        } else {
            listener.onMensaje(currentMethod, "FAIL");
        }
    }

    private void handleInsertBoleta(Document doc) {
        if (doc.getElementsByTagName("detallesInsertados").getLength() > 0) {
            String detailsCount = getFirstText(doc.getElementsByTagName("detallesInsertados"));
            String status = getFirstText(doc.getElementsByTagName("codigo"));
            String boletaNum = getFirstText(doc.getElementsByTagName("numBoleta"));
            // Integer.parseInt throws NumberFormatException if detallesInsertados is not numeric.
            // When the count matches but codigo is not "0", the listener receives "FAIL".
            if (Integer.parseInt(detailsCount) == qDetalles && doc.getElementsByTagName("codigo").getLength() > 0
                    && status.equals("0")) {
                // Example: with qDetalles 3 from insertBoleta, a reply with detallesInsertados "3"
                // and codigo "0" sends numBoleta's text, while "2" sends "FAIL".
                listener.onMensaje(currentMethod, boletaNum);
                return;
            }
        }
        listener.onMensaje(currentMethod, "FAIL");
    }

    /**
     * Always calls the listener, with an empty list when descripcion is missing or codigo holds no
     * 0 digit.
     */
    private void handleLastReceived(Document doc) {
        ArrayList<BoletaHonorarios> boletas = new ArrayList<>();
        if (doc.getElementsByTagName("descripcion").getLength() > 0) {
            if (getFirstText(doc.getElementsByTagName("codigo")).contains("0")) {
                NodeList encabezados = doc.getElementsByTagName("dataBheUltBolRecibidas");
                for (int i = 0; i < encabezados.getLength(); i++) {
                    BoletaHonorarios boleta = parseBoleta((Element) encabezados.item(i));
                    boleta.setBloque(getChildText((Element) encabezados.item(i), "bheNombre"));
                    boletas.add(boleta);
                }
            }
        }
        listener.onBoletasObtenidas(currentMethod, boletas);
    }

    /**
     * Slots in order: descripcion, nombres, email, codigo, rut, dv, and an address built as calle,
     * numero and comuna.
     */
    private void handleValidateReceiver(Document doc) {
        String[] respuesta = new String[]{"", "", "", "", "", "", ""};
        // With no descripcion element the listener is never called; otherwise it gets either the
        // filled array or one with "ERROR" in slot 0 and "" elsewhere.
        if (doc.getElementsByTagName("descripcion").getLength() > 0) {
            // A descripcion of "0" is accepted as success alongside the full success text.
            if (getFirstText(doc.getElementsByTagName("descripcion")).equals("OK. Consulta realizada con exito.") || getFirstText(doc.getElementsByTagName("descripcion")).equals("0")) {
                respuesta[0] = getFirstText(doc.getElementsByTagName("descripcion"));
                respuesta[1] = getFirstText(doc.getElementsByTagName("nombres"));
                respuesta[2] = getFirstText(doc.getElementsByTagName("email"));
                respuesta[3] = getFirstText(doc.getElementsByTagName("codigo"));
                respuesta[4] = getFirstText(doc.getElementsByTagName("rut"));
                respuesta[5] = getFirstText(doc.getElementsByTagName("dv"));
                // Example: calle "A", numero "12" and comuna "B" give "A 12, B"; missing tags
                // leave gaps, so three empty values give " , ".
                respuesta[6] = getFirstText(doc.getElementsByTagName("calle")) + " " + getFirstText(doc.getElementsByTagName("numero")) + ", " + getFirstText(doc.getElementsByTagName("comuna"));
            } else {
                respuesta[0] = "ERROR";
            }
            listener.onDatosRecibidos(currentMethod, respuesta);
        }
    }

    /**
     * Accepts rows only on the exact success descripcion, not on codigo, and always reports, with
     * an empty list otherwise.
     */
    private void handleLastIssued(Document doc) {
        ArrayList<BoletaHonorarios> boletas = new ArrayList<>();
        if (doc.getElementsByTagName("descripcion").getLength() > 0) {
            if (getFirstText(doc.getElementsByTagName("descripcion")).equals("OK. Consulta realizada con exito.")) {
                NodeList encabezados = doc.getElementsByTagName("dataBheUltBolEmitidas");
                for (int i = 0; i < encabezados.getLength(); i++) {
                    boletas.add(parseBoleta((Element) encabezados.item(i)));
                }
            }
        }
        listener.onBoletasObtenidas(currentMethod, boletas);
    }

    /**
     * Reports only when descripcion is present, like handleTotalByMonths, and takes rows only when
     * codigo holds a 0 digit.
     */
    private void handleItemsByMonth(Document doc) {
        if (doc.getElementsByTagName("descripcion").getLength() > 0) {
            ArrayList<BoletaHonorarios> boletas = new ArrayList<>();
            if (getFirstText(doc.getElementsByTagName("codigo")).contains("0")) {
                NodeList encabezados = doc.getElementsByTagName("dataBoletasMesAnno");
                for (int i = 0; i < encabezados.getLength(); i++) {
                    boletas.add(parseBoleta((Element) encabezados.item(i)));
                }
            }
            listener.onBoletasObtenidas(currentMethod, boletas);
        }
    }

    /**
     * getTextContent returns the text of the node and all its descendants joined together; an
     * empty list gives "".
     */
    private String getFirstText(NodeList list) {
        if (list.getLength() > 0) {
            return list.item(0).getTextContent();
        } else {
            return "";
        }
    }

    /**
     * Searches all descendants, not only direct children, so a nested element with the same tag
     * can match first.
     */
    private String getChildText(Element element, String tag) {
        return getFirstText(element.getElementsByTagName(tag));
    }

    private Document parseXml(String xml) {
        if (xml == null || xml.isEmpty()) return null;
        try {
            // The factory keeps its defaults and so is not namespace-aware, which is why lookups
            // elsewhere use prefixed names such as "ns2:response".
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every error is appended to responses, and the list is never cleared. The month listing
     * request ("getItembyMounths") reports an error to the listener through onCompletado with a
     * message; every other request reports it through onError, as a reply that is not XML does.
     */
    @Override
    public void onError(String error) {
        responses.add(error);
        if (this.currentMethod.equals("getItembyMounths") && responses.size() > 0) {
            listener.onCompletado("Se ha perdido la conexión, tiempo de conexión expirado. Inténtelo nuevamente más tarde.");
        } else {
            notifyConnectionError();
        }
    }

    /**
     * The stored name is passed on, such as "getTotalbyMonths" for a failed fetchTotalByMonths
     * reply.
     */
    private void notifyConnectionError() {
        this.listener.onError(this.currentMethod);
    }

    /**
     * True only when a context exists and the active network is connected or connecting; a null
     * NetworkInfo, as when no network is active, counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        boolean isAvailable = false;
        if (context != null) {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    /**
     * login sends no token to SoapTask; the token from a successful reply reaches the listener
     * through handleLogin.
     */
    public void login(String rut, String dv, String password) throws NetworkErrorException {
        if (isNetworkAvailable()) {
            String template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.coreautentica01.oia.sdi.sii.cl/\"><soapenv:Header/><soapenv:Body><ws:createOrUpdate><inputDataTo><clave>$password$</clave><dv>$dv$</dv><ip>?</ip><rut>$numero$</rut></inputDataTo></ws:createOrUpdate></soapenv:Body></soapenv:Envelope>";
            this.currentMethod = "login";
            // Only a lowercase "k" is uppercased, and other values pass through unchanged; most of
            // the query methods below apply the same rule to their check digits.
            dv = dv.equals("k") ? "K" : dv;
            // The password goes through FieldEncoder, while dv and rut are XML-escaped with
            // TextUtils.htmlEncode.
            String request = template.replace("$password$", FieldEncoder.encode(password))
                    .replace("$dv$", TextUtils.htmlEncode(dv))
                    .replace("$numero$", TextUtils.htmlEncode(rut));
            new SoapTask(this, "https://ws1.sii.cl/WSCOREAUTENTICA01/coreautentica01service").execute(request);
        } else {
            // currentMethod keeps its previous value here, since it is only set in the connected
            // branch, and no callback fires for this attempt.
            throw new NetworkErrorException("No se ha podido establecer una conexión con el servidor.\nCompruebe su conexión a internet.");
        }
    }

    /**
     * Unlike the other request methods, this raises no exception when the network is unavailable:
     * the listener's onError receives "insertBoleta" instead.
     */
    public void insertBoleta(Receptor receptor, BoletaHonorarios boleta, String userToken) {
        if (isNetworkAvailable()) {
            String detalleTemplate = "<detalles><correlativo>$correlativo$</correlativo><dv>$dvEmisor$</dv><numBoleta>$numBoleta$</numBoleta><prestacion>$prestacion$</prestacion><rut>$rutEmisor$</rut><valor>$valor$</valor></detalles>";
            String insertTemplate = "<x:Envelope xmlns:x=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ins=\"http://corebhe.sii.cl/insert\"><x:Header/><x:Body><ins:insertBheRutDvApp><arg0><cabecera><anulacion>N</anulacion><codigoBarra>$codigoBarra$</codigoBarra><codigoComuna>$codigoComuna$</codigoComuna><detalleActividades>$detalleActividades$</detalleActividades><domicilio>$domicilio$</domicilio><domicilioDestinatario>$domicilioDestinatario$</domicilioDestinatario><dv>$dv$</dv><dvDestinatario>$dvDestinatario$</dvDestinatario><dvEmisor>$dvEmisor$</dvEmisor><emailReceptor>$emailReceptor$</emailReceptor><esBoletaSociedad>N</esBoletaSociedad><fechaAnulacion></fechaAnulacion><fechaAtencion>$fechaAtencion$</fechaAtencion><fechaHoraEmision>$fechaHoraEmision$</fechaHoraEmision><glosaActividad>$glosaActividad$</glosaActividad><honorariosLiquidos>$honorariosLiquidos$</honorariosLiquidos><honorariosTotal>$honorariosTotal$</honorariosTotal><ingreso>$ingreso$</ingreso><ip>0</ip><motaCodigo>0</motaCodigo><nombre>$nombre$</nombre><nombreDestinatario>$nombreDestinatario$</nombreDestinatario><numBoleta>$numBoleta$</numBoleta><porcentajeRetencion>$porcentajeRetencion$</porcentajeRetencion><retencion>$retencion$</retencion><retieneEmisor>$retieneEmisor$</retieneEmisor><rut>$rut$</rut><rutDestinatario>$rutDestinatario$</rutDestinatario><rutEmisor>$rutEmisor$</rutEmisor><telefono>$telefono$</telefono><tipoDocumento>66</tipoDocumento></cabecera>$detalles$</arg0></ins:insertBheRutDvApp></x:Body></x:Envelope>";
            // currentMethod and qDetalles are set before sending, so handleInsertBoleta checks the
            // reply against this boleta's detail count.
            this.currentMethod = "insertBoleta";
            // The header's issuer rut and dv come from the Receptor argument, while the detail
            // rows use the boleta's getRutEmisor and getGlosaActividad.
            String rutEmisor = receptor.rut;
            String dvEmisor = receptor.dv;
            // The boleta number comes from observacion and is repeated in the header and in every
            // detail row.
            String numBoleta = boleta.getObservacion();
            String detalles = "";
            this.qDetalles = boleta.contarPrestaciones();
            // Without a receptor the recipient fields become "0", "0", a single space and an empty
            // email, so the envelope still carries every element.
            String rutReceptor = boleta.tieneReceptor() ? boleta.getRutReceptor() : "0";
            String dvReceptor = boleta.tieneReceptor() ? boleta.getDvReceptor() : "0";
            String nombres = boleta.tieneReceptor() ? boleta.getNombres() : " ";
            String email = boleta.tieneReceptor() ? boleta.getGlosaDireccion() : "";
            // Rows are numbered from 1; for example, two prestaciones give correlativo 1 and 2 and
            // set qDetalles to 2.
            for (int i = 0; i < boleta.contarPrestaciones(); i++) {
                detalles += detalleTemplate
                        .replace("$rutEmisor$", TextUtils.htmlEncode(boleta.getRutEmisor()))
                        .replace("$dvEmisor$", TextUtils.htmlEncode(boleta.getGlosaActividad()))
                        .replace("$numBoleta$", TextUtils.htmlEncode(numBoleta))
                        .replace("$correlativo$", Integer.toString(i + 1))
                        .replace("$prestacion$", FieldEncoder.encode(boleta.getPrestaciones().get(i).getDescripcion()))
                        .replace("$valor$", TextUtils.htmlEncode(boleta.getPrestaciones().get(i).getMonto()));
            }

            // String.replace fills every occurrence, and the $ delimiters keep $dv$ and $dvEmisor$
            // apart; $detalles$ goes last, so row text is never scanned by the header
            // replacements; a rate of 10 is sent as "10.0" by Double.toString.
            String request = insertTemplate
                    .replace("$rut$", TextUtils.htmlEncode(receptor.rut))
                    .replace("$dv$", TextUtils.htmlEncode(receptor.dv))
                    .replace("$nombre$", TextUtils.htmlEncode(receptor.nombre))
                    .replace("$domicilio$", TextUtils.htmlEncode(receptor.getDireccionCompleta()))
                    .replace("$codigoComuna$", TextUtils.htmlEncode(receptor.codigoComuna))
                    .replace("$telefono$", "0")
                    .replace("$rutEmisor$", TextUtils.htmlEncode(rutEmisor))
                    .replace("$dvEmisor$", TextUtils.htmlEncode(dvEmisor))
                    .replace("$rutDestinatario$", TextUtils.htmlEncode(rutReceptor))
                    .replace("$dvDestinatario$", TextUtils.htmlEncode(dvReceptor))
                    .replace("$detalleActividades$", TextUtils.htmlEncode(receptor.codigoActividad))
                    .replace("$numBoleta$", TextUtils.htmlEncode(numBoleta))
                    .replace("$nombreDestinatario$", TextUtils.htmlEncode(nombres))
                    .replace("$domicilioDestinatario$", " ")
                    .replace("$ingreso$", "M")
                    .replace("$fechaAtencion$", TextUtils.htmlEncode(boleta.getFechaAtencionTexto()))
                    .replace("$fechaHoraEmision$", TextUtils.htmlEncode(boleta.getFechaEmisionTexto()))
                    .replace("$honorariosTotal$", Integer.toString(boleta.total))
                    .replace("$honorariosLiquidos$", Integer.toString(boleta.liquido))
                    .replace("$retencion$", Integer.toString(boleta.retencion))
                    .replace("$codigoBarra$", TextUtils.htmlEncode(boleta.obtenerCodigoBarras()))
                    .replace("$retieneEmisor$", boleta.getTipoRenta() == 1 ? "N" : "S")
                    .replace("$porcentajeRetencion$", Double.toString(boleta.getTasa()))
                    .replace("$emailReceptor$", TextUtils.htmlEncode(email))
                    .replace("$glosaActividad$", "")
                    .replace("$detalles$", detalles);

            // The token travels to the task as a second argument beside the envelope; the reply
            // arrives through this object's SoapCallback methods.
            new SoapTask(this, "https://ws1.sii.cl/WSCOREBHE/services/InsertBheAppService").execute(request, userToken);
        } else {
            // No exception here: the listener is told directly and currentMethod keeps its
            // previous value.
            listener.onError("insertBoleta");
        }
    }

    /**
     * Sends only detail rows for the boleta's number, numbered from 1 with the same issuer fields
     * as insertBoleta's rows, and checks no connectivity before sending.
     */
    public void addPrestaciones(BoletaHonorarios boleta, String userToken) {
        String detalleTemplate = "<insertDetalle><rut>$rutEmisor$</rut><dv>$dvEmisor$</dv><numBoleta>$numBoleta$</numBoleta><correlativo>$correlativo$</correlativo><prestacion>$prestacion$</prestacion> <valor>$valor$</valor> </insertDetalle>";
        String insertTemplate = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ins=\"http://corebhe.sii.cl/insert\"><soapenv:Header/><soapenv:Body><ins:setDetalleBheRutDvBoleta><arg0>$prestaciones$</arg0></ins:setDetalleBheRutDvBoleta></soapenv:Body></soapenv:Envelope>";
        this.currentMethod = "addPrestaciones";
        // The count lets handleAddPrestaciones compare it with detallesInsertados; zero
        // prestaciones send an empty arg0 and expect "0" back.
        this.qDetalles = boleta.contarPrestaciones();
        String prestaciones = "";
        for (int i = 0; i < boleta.contarPrestaciones(); i++) {
            prestaciones += detalleTemplate
                    .replace("$rutEmisor$", TextUtils.htmlEncode(boleta.getRutEmisor()))
                    .replace("$dvEmisor$", TextUtils.htmlEncode(boleta.getGlosaActividad()))
                    .replace("$numBoleta$", TextUtils.htmlEncode(boleta.getObservacion()))
                    .replace("$correlativo$", Integer.toString(i + 1))
                    .replace("$prestacion$", FieldEncoder.encode(boleta.getPrestaciones().get(i).getDescripcion()))
                    .replace("$valor$", TextUtils.htmlEncode(boleta.getPrestaciones().get(i).getMonto()));
        }

        String request = insertTemplate
                .replace("$prestaciones$", prestaciones);

        new SoapTask(this, "https://ws1.sii.cl/WSCOREBHE/services/InsertBheService").execute(request, userToken);
    }

    /**
     * The reply goes to handleValidateReceiver, which makes no callback at all when descripcion is
     * missing.
     */
    public void validateReceiver(String rutReceptor, String dvReceptor, String userToken) throws NetworkErrorException {
        if (isNetworkAvailable()) {
            // appPaterno is always sent empty.
            String template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:con=\"http://corebhe.sii.cl/consulta\"><soapenv:Header/><soapenv:Body><con:getEsReceptorValido2BHE><arg0><sender><rut>$rutReceptor$</rut><dv>$dvReceptor$</dv><appPaterno></appPaterno></sender></arg0></con:getEsReceptorValido2BHE></soapenv:Body></soapenv:Envelope>";
            this.currentMethod = "validateReceiver";
            dvReceptor = dvReceptor.equals("k") ? "K" : dvReceptor;
            String request = template.replace("$rutReceptor$", TextUtils.htmlEncode(rutReceptor))
                    .replace("$dvReceptor$", TextUtils.htmlEncode(dvReceptor));
            new SoapTask(this, "https://ws1.sii.cl/WSCOREBHE/services/ConsultaService").execute(request, userToken);
        } else {
            throw new NetworkErrorException("No se ha podido establecer una conexión con el servidor.\nCompruebe su conexión a internet.");
        }
    }

    /**
     * The folio fills numeroBoleta and the second rut and dv pair fills rutDest and dvDest; both
     * check digits get the lowercase k rule.
     */
    public void getDetailsFromBoleta(String rutEmisor, String dvEmisor, String rutResponde, String dvResponde, String folio, String userToken) throws NetworkErrorException {
        if (isNetworkAvailable()) {
            String template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:con=\"http://corebhe.sii.cl/consulta\"><soapenv:Header/><soapenv:Body><con:getDetalleBheRutDvBoleta><request><sender><rut>$rutEmisor$</rut><dv>$dvEmisor$</dv><numeroBoleta>$numeroBoleta$</numeroBoleta><rutDest>$rutDest$</rutDest><dvDest>$dvDest$</dvDest></sender></request></con:getDetalleBheRutDvBoleta></soapenv:Body></soapenv:Envelope>";
            this.currentMethod = "getDetailsFromBoleta";
            dvEmisor = dvEmisor.equals("k") ? "K" : dvEmisor;
            dvResponde = dvResponde.equals("k") ? "K" : dvResponde;
            String request = template.replace("$rutEmisor$", TextUtils.htmlEncode(rutEmisor))
                    .replace("$dvEmisor$", TextUtils.htmlEncode(dvEmisor))
                    .replace("$numeroBoleta$", TextUtils.htmlEncode(folio))
                    .replace("$rutDest$", TextUtils.htmlEncode(rutResponde))
                    .replace("$dvDest$", TextUtils.htmlEncode(dvResponde));
            new SoapTask(this, "https://ws1.sii.cl/WSCOREBHE/services/ConsultaService").execute(request, userToken);
        } else {
            throw new NetworkErrorException("No se ha podido establecer una conexión con el servidor.\nCompruebe su conexión a internet.");
        }
    }

    /**
     * The reply goes to handleValidateSender, which needs an ns2:response element to build the
     * profile.
     */
    public void validateSender(String numero, String dv, String userToken) throws NetworkErrorException {
        if (isNetworkAvailable()) {
            String template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:con=\"http://corebhe.sii.cl/consulta\"><soapenv:Header/><soapenv:Body><con:getValidarEmisorBhe><arg0><sender><rut>$numero$</rut><dv>$dv$</dv></sender></arg0></con:getValidarEmisorBhe></soapenv:Body></soapenv:Envelope>";
            this.currentMethod = "validateSender";
            dv = dv.equals("k") ? "K" : dv;
            String request = template.replace("$numero$", TextUtils.htmlEncode(numero))
                    .replace("$dv$", TextUtils.htmlEncode(dv));
            new SoapTask(this, "https://ws1.sii.cl/WSCOREBHE/services/ConsultaService").execute(request, userToken);
        } else {
            throw new NetworkErrorException("No se ha podido establecer una conexión con el servidor.\nCompruebe su conexión a internet.");
        }
    }

    /**
     * Here dv is sent as given, without the lowercase k rule, the rut passes through FieldEncoder
     * and fecha is escaped unchanged.
     */
    public void getSobreTasa(String fecha, String rut, String dv, String userToken) throws NetworkErrorException {
        if (isNetworkAvailable()) {
            String template = "<x:Envelope xmlns:x=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:con=\"http://corebhe.sii.cl/consulta\"><x:Header/><x:Body><con:getSobretasaBhe><arg0><entrada><dv>$dv$</dv><fechaBoleta>$date$</fechaBoleta><rut>$numero$</rut></entrada></arg0></con:getSobretasaBhe></x:Body></x:Envelope>";
            this.currentMethod = "getSobreTasa";
            String request = template.replace("$numero$", FieldEncoder.encode(rut))
                    .replace("$dv$", TextUtils.htmlEncode(dv))
                    .replace("$date$", TextUtils.htmlEncode(fecha));
            new SoapTask(this, "https://ws1.sii.cl/WSCOREBHE/services/ConsultaService").execute(request, userToken);
        } else {
            throw new NetworkErrorException("No se ha podido establecer una conexión con el servidor.\nCompruebe su conexión a internet.");
        }
    }

    /**
     * Only the barcode is sent; the reply goes to handleBoletaDetails, the same handler as
     * getDetailsFromBoleta.
     */
    public void findBoletaByBarcode(String barra, String userToken) throws NetworkErrorException {
        if (isNetworkAvailable()) {
            String template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:con=\"http://corebhe.sii.cl/consulta\"><soapenv:Header/><soapenv:Body><con:getHeadBheCodigoBarra><arg0><sendCodBarra><codigoBarra>$barcode$</codigoBarra></sendCodBarra></arg0></con:getHeadBheCodigoBarra></soapenv:Body></soapenv:Envelope>";
            this.currentMethod = "findBoletaByBarcode";
            String request = template.replace("$barcode$", TextUtils.htmlEncode(barra));
            new SoapTask(this, "https://ws1.sii.cl/WSCOREBHE/services/ConsultaService").execute(request, userToken);
        } else {
            throw new NetworkErrorException("No se ha podido establecer una conexión con el servidor.\nCompruebe su conexión a internet.");
        }
    }

    /**
     * The reply goes to handleLastIssued, which accepts rows only on the exact success
     * descripcion.
     */
    public void getLastItemsList(String rutEmisor, String dvEmisor, String userToken) throws NetworkErrorException {
        if (isNetworkAvailable()) {
            String template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:con=\"http://corebhe.sii.cl/consulta\"><soapenv:Header/><soapenv:Body><con:getUltimasBoletasEmitidas><arg0><sender><rut>$rut$</rut><dv>$dv$</dv></sender></arg0></con:getUltimasBoletasEmitidas></soapenv:Body></soapenv:Envelope>";
            this.currentMethod = "getLastItemsList";
            dvEmisor = dvEmisor.equals("k") ? "K" : dvEmisor;
            String request = template.replace("$rut$", TextUtils.htmlEncode(rutEmisor))
                    .replace("$dv$", TextUtils.htmlEncode(dvEmisor));
            new SoapTask(this, "https://ws1.sii.cl/WSCOREBHE/services/ConsultaService").execute(request, userToken);
        } else {
            throw new NetworkErrorException("No se ha podido establecer una conexión con el servidor.\nCompruebe su conexión a internet.");
        }
    }

    /**
     * The template holds $rutEmisor$ and $dvEmisor$ twice each, and the first two replace calls
     * already fill both places, so rut, dv, rutDest and dvDest all carry the receptor's values.
     */
    public void getLastReceivedItems(String rutReceptor, String dvReceptor, String userToken) throws NetworkErrorException {
        if (isNetworkAvailable()) {
            String template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:con=\"http://corebhe.sii.cl/consulta\"><soapenv:Header/><soapenv:Body><con:getUltimasBoletasRecibidas><arg0><sender><rut>$rutEmisor$</rut><dv>$dvEmisor$</dv><rutDest>$rutEmisor$</rutDest><dvDest>$dvEmisor$</dvDest></sender></arg0></con:getUltimasBoletasRecibidas></soapenv:Body></soapenv:Envelope>";
            this.currentMethod = "getLastReceivedItems";
            dvReceptor = dvReceptor.equals("k") ? "K" : dvReceptor;
            String request = template.replace("$rutEmisor$", TextUtils.htmlEncode(rutReceptor))
                    .replace("$dvEmisor$", TextUtils.htmlEncode(dvReceptor))
                    .replace("$rutEmisor$", TextUtils.htmlEncode(rutReceptor))
                    .replace("$dvEmisor$", TextUtils.htmlEncode(dvReceptor));

            new SoapTask(this, "https://ws1.sii.cl/WSCOREBHE/services/ConsultaService").execute(request, userToken);
        } else {
            throw new NetworkErrorException("No se ha podido establecer una conexión con el servidor.\nCompruebe su conexión a internet.");
        }
    }

    /**
     * Stores "getItembyMounths", the key that onSuccess and onError match; a failure reported
     * through onError then reaches the listener through onCompletado instead.
     */
    public void getItemsByMonth(String rutEmisor, String dvEmisor, String userToken, String dateMonth, String dateYear) throws NetworkErrorException {
        if (isNetworkAvailable()) {
            String template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:con=\"http://corebhe.sii.cl/consulta\"><soapenv:Header/><soapenv:Body><con:getBoletasMesAnno><arg0><totalMesAnno><rut>$rut$</rut><dv>$dv$</dv><mes>$mes$</mes><anno>$year$</anno></totalMesAnno></arg0></con:getBoletasMesAnno></soapenv:Body></soapenv:Envelope>";
            this.currentMethod = "getItembyMounths";
            dvEmisor = dvEmisor.equals("k") ? "K" : dvEmisor;
            String request = template.replace("$rut$", TextUtils.htmlEncode(rutEmisor))
                    .replace("$dv$", TextUtils.htmlEncode(dvEmisor))
                    .replace("$mes$", TextUtils.htmlEncode(dateMonth))
                    .replace("$year$", TextUtils.htmlEncode(dateYear));
            new SoapTask(this, "https://ws1.sii.cl/WSCOREBHE/services/ConsultaService").execute(request, userToken);
        } else {
            throw new NetworkErrorException("No se ha podido establecer una conexión con el servidor.\nCompruebe su conexión a internet.");
        }
    }

    /**
     * Stores "getTotalbyMonths" for handleTotalByMonths; the mes element goes out empty and only
     * rut, dv and the year are filled.
     */
    public void fetchTotalByMonths(String rutEmisor, String dvEmisor, String userToken, String dateMonth, String dateYear) throws NetworkErrorException {
        if (isNetworkAvailable()) {
            String template = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:con=\"http://corebhe.sii.cl/consulta\"><soapenv:Header/><soapenv:Body><con:getTotalBheMesAnno><arg0><totalMesAnno><rut>$rut$</rut><dv>$dv$</dv><mes></mes><anno>$year$</anno></totalMesAnno></arg0></con:getTotalBheMesAnno></soapenv:Body></soapenv:Envelope>";
            this.currentMethod = "getTotalbyMonths";
            dvEmisor = dvEmisor.equals("k") ? "K" : dvEmisor;
            String request = template.replace("$rut$", TextUtils.htmlEncode(rutEmisor))
                    .replace("$dv$", TextUtils.htmlEncode(dvEmisor))
                    .replace("$year$", TextUtils.htmlEncode(dateYear));
            new SoapTask(this, "https://ws1.sii.cl/WSCOREBHE/services/ConsultaService").execute(request, userToken);
        } else {
            throw new NetworkErrorException("No se ha podido establecer una conexión con el servidor.\nCompruebe su conexión a internet.");
        }
    }
}
