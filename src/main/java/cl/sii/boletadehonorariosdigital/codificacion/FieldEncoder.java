/*
 * Escapes the five characters that have a meaning in XML before a value is placed as element text,
 * so a name such as "MARIA & JOSE" becomes "MARIA &amp; JOSE".
 */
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
        // "&" must be replaced first; otherwise the "&" produced by later replacements would be
        // escaped again, turning "<" into "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
