package cl.sii.boletadehonorariosdigital.codificacion;

/**
 * Makes a value safe to place as text inside the SOAP XML: the characters with a meaning in XML
 * are replaced by their entities. A null value gives "".
 */
public class FieldEncoder {

    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
