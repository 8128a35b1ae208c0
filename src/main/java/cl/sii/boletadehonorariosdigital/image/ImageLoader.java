package cl.sii.boletadehonorariosdigital.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

public class ImageLoader {

    private int originalWidth  = 0;
    private int originalHeight = 0;

    // calcula el factor de muestreo (potencia de 2) con que debe decodificarse la imagen
    // para el tamaño pedido.
    private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int height = options.outHeight;
        int width  = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth  = width / 2;

            // calcular la versión mas grande del factor de muestra
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // este método es llamado para cargar la imagen escalable en la aplicación
    public void loadInto(Resources res, View view, int imgId) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // se decodifica la imagen original con la opción inJustDecodeBounds, esto nos permite
        // leer las dimensiones originales de la imagen
        BitmapFactory.decodeResource(res, imgId, options);

        this.originalHeight = options.outHeight;
        this.originalWidth  = options.outWidth;

        try {
            // decodificar la imagen con muestreo y asignarla a la vista
            Bitmap bitmap = decodeSampled(res, imgId, originalWidth, originalHeight);
            BitmapDrawable newImg = new BitmapDrawable(res, bitmap);

            // An ImageView gets the drawable as its image, and any other view gets it as its
            // background.
            if (view instanceof ImageView)
                ((ImageView) view).setImageDrawable(newImg);
            else
                view.setBackground(newImg);
        } catch (OutOfMemoryError error) {
            // An OutOfMemoryError is swallowed, and the view keeps whatever it showed before.
            error.getMessage();
        }
    }

    public Bitmap decodeSampled(Resources res, int resId, int reqWidth, int reqHeight) {

        // primero se decodifica con el inJustDecodeBounds=true para revisar las dimensiones
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the resource's stored pixel size, without density scaling, for both the
        // bounds pass and the final decode.
        options.inScaled = false; // evitar que se escale automáticamente

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

        // decodificar un bitmap a su tamaño final
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
