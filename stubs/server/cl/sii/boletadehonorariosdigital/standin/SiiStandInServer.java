/*
 * Stand-in for the tax office's (SII) SOAP service used by BoletaSoapClient: authentication
 * (createOrUpdate) and the BHE consulta/insert services. Test-side only; it keeps its own state
 * (taxpayers from stubs/server/contribuyentes.txt, boletas issued through it) and answers every
 * operation the client sends with the elements the client's handlers read. Not the real service.
 */
package cl.sii.boletadehonorariosdigital.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SiiStandInServer {

    public static final String CONTRIBUYENTES_FILE = "stubs/server/contribuyentes.txt";
    public static final String OK_CONSULTA = "OK. Consulta realizada con exito.";
    public static final String OK_INSERCION = "OK. Insercion realizada con exito.";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String LOGIN = "createOrUpdate";
    private static final Map<String, Set<String>> OPERATIONS = Map.of(
            "/WSCOREAUTENTICA01/coreautentica01service", Set.of(LOGIN),
            "/WSCOREBHE/services/ConsultaService", Set.of("getValidarEmisorBhe", "getSobretasaBhe",
                    "getEsReceptorValido2BHE", "getDetalleBheRutDvBoleta", "getHeadBheCodigoBarra",
                    "getUltimasBoletasEmitidas", "getUltimasBoletasRecibidas", "getBoletasMesAnno",
                    "getTotalBheMesAnno"),
            "/WSCOREBHE/services/InsertBheAppService", Set.of("insertBheRutDvApp"),
            "/WSCOREBHE/services/InsertBheService", Set.of("setDetalleBheRutDvBoleta"));
    private static final DateTimeFormatter DAY = fmt("dd/MM/uuuu");
    private static final DateTimeFormatter MINUTE = fmt("dd/MM/uuuu HH:mm");
    private static final DateTimeFormatter SECOND = fmt("dd/MM/uuuu HH:mm:ss");

    private record Taxpayer(String rut, String dv, String password, String name, String email,
                            String calle, String numero, String comunaCode, String comunaName,
                            String activity, String sobretasa, boolean enabled) {
    }

    private record Detail(int correlativo, String prestacion, long valor) {
    }

    private static final class Boleta {
        long seq;
        int folio;
        String rutEmisor, dvEmisor, nombre, domicilio, rutDest, dvDest, nombreDest, domicilioDest,
                emailReceptor, codigoComuna, detalleActividades, codigoBarra, retieneEmisor, porcentaje;
        LocalDate atencion;
        LocalDateTime emision;
        long total, liquido, retencion;
        final TreeMap<Integer, Detail> detalles = new TreeMap<>();
    }

    /** A request the service cannot process: answered with a SOAP fault and HTTP 500. */
    private static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Taxpayer> taxpayers = new LinkedHashMap<>();
    private final List<Boleta> boletas = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>(); // token -> rut of the taxpayer
    private final Map<String, String> lastRequests = new HashMap<>();
    private long seq;

    private SiiStandInServer(HttpServer http) {
        this.http = http;
    }

    public static SiiStandInServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            SiiStandInServer server = new SiiStandInServer(http);
            server.reset();
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the SII stand-in on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** Back to the initial state: no boletas, no tokens issued, taxpayers reloaded from the file. */
    public synchronized void reset() {
        boletas.clear();
        tokens.clear();
        lastRequests.clear();
        seq = 0;
        taxpayers.clear();
        Path file = Path.of(System.getProperty("sii.standin.contribuyentes", CONTRIBUYENTES_FILE));
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                if (f.length != 12) throw new IllegalStateException("Bad taxpayer line: " + line);
                Taxpayer t = new Taxpayer(normRut(f[0]), f[1].trim().toUpperCase(), f[2], f[3], f[4], f[5],
                        f[6], f[7], f[8], f[9], f[10], f[11].trim().equalsIgnoreCase("S"));
                if (!checkDigit(t.rut()).equals(t.dv())) throw new IllegalStateException("Bad check digit: " + line);
                taxpayers.put(t.rut(), t);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file.toAbsolutePath(), e);
        }
    }

    /** Number of boletas stored so far. */
    public synchronized int boletaCount() {
        return boletas.size();
    }

    /** Raw body of the last request received for an operation (local name), or null. */
    public synchronized String lastRequest(String operation) {
        return lastRequests.get(operation);
    }

    public static void main(String[] args) {
        SiiStandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP / SOAP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Set<String> ops = OPERATIONS.get(path);
            if (ops == null) {
                send(ex, 404, "text/plain; charset=utf-8", "No service at " + path);
                return;
            }
            int status = 200;
            String reply;
            try {
                if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) throw new Fault("soap:Client", "Only SOAP POST is accepted");
                byte[] body = ex.getRequestBody().readAllBytes();
                Element op = operation(body);
                String name = op.getLocalName();
                if (!ops.contains(name)) throw new Fault("soap:Client", "Unknown operation " + name + " at " + path);
                synchronized (this) {
                    lastRequests.put(name, new String(body, StandardCharsets.UTF_8));
                    String caller = name.equals(LOGIN) ? null : caller(ex);
                    StringBuilder out = new StringBuilder();
                    dispatch(name, op, caller, out);
                    String ns = op.getNamespaceURI() == null ? "http://corebhe.sii.cl/consulta" : op.getNamespaceURI();
                    reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"" + SOAP_NS + "\"><S:Body>"
                            + "<ns2:" + name + "Response xmlns:ns2=\"" + esc(ns) + "\"><ns2:response>" + out
                            + "</ns2:response></ns2:" + name + "Response></S:Body></S:Envelope>";
                }
            } catch (Fault f) {
                status = 500;
                reply = fault(f.code, f.getMessage());
            } catch (RuntimeException e) {
                status = 500;
                reply = fault("soap:Server", String.valueOf(e));
            }
            send(ex, status, "text/xml; charset=utf-8", reply);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String fault(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"" + SOAP_NS + "\"><S:Body><S:Fault>"
                + "<faultcode>" + esc(code.replace("soap:", "S:")) + "</faultcode><faultstring>" + esc(message)
                + "</faultstring></S:Fault></S:Body></S:Envelope>";
    }

    /** Parses the envelope and returns the operation element: the first element child of the Body. */
    private static Element operation(byte[] body) throws Fault {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            javax.xml.parsers.DocumentBuilder db = f.newDocumentBuilder();
            db.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
                @Override
                public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
                    throw e;
                }
            });
            doc = db.parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            throw new Fault("soap:Client", "Malformed request: " + e.getMessage());
        }
        Element env = doc.getDocumentElement();
        if (!"Envelope".equals(env.getLocalName()) || !SOAP_NS.equals(env.getNamespaceURI()))
            throw new Fault("soap:Client", "Not a SOAP 1.1 envelope");
        for (Node n = env.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element b && "Body".equals(b.getLocalName()) && SOAP_NS.equals(b.getNamespaceURI())) {
                for (Node c = b.getFirstChild(); c != null; c = c.getNextSibling())
                    if (c instanceof Element op) return op;
                throw new Fault("soap:Client", "Empty SOAP Body");
            }
        }
        throw new Fault("soap:Client", "No SOAP Body");
    }

    /** The RUT the request's TOKEN cookie was issued to. */
    private String caller(HttpExchange ex) throws Fault {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith("TOKEN=") && tokens.containsKey(p.substring(6))) return tokens.get(p.substring(6));
            }
        throw new Fault("soap:Client", "Missing or invalid TOKEN cookie");
    }

    private static List<Element> all(Element root, String local) {
        List<Element> list = new ArrayList<>();
        NodeList nl = root.getElementsByTagNameNS("*", local);
        for (int i = 0; i < nl.getLength(); i++) list.add((Element) nl.item(i));
        return list;
    }

    private static String text(Element root, String local) {
        List<Element> l = all(root, local);
        return l.isEmpty() ? "" : l.get(0).getTextContent().trim();
    }

    private static String req(Element root, String local) throws Fault {
        List<Element> l = all(root, local);
        if (l.isEmpty()) throw new Fault("soap:Client", "Missing element " + local + " in " + root.getLocalName());
        return l.get(0).getTextContent().trim();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void el(StringBuilder sb, String name, Object value) {
        sb.append('<').append(name).append('>').append(esc(String.valueOf(value))).append("</").append(name).append('>');
    }

    private static DateTimeFormatter fmt(String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT);
    }

    static String normRut(String rut) {
        String r = rut == null ? "" : rut.replace(".", "").trim().replaceFirst("^0+(?=.)", "");
        return r;
    }

    static String checkDigit(String rut) {
        int sum = 0, m = 2;
        for (int i = rut.length() - 1; i >= 0; i--, m = m == 7 ? 2 : m + 1) sum += (rut.charAt(i) - '0') * m;
        int r = 11 - sum % 11;
        return r == 11 ? "0" : r == 10 ? "K" : Integer.toString(r);
    }

    private Taxpayer taxpayer(String rut, String dv) {
        Taxpayer t = taxpayers.get(normRut(rut));
        return t != null && t.dv().equalsIgnoreCase(dv.trim()) ? t : null;
    }

    // ---------------------------------------------------------------- operations

    private void dispatch(String op, Element in, String caller, StringBuilder out) throws Fault {
        switch (op) {
            case LOGIN -> login(in, out);
            case "getValidarEmisorBhe" -> validarEmisor(in, out);
            case "getSobretasaBhe" -> sobretasa(in, out);
            case "getEsReceptorValido2BHE" -> receptorValido(in, out);
            case "insertBheRutDvApp" -> insert(in, caller, out);
            case "setDetalleBheRutDvBoleta" -> setDetalle(in, caller, out);
            case "getDetalleBheRutDvBoleta" -> {
                Boleta b = find(req(in, "rut"), req(in, "dv"), req(in, "numeroBoleta"));
                String rutDest = normRut(text(in, "rutDest"));
                boletaReply(b != null && (rutDest.isEmpty() || rutDest.equals(b.rutDest)) ? b : null, out);
            }
            case "getHeadBheCodigoBarra" -> {
                String code = req(in, "codigoBarra");
                boletaReply(code.isEmpty() ? null : boletas.stream()
                        .filter(b -> b.codigoBarra.equals(code) || b.codigoBarra.startsWith(code))
                        .findFirst().orElse(null), out);
            }
            case "getUltimasBoletasEmitidas" -> {
                String rut = normRut(req(in, "rut")), dv = req(in, "dv");
                list(b -> b.rutEmisor.equals(rut) && b.dvEmisor.equalsIgnoreCase(dv), 10, "dataBheUltBolEmitidas", out);
            }
            case "getUltimasBoletasRecibidas" -> {
                String rut = normRut(all(in, "rutDest").isEmpty() ? req(in, "rut") : req(in, "rutDest"));
                String dv = all(in, "dvDest").isEmpty() ? req(in, "dv") : req(in, "dvDest");
                list(b -> b.rutDest.equals(rut) && b.dvDest.equalsIgnoreCase(dv), 10, "dataBheUltBolRecibidas", out);
            }
            case "getBoletasMesAnno" -> {
                String rut = normRut(req(in, "rut")), dv = req(in, "dv");
                YearMonth ym = YearMonth.of(year(req(in, "anno")), month(req(in, "mes")));
                list(b -> b.rutEmisor.equals(rut) && b.dvEmisor.equalsIgnoreCase(dv)
                        && YearMonth.from(b.atencion).equals(ym), Integer.MAX_VALUE, "dataBoletasMesAnno", out);
            }
            case "getTotalBheMesAnno" -> totalMesAnno(in, out);
            default -> throw new Fault("soap:Client", "Unknown operation " + op);
        }
    }

    private void login(Element in, StringBuilder out) throws Fault {
        String rut = req(in, "rut"), dv = req(in, "dv");
        List<Element> clave = all(in, "clave");
        if (clave.isEmpty()) throw new Fault("soap:Client", "Missing element clave");
        Taxpayer t = taxpayer(rut, dv);
        if (t == null) {
            el(out, "glosa", "RUT NO REGISTRADO");
        } else if (!t.password().equals(clave.get(0).getTextContent())) {
            el(out, "glosa", "CLAVE INCORRECTA");
        } else {
            byte[] raw = new byte[16];
            random.nextBytes(raw);
            String token = HexFormat.of().withUpperCase().formatHex(raw);
            tokens.put(token, t.rut());
            el(out, "glosa", "OK");
            el(out, "token", token);
        }
    }

    private void validarEmisor(Element in, StringBuilder out) throws Fault {
        String rut = req(in, "rut"), dv = req(in, "dv");
        Taxpayer t = taxpayer(rut, dv);
        el(out, "rut", t == null ? normRut(rut) : t.rut());
        el(out, "dv", t == null ? dv.toUpperCase() : t.dv());
        el(out, "respuesta", t != null && t.enabled() ? "S" : "N");
        el(out, "nombres", t == null ? "" : t.name());
        el(out, "email", t == null ? "" : t.email());
        // The comuna code must be the first <codigo> in the document (read as the comuna code).
        out.append("<direccion>");
        el(out, "calle", t == null ? "" : t.calle());
        el(out, "numero", t == null ? "" : t.numero());
        el(out, "bloque", "");
        el(out, "departamento", "");
        el(out, "codigo", t == null ? "" : t.comunaCode());
        el(out, "comuna", t == null ? "" : t.comunaName());
        out.append("</direccion>");
        if (t != null) {
            el(out, "glosa_actividad", t.activity());
            out.append("<actEcoBhe>");
            el(out, "descripcionActividad", t.activity());
            el(out, "sobreTasa", t.sobretasa());
            out.append("</actEcoBhe>");
        }
        out.append("<status>");
        el(out, "codigo", t == null ? "-1" : t.enabled() ? "1" : "2");
        el(out, "descripcion", t == null ? "Contribuyente no registrado" : OK_CONSULTA);
        out.append("</status>");
    }

    private void sobretasa(Element in, StringBuilder out) throws Fault {
        Taxpayer t = taxpayer(req(in, "rut"), req(in, "dv"));
        if (t == null) {
            el(out, "codigo", "-1");
            el(out, "descripcion", "Contribuyente no registrado");
        } else {
            el(out, "sobretasa", t.sobretasa());
            el(out, "codigo", "0");
            el(out, "descripcion", OK_CONSULTA);
        }
    }

    private void receptorValido(Element in, StringBuilder out) throws Fault {
        Taxpayer t = taxpayer(req(in, "rut"), req(in, "dv"));
        if (t == null) {
            el(out, "descripcion", "Receptor no encontrado");
            el(out, "codigo", "-1");
            return;
        }
        el(out, "descripcion", OK_CONSULTA);
        el(out, "codigo", "0");
        el(out, "rut", t.rut());
        el(out, "dv", t.dv());
        el(out, "nombres", t.name());
        el(out, "email", t.email());
        el(out, "calle", t.calle());
        el(out, "numero", t.numero());
        el(out, "codigoComuna", t.comunaCode());
        el(out, "comuna", t.comunaName());
    }

    private static void insertReply(StringBuilder out, int inserted, String codigo, String folio, String descripcion) {
        el(out, "detallesInsertados", inserted);
        el(out, "codigo", codigo);
        el(out, "numBoleta", folio);
        el(out, "descripcion", descripcion);
    }

    private static List<Detail> details(Element in, String rowName) throws Fault {
        List<Detail> rows = new ArrayList<>();
        for (Element d : all(in, rowName))
            rows.add(new Detail(Integer.parseInt(req(d, "correlativo")), req(d, "prestacion"), Long.parseLong(req(d, "valor"))));
        return rows;
    }

    private void insert(Element in, String caller, StringBuilder out) throws Fault {
        List<Element> cabs = all(in, "cabecera");
        if (cabs.isEmpty()) throw new Fault("soap:Client", "Missing element cabecera");
        Element c = cabs.get(0);
        Taxpayer em = taxpayer(req(c, "rutEmisor"), req(c, "dvEmisor"));
        if (em == null) { insertReply(out, 0, "2", "", "Emisor no registrado"); return; }
        if (!em.enabled()) { insertReply(out, 0, "3", "", "Emisor no habilitado para emitir boletas de honorarios"); return; }
        if (!em.rut().equals(caller)) { insertReply(out, 0, "4", "", "El token no corresponde al emisor"); return; }
        Boleta b = new Boleta();
        List<Detail> rows;
        try {
            rows = details(in, "detalles");
            b.total = Long.parseLong(req(c, "honorariosTotal"));
            b.liquido = Long.parseLong(req(c, "honorariosLiquidos"));
            b.retencion = Long.parseLong(req(c, "retencion"));
            b.atencion = LocalDate.parse(req(c, "fechaAtencion"), DAY);
            String emi = req(c, "fechaHoraEmision");
            b.emision = LocalDateTime.parse(emi, emi.length() > 16 ? SECOND : MINUTE);
            String pct = text(c, "porcentajeRetencion");
            if (!pct.isEmpty()) Double.parseDouble(pct);
            b.porcentaje = pct;
        } catch (NumberFormatException | DateTimeParseException e) {
            insertReply(out, 0, "5", "", "Dato invalido: " + e.getMessage());
            return;
        }
        long sum = rows.stream().mapToLong(Detail::valor).sum();
        if (sum != b.total) {
            insertReply(out, 0, "6", "", "El total de honorarios (" + b.total + ") no coincide con la suma de las prestaciones (" + sum + ")");
            return;
        }
        for (Detail d : rows)
            if (b.detalles.put(d.correlativo(), d) != null) { insertReply(out, 0, "5", "", "Correlativo repetido: " + d.correlativo()); return; }
        b.seq = ++seq;
        b.rutEmisor = em.rut();
        b.dvEmisor = em.dv();
        b.folio = boletas.stream().filter(x -> x.rutEmisor.equals(em.rut())).mapToInt(x -> x.folio).max().orElse(0) + 1;
        b.nombre = text(c, "nombre").isEmpty() ? em.name() : text(c, "nombre");
        b.domicilio = text(c, "domicilio");
        b.codigoComuna = text(c, "codigoComuna");
        b.detalleActividades = text(c, "detalleActividades");
        b.rutDest = normRut(req(c, "rutDestinatario"));
        b.dvDest = req(c, "dvDestinatario").toUpperCase();
        b.nombreDest = text(c, "nombreDestinatario");
        b.domicilioDest = text(c, "domicilioDestinatario");
        b.emailReceptor = text(c, "emailReceptor");
        b.retieneEmisor = req(c, "retieneEmisor");
        String code = req(c, "codigoBarra");
        b.codigoBarra = code.isEmpty() ? String.format("%08d00000%07X", Long.parseLong(em.rut()), b.seq * 7919 + b.folio) : code;
        boletas.add(b);
        insertReply(out, rows.size(), "0", Integer.toString(b.folio), OK_INSERCION);
    }

    private void setDetalle(Element in, String caller, StringBuilder out) throws Fault {
        Map<Boleta, List<Detail>> changes = new LinkedHashMap<>();
        int count = 0;
        try {
            for (Element row : all(in, "insertDetalle")) {
                Boleta b = find(req(row, "rut"), req(row, "dv"), req(row, "numBoleta"));
                if (b == null || !b.rutEmisor.equals(caller)) { insertReply(out, 0, "1", req(row, "numBoleta"), "Boleta no encontrada"); return; }
                changes.computeIfAbsent(b, k -> new ArrayList<>()).add(new Detail(Integer.parseInt(req(row, "correlativo")),
                        req(row, "prestacion"), Long.parseLong(req(row, "valor"))));
                count++;
            }
        } catch (NumberFormatException e) {
            insertReply(out, 0, "5", "", "Dato invalido: " + e.getMessage());
            return;
        }
        if (count == 0) { insertReply(out, 0, "1", "", "Sin detalles"); return; }
        for (Map.Entry<Boleta, List<Detail>> e : changes.entrySet()) {
            TreeMap<Integer, Detail> merged = new TreeMap<>(e.getKey().detalles);
            e.getValue().forEach(d -> merged.put(d.correlativo(), d));
            long sum = merged.values().stream().mapToLong(Detail::valor).sum();
            if (sum != e.getKey().total) {
                insertReply(out, 0, "6", Integer.toString(e.getKey().folio), "La suma de las prestaciones (" + sum + ") no coincide con el total (" + e.getKey().total + ")");
                return;
            }
        }
        changes.forEach((b, rows) -> rows.forEach(d -> b.detalles.put(d.correlativo(), d)));
        Boleta first = changes.keySet().iterator().next();
        insertReply(out, count, "0", Integer.toString(first.folio), OK_INSERCION);
    }

    private Boleta find(String rut, String dv, String folio) {
        String r = normRut(rut), f = folio.trim();
        return boletas.stream().filter(b -> b.rutEmisor.equals(r) && b.dvEmisor.equalsIgnoreCase(dv.trim())
                && Integer.toString(b.folio).equals(f.replaceFirst("^0+(?=.)", ""))).findFirst().orElse(null);
    }

    private static void header(Boleta b, StringBuilder out, boolean withEmitterName) {
        el(out, "bheNumBoleta", b.folio);
        el(out, "bheFechaHoraEmision", b.emision.format(MINUTE));
        el(out, "bheFechaAtencion", b.atencion.format(DAY));
        el(out, "cntrRut", b.rutEmisor);
        el(out, "cntrDv", b.dvEmisor);
        if (withEmitterName) {
            el(out, "bheNombre", b.nombre);
        }
        el(out, "bheDomicilio", b.domicilio);
        el(out, "bheDetalleActividades", b.detalleActividades);
        el(out, "cntrRutDestinatario", b.rutDest);
        el(out, "cntrDvDestinatario", b.dvDest);
        el(out, "bheNombreDestinatario", b.nombreDest);
        el(out, "bheDomicilioDestinatario", b.domicilioDest);
        el(out, "bheEmailDestinatario", b.emailReceptor);
        el(out, "bheHonorariosTotal", b.total);
        el(out, "bheHonorariosLiquidos", b.liquido);
        el(out, "bheRetencion", b.retencion);
        el(out, "bhePorcentajeRetencion", b.porcentaje);
        el(out, "bheRetieneEmisor", b.retieneEmisor);
        el(out, "bheCodigoBarra", b.codigoBarra);
        el(out, "cmnaCodigo", b.codigoComuna);
    }

    private static void boletaReply(Boleta b, StringBuilder out) {
        if (b == null) {
            el(out, "codigo", "1");
            el(out, "descripcion", "Boleta no encontrada");
            return;
        }
        el(out, "codigo", "0"); // first <codigo> in the document
        el(out, "descripcion", OK_CONSULTA);
        header(b, out, true);
        for (Detail d : b.detalles.values()) {
            out.append("<dataBheDetalle>");
            el(out, "dBheCorrelativo", d.correlativo());
            el(out, "dBhePrestacion", d.prestacion());
            el(out, "dBheValor", d.valor());
            out.append("</dataBheDetalle>");
        }
    }

    private void list(java.util.function.Predicate<Boleta> filter, int max, String rowName, StringBuilder out) {
        el(out, "codigo", "0");
        el(out, "descripcion", OK_CONSULTA);
        boletas.stream().filter(filter)
                .sorted(Comparator.comparing((Boleta b) -> b.emision).thenComparingLong(b -> b.seq).reversed())
                .limit(max).forEach(b -> {
                    out.append('<').append(rowName).append('>');
                    // A taxpayer's own boletas (emitted, or of a month) come without the
                    // emitter's name; received ones carry who sent them.
                    header(b, out, rowName.equals("dataBheUltBolRecibidas"));
                    out.append("</").append(rowName).append('>');
                });
    }

    private void totalMesAnno(Element in, StringBuilder out) throws Fault {
        String rut = normRut(req(in, "rut")), dv = req(in, "dv"), mes = req(in, "mes");
        int year = year(req(in, "anno"));
        Integer month = mes.isEmpty() ? null : month(mes);
        TreeMap<YearMonth, long[]> sums = new TreeMap<>(); // total, liquido, retencion, count
        for (Boleta b : boletas) {
            YearMonth ym = YearMonth.from(b.atencion);
            if (!b.rutEmisor.equals(rut) || !b.dvEmisor.equalsIgnoreCase(dv) || ym.getYear() != year
                    || (month != null && ym.getMonthValue() != month)) continue;
            long[] s = sums.computeIfAbsent(ym, k -> new long[4]);
            s[0] += b.total;
            s[1] += b.liquido;
            s[2] += b.retencion;
            s[3]++;
        }
        el(out, "codigo", "0");
        el(out, "descripcion", OK_CONSULTA);
        sums.forEach((ym, s) -> {
            out.append("<dataBheMesAnno>");
            el(out, "bheFechaAtencion", String.format("%04d%02d", ym.getYear(), ym.getMonthValue()));
            el(out, "bheHonorariosTotal", s[0]);
            el(out, "bheHonorariosLiquidos", s[1]);
            el(out, "bheRetencion", s[2]);
            el(out, "totalBheMes", s[3]);
            out.append("</dataBheMesAnno>");
        });
    }

    private static int year(String s) throws Fault {
        return number(s, 1900, 9999, "anno");
    }

    private static int month(String s) throws Fault {
        return number(s, 1, 12, "mes");
    }

    private static int number(String s, int min, int max, String name) throws Fault {
        try {
            int n = Integer.parseInt(s);
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException ignored) {
        }
        throw new Fault("soap:Client", "Invalid " + name + ": " + s);
    }
}
