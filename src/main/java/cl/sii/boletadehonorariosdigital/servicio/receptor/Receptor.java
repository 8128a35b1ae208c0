/*
 * Holds a receiver record in public fields, filled from a map of response keys or left empty by
 * the no-argument constructor. isAutorizado and isRutValido check field presence, and
 * getDireccionCompleta assembles the address text.
 */
package cl.sii.boletadehonorariosdigital.servicio.receptor;

import java.util.HashMap;

public class Receptor {
    public String rut;
    public String dv;
    public String identificador;
    public String nombre;
    public String direccionCalle;
    public String direccionNumero;
    public String direccionBloque;
    public String direccionDepartamento;
    public String codigoComuna;
    public String comuna;
    public String codigoActividad;
    public String estadoAutorizacion;
    public String sobreTasa;
    public String email;

    /**
     * True only when estadoAutorizacion is non-null and neither "-1" nor empty; the map
     * constructor does not set it, so it is false until setEstadoAutorizacion.
     */
    public boolean isAutorizado(){
        return estadoAutorizacion != null && !estadoAutorizacion.equals("-1") ? !estadoAutorizacion.equals("") : false;
    }

    /**
     * Appends number, department and block only when non-empty, e.g. "Calle", "12", "3", "" give
     * "Calle 12, Depto 3"; those three fields must not be null.
     */
    public String getDireccionCompleta (){
        String direccion = direccionCalle;
        if(!direccionNumero.isEmpty()){
            direccion += " " + direccionNumero;
        }
        if(!direccionDepartamento.isEmpty()){
            direccion += ", Depto " + direccionDepartamento;
        }
        if(!direccionBloque.isEmpty()){
            direccion += ", Bloque " + direccionBloque;
        }
        return direccion;
    }

    /**
     * Each field takes the value under its key, and a missing key leaves it null; the identifier
     * comes from the argument, not the map.
     */
    public Receptor(HashMap<String, String> datos, String identificador){
        this.rut = datos.get("rut");
        this.dv = datos.get("dv");
        this.identificador = identificador;
        this.nombre = datos.get("nombre");
        this.email = datos.get("email");
        this.direccionCalle = datos.get("direccion_calle");
        this.direccionNumero = datos.get("direccion_numero");
        this.direccionBloque = datos.get("direccion_bloque");
        this.direccionDepartamento = datos.get("direccion_departamento");
        this.codigoComuna = datos.get("direccion_codigo_comuna");
        this.comuna = datos.get("direccion_comuna");
        String direccionGlosa = datos.get("direccion_glosa");
        String glosaActividad = datos.get("glosa_actividad");
        this.codigoActividad = datos.get("actEcoBhe");
        this.sobreTasa = datos.get("sobre_tasa");
    }

    public Receptor(){}

    public String getSobreTasa() {
        return sobreTasa;
    }

    /**
     * Checks only that RUT, check digit and identificador are present, not that the check digit
     * matches.
     */
    public boolean isRutValido(){
        return this.rut != null && !this.rut.isEmpty() && this.dv != null && !this.dv.isEmpty()
            && this.identificador != null && !this.identificador.isEmpty();
    }

    public void setEstadoAutorizacion(String estadoAutorizacion) {
        this.estadoAutorizacion = estadoAutorizacion;
    }
}
