/*
 * Saves a receipt's on-screen layout as a one-page PDF under the given files directory.
 * exportReceipt names the file after the Receptor's rut and dv and the boleta's observation. It
 * returns an existing file's path at once; otherwise writeViewToPdf draws the content and writes
 * it. Null means no PDF was made.
 */
package cl.sii.boletadehonorariosdigital.util;

import android.graphics.pdf.PdfDocument;
import android.view.View;
import android.widget.ScrollView;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.MainApplication;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;

import java.io.File;
import java.io.FileOutputStream;

public class PdfExporter {

    private MainActivity activity;

    public PdfExporter(MainActivity activity) {
        this.activity = activity;
    }

    private String writeViewToPdf(View view, String path) {

        // Create document instance.
        PdfDocument document = new PdfDocument();

        try {

            // The page takes the view's laid-out pixel size. A zero width or height makes the page
            // builder throw, which leads to null.
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            // Create a page description
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();

            // Start a page
            PdfDocument.Page page = document.startPage(pageInfo);

            // Draw the view onto the page
            view.draw(page.getCanvas());

            // Finish the page
            document.finishPage(page);

            // Write out the document
            try (FileOutputStream out = new FileOutputStream(path)) {
                document.writeTo(out);
            }

            // Close the document
            document.close();

        } catch(Exception ex){
            ex.printStackTrace();
            // Nothing usable was written: a partial file is removed and no path is returned.
            new File(path).delete();
            return null;
        }

        return path;
    }

    public String exportReceipt(ScrollView view, BoletaHonorarios boleta, File filesDir) {

        String folder = filesDir.toString();
        MainApplication application = (MainApplication) activity.getApplication();
        Receptor auth = application.getAuthData(activity);
        // With rut 12345678, dv 5 and observation 99, the path is
        // filesDir/12345678-5_boleta_99.pdf.
        String result = folder + File.separator + auth.rut + "-" + auth.dv + "_boleta_" +
                boleta.getObservacion() +".pdf";

        File file = new File(result);
        // An existing file is reused as is, so a receipt with the same name is never redrawn.
        if (file.exists()) {
            return result;
        } else {
            // The scroll view's first child holds the whole content, not only the visible part.
            return writeViewToPdf(view.getChildAt(0), result);
        }
    }
}
