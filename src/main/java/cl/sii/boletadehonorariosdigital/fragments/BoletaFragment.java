/*
 * Base fragment that shows an issued receipt, exports it as a PDF and an XML file and offers both
 * to other apps. Subclasses fill the protected view and data fields in onCreateView.
 * startFileGeneration checks the storage permission, draws the barcode and makes sure the Download
 * directory exists. It then starts GenerateFilesTask, which runs the PDF exporter and writeXmlFile
 * in the background and passes both paths to shareFiles. A missing permission is requested with
 * code 1, and onRequestPermissionsResult calls startFileGeneration again once it is granted.
 */
package cl.sii.boletadehonorariosdigital.fragments;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cl.sii.boletadehonorariosdigital.Activities.MainActivity;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.codificacion.FieldEncoder;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.util.BarcodeGenerator;
import cl.sii.boletadehonorariosdigital.util.DateUtils;
import cl.sii.boletadehonorariosdigital.util.PdfExporter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class BoletaFragment extends Fragment implements MainActivity.MainActivityAware{

    /**
     * Set by attachActivity, or on the first call to getMainActivity.
     */
    private MainActivity mainActivity;
    /**
     * The protected fields are filled by a subclass's onCreateView. The export and sharing methods
     * here use them without null checks.
     */
    protected View rootView;
    protected Context context;
    protected BoletaHonorarios boleta;
    protected ScrollView scrollView;
    protected ImageView barcodeImage;
    protected TextView barcodeText;



    /**
     * Request code 1 is the one onRequestPermissionsResult handles. Below Android 6.0 there are no
     * runtime permission requests, so only the toast is shown.
     */
    private void requestStoragePermission() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, 1);
        } else {
            Toast.makeText(getActivity(), "Debe otorgar permisos de escritura y lectura para generar su boleta", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the background of the receipt content to white.
     */
    private void setWhiteBackground() {
        // The scroll view's single child is the receipt content.
        View layout = scrollView.getChildAt(0);
        layout.setBackgroundResource(R.color.colorWhite);
    }

    /**
     * Besides returning the bitmap, this shows the code text in barcodeText as a side effect.
     */
    public Bitmap getBarcodeBitmap() {
        String codeString = boleta.obtenerCodigoBarras();
        barcodeText.setText(codeString);
        barcodeText.setVisibility(View.VISIBLE);

        return BarcodeGenerator.generateCode39Bitmap(codeString, context);
    }


    /**
     * Exports the PDF, then the XML, off the UI thread; onPostExecute shares them on the UI
     * thread. The keys "pdfFilePath" and "xmlFilePath" are what onPostExecute reads; a file that
     * failed leaves its key out or null.
     */
    private class GenerateFilesTask extends AsyncTask<File, Integer, HashMap<String, String>> {

        @Override
        protected HashMap<String, String> doInBackground(File... files) {
            HashMap<String, String> result = new HashMap<>();

            try {
                // Only the first argument is used: the Download directory passed by
                // startFileGeneration.
                File directory = files[0];
                PdfExporter pdfExporter = new PdfExporter(getMainActivity());
                String pdfPath = pdfExporter.exportReceipt(scrollView, boleta, directory);
                result.put("pdfFilePath", pdfPath);

                // Runs only after the PDF step succeeds. An IOException there skips the XML and
                // leaves both keys absent.
                String xmlFilePath = writeXmlFile();
                result.put("xmlFilePath", xmlFilePath);


            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            super.onPostExecute(result);

            String pdfFilePath = result.get("pdfFilePath");
            String xmlFilePath = result.get("xmlFilePath");
            // A file that could not be written leaves its path out: nothing is shared, and the
            // progress shown for the generation is closed.
            if (pdfFilePath == null || xmlFilePath == null) {
                getMainActivity().hideProgress();
                Toast.makeText(context, "Ha ocurrido un error al generar los archivos de su boleta", Toast.LENGTH_LONG).show();
                return;
            }
            shareFiles(pdfFilePath, xmlFilePath);

        }
    }

    /**
     * Entry point for export. Without the permission it requests it and returns, and the grant
     * callback calls this method again.
     */
    public void startFileGeneration()  {


        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                WRITE_EXTERNAL_STORAGE);

        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {
            // Draws the barcode before the task starts, so it is on screen when the scroll view is
            // handed to the exporter.
            barcodeImage.setImageBitmap(getBarcodeBitmap());
            barcodeImage.setVisibility(View.VISIBLE);

            Boolean success = true;
            File path = new File(Environment.getExternalStorageDirectory() + File.separator + "Download");

            // If mkdirs fails, generation stops here and the task never starts.
            if (!path.exists()) {
                success = path.mkdirs();
            }

            if (success) {
                new GenerateFilesTask().execute(path);
            }

        }
    }

    @Override
    public void attachActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Escapes the characters that have a special meaning in XML text.
     */
    private static String escapeXml(String value) {
        // null passes through as null. String.replace throws a NullPointerException on a null
        // replacement, so the fields escaped in writeXmlFile must be non-null.
        if (value == null) {
            return null;
        }
        return FieldEncoder.encode(value);
    }


    /**
     * Fills a fixed XML template by replacing $name$ placeholders, writes it to the external
     * Download directory and returns the path. It returns an empty string when the storage
     * permission is missing. Only the free-text fields go through escapeXml; ruts, check digits,
     * amounts and codes are inserted as they are.
     */
    public String writeXmlFile() throws IOException {


        String valorImpuesto = Integer.toString(boleta.getRetencion());
        String montoLiquido = Integer.toString(boleta.liquido);
        String porcentajeImpuesto = "10";
        // Income type 2 zeroes the tax and the percentage and uses the total as the net amount.
        // Otherwise the tax is the receipt's retention and the percentage is the literal 10. For
        // type 2 with a total of 100000, impuestoHonorarios is 0, porcentajeImpuesto is 0 and
        // liquidoHonorarios is 100000.
        if(boleta.getTipoRenta() == 2){
            valorImpuesto = "0";
            porcentajeImpuesto = "0";
            montoLiquido = Integer.toString(boleta.total);
        }

        String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<datos>" +
                    "<tipodoc>66</tipodoc>" +
                    "<comunaEmisor>$comunaEmisor$</comunaEmisor>" +
                    "<domicilioEmisor>$domicilioEmisor$</domicilioEmisor>" +
                    "<comunaReceptor></comunaReceptor>" +
                    "<domicilioReceptor>$domicilioReceptor$</domicilioReceptor>" +
                    "<dvEmisor>$dvEmisor$</dvEmisor>" +
                    "<dvReceptor>$dvReceptor$</dvReceptor>" +
                    "<dvUsuario></dvUsuario>" +
                    "<fechaBoleta>$fechaBoleta$</fechaBoleta>" +
                    "<impuestoHonorarios>$impuestoHonorarios$</impuestoHonorarios>" +
                    "<indicadorGlosa>$indicadorGlosa$</indicadorGlosa>" +
                    "<liquidoHonorarios>$liquidoHonorarios$</liquidoHonorarios>" +
                    "<mailReceptor></mailReceptor>" +
                    "<nombreReceptor>$nombreReceptor$</nombreReceptor>" +
                    "<numeroBoleta>$numeroBoleta$</numeroBoleta>" +
                    "<porcentajeImpuesto>$porcentajeImpuesto$</porcentajeImpuesto>" +
                    "<prestacionServicios>";

        xmlString=xmlString.replace("$comunaEmisor$", escapeXml(boleta.getComuna()));
        xmlString=xmlString.replace("$domicilioEmisor$", escapeXml(boleta.getDireccion()));
        xmlString=xmlString.replace("$domicilioReceptor$", escapeXml(boleta.getDomicilio()));
        xmlString=xmlString.replace("$dvEmisor$", boleta.getGlosaActividad());
        xmlString=xmlString.replace("$dvReceptor$", boleta.getDvReceptor());
        xmlString=xmlString.replace("$fechaBoleta$", boleta.formatearFechaAtencion("yyyyMMdd"));
        xmlString=xmlString.replace("$indicadorGlosa$", "0");
        xmlString=xmlString.replace("$nombreReceptor$", escapeXml(boleta.getNombres()));
        xmlString=xmlString.replace("$numeroBoleta$", boleta.getObservacion());
        xmlString=xmlString.replace("$porcentajeImpuesto$", porcentajeImpuesto);
        xmlString=xmlString.replace("$impuestoHonorarios$", valorImpuesto);
        xmlString=xmlString.replace("$liquidoHonorarios$", montoLiquido);

        String item;
        // Each service line becomes one item, numbered from 1 in list order, so the third line
        // gets numeroLinea 3.
        String xmlItem = "<item><descripcionLinea>$descripcionLinea$</descripcionLinea><numeroLinea>$numeroLinea$</numeroLinea><valorServicio>$valorServicio$</valorServicio></item>";
        String xmlItems = "";
        for(int i = 0; i < boleta.contarPrestaciones(); i++) {

            item = xmlItem.replace("$descripcionLinea$", escapeXml(boleta.getPrestaciones().get(i).getDescripcion()));
            item = item.replace("$numeroLinea$", Integer.toString(i + 1));
            item = item.replace("$valorServicio$", boleta.getPrestaciones().get(i).getMonto());

            xmlItems = xmlItems + item;
        }

        // The tail carries placeholders of its own, so its replacements must come after this
        // append.
        xmlString += xmlItems +
                "</prestacionServicios>" +
                "<retieneEmisor>$retieneEmisor$</retieneEmisor>" +
                "<rutEmisor>$rutEmisor$</rutEmisor>" +
                "<rutReceptor>$rutReceptor$</rutReceptor>" +
                "<rutUsuario></rutUsuario>" +
                "<telefonoEmisor>0</telefonoEmisor>" +
                "<totalHonorarios>$totalHonorarios$</totalHonorarios>" +
                "<indBHEespecial>1</indBHEespecial>" +
                "<FechorGen>$FechorGen$</FechorGen>" +
                "<FechorEnv>$FechorEnv$</FechorEnv>" +
                "<Codigoalfa>$Codigoalfa$</Codigoalfa>" +
                "<TipoGeneracion>M</TipoGeneracion>" +
                "<estadoBhe>N</estadoBhe>"
        ;
        xmlString += "</datos>";

        String retieneEmisor = "N";
        // "S" exactly in the type 2 case that zeroes the tax above, "N" otherwise.
        if(boleta.getTipoRenta() == 2){
            retieneEmisor = "S";
        }

        xmlString=xmlString.replace("$retieneEmisor$", retieneEmisor);
        xmlString=xmlString.replace("$rutEmisor$", boleta.getRutEmisor());
        xmlString=xmlString.replace("$rutReceptor$", boleta.getRutReceptor());
        xmlString=xmlString.replace("$totalHonorarios$", Integer.toString(boleta.total));
        xmlString=xmlString.replace("$FechorGen$", boleta.formatearFechaEmision("dd/MM/yyyy HH:mm"));
        // FechorEnv is the current time to the second, while FechorGen is the receipt's issue date
        // to the minute.
        xmlString=xmlString.replace("$FechorEnv$", DateUtils.formatDate(Calendar.getInstance(), "dd/MM/yyyy HH:mm:ss"));
        xmlString=xmlString.replace("$Codigoalfa$", boleta.getCodigoBarras());

        String xmlFilePath="";

        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
        } else {

            Boolean success = true;
            File path = new File(Environment.getExternalStorageDirectory() + File.separator + "Download");
            // The name joins getRutEmisor, getGlosaActividad and getObservacion, so exporting the
            // same receipt again targets the same file.
            xmlFilePath = path.toString() + File.separator + boleta.getRutEmisor() + "_" + boleta.getGlosaActividad() + "_boleta_" + boleta.getObservacion() + ".xml";

            if (!path.exists()) {
                success = path.mkdirs();
            }

            if (success) {
                File xmlFile = new File(xmlFilePath);
                // FileWriter without append truncates an existing file. try-with-resources closes
                // it even when writing throws, and the IOException propagates to the background
                // task.
                try (FileWriter fileWriter = new FileWriter(xmlFile)) {
                    fileWriter.append(xmlString);
                    fileWriter.flush();
                }

            }

        }

        return xmlFilePath;
    }

    /**
     * Casts the hosting activity on first use, so this fragment must be hosted by a MainActivity.
     */
    public MainActivity getMainActivity() {
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();

        }
        return mainActivity;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull
            String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result, for write access, decides the outcome, although read access
        // is requested alongside it.
        switch(requestCode) {
            case 1:
                // Si "request" se cancela, "result array" estará vacía.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permiso otorgado. Comenzar la generación de archivos.
                    startFileGeneration();
                } else {
                    Toast.makeText(getActivity(), "Debe otorgar permisos de escritura y lectura para generar su boleta", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    /**
     * Sends both files in one ACTION_SEND_MULTIPLE intent through a chooser. The wildcard type
     * lets a target accept a PDF and an XML together.
     */
    public void shareFiles(String pdfFilePath, String xmlFilePath) {
        // Turns the receipt background white before the chooser opens.
        setWhiteBackground();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        File pdf = new File(pdfFilePath);
        ArrayList<Uri> uris = new ArrayList<Uri>();

        for (int i = 0; i < 2; i++) {
            File file;
            if (i == 0) {
                file = new File(pdfFilePath);
            } else {
                file = new File(xmlFilePath);
            }
            // The authority must match a FileProvider declared for this package, and the file must
            // lie under its configured paths, or getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+".cl.sii.boletadehonorariosdigital", file);
            uris.add(uri);
        }


        // The chooser opens only when the PDF exists on disk.
        if(pdf.exists()) {
            sharingIntent.setType("*/*");
            sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(sharingIntent,"Share File"));
        }
    }
}
