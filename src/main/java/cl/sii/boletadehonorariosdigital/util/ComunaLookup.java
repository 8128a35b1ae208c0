/*
 * Returns the text of the first element in the bundled XML resource comunas whose "codigo"
 * attribute equals the code. An empty code, no match or a parse error gives ""; a null code
 * throws.
 */
package cl.sii.boletadehonorariosdigital.util;

import android.content.Context;

import cl.sii.boletadehonorariosdigital.R;

import org.xmlpull.v1.XmlPullParser;

public class ComunaLookup {

    private Context context;

    public ComunaLookup(Context context) {
        this.context = context;
    }

    public String findNameByCode(String code) {

        String value = "";

        if (!code.isEmpty()) {
            try {
                // Each lookup reads the list from its start.
                XmlPullParser parser = context.getResources().getXml(R.xml.comunas);
                // A matching element whose text is empty is passed over, and the search continues.
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT && value.isEmpty()) {

                    String sectionCode = parser.getAttributeValue(null, "codigo");
                    if (sectionCode != null && sectionCode.equals(code)) {
                        value = parser.nextText();
                    }
                    parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return value;
    }
}
