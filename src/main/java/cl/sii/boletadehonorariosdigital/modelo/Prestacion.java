package cl.sii.boletadehonorariosdigital.modelo;

import java.io.Serializable;

/**
 * monto must hold an integer, since BoletaHonorarios parses it with Integer.parseInt.
 */
public class Prestacion implements Serializable {
    private String descripcion = "";
    private String monto = "";

    public Prestacion(String descripcion, String monto){
        this.descripcion = descripcion;
        this.monto = monto;
    }

    /**
     * Strips "amp;" and "quot;" remnants, then every character outside the allowed set (letters,
     * digits, accented letters and / @ ; _ ' . , space), so "a &amp; b" becomes "a  b". valor
     * must not be null.
     */
    public String sanitizar(String valor){
        String result =  valor.replaceAll("amp;", "");
        result = result.replaceAll("quot;", "");
        result = result.replaceAll("[^a-zA-Z0-9áéíóúÁÉÍÓÚñÑüÜäÄëËïÏöÖüÜàçÇ/@;_'.,/-/ ]", "");
        return result;
    }

    public String getDescripcion() {
        return sanitizar(descripcion);
    }

    public String getMonto() {
        return monto;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = sanitizar(descripcion);
    }

    public void setMonto(String monto) {
        this.monto = monto;
    }
}
