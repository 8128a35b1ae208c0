/*
 * Models a fee receipt: issuer and receiver data, a list of Prestacion lines whose monto strings
 * are summed as the total, and a retention percentage tasa. Total, retention (total × tasa/100,
 * rounded) and net amount are recomputed from the lines on each call, while calcularMontos copies
 * them into the public total, liquido and retencion fields. calcularSobreTasa sets tasa from the
 * attention year plus a surcharge, so it must run before amounts or the bar code are computed.
 * validar fills errores with Spanish messages, and generarCodigoBarras derives a code from the
 * issuer RUT and an MD5 of an XML summary.
 */
package cl.sii.boletadehonorariosdigital.modelo;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;
import cl.sii.boletadehonorariosdigital.util.DateUtils;
import cl.sii.boletadehonorariosdigital.util.HashUtils;
import cl.sii.boletadehonorariosdigital.util.RutFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class BoletaHonorarios implements Serializable, Parcelable {

    private String nombres;
    private String domicilio;
    /**
     * Snapshot set by calcularMontos or setTotal; validar and the bar code recompute the total
     * from prestaciones instead of reading this field.
     */
    public int total;
    public int liquido;
    public int retencion;
    public boolean habilitado;
    /**
     * 0 until set; tieneTipoRentaValido accepts only 1 or 2, so validar reports an error on the
     * default.
     */
    private int tipoRenta = 0;
    private Calendar fechaAtencion;
    private Calendar fechaEmision;
    private String rutEmisor = null;
    private String glosaActividad = null;
    private String bloque = null;
    private String rutReceptor = null;
    private String dvReceptor = null;
    private String comuna = null;
    private String codigoActividad = null;
    private String direccion = null;
    private String glosa = null;
    private String glosaDireccion = null;
    /**
     * Retention percentage, 10 by default; calcularSobreTasa overwrites it.
     */
    private double tasa = 10;
    private ArrayList<Prestacion> prestaciones = new ArrayList<>();
    private String codigoBarras = "";
    private String observacion = "";
    /**
     * Surcharge as text where "0" means none; tieneSobreTasa compares against exactly that text,
     * so "0.0" counts as a surcharge.
     */
    public String sobreTasa = "0";
    private boolean pagoPrevisional = false;
    /**
     * Null until getErrores or validar creates it.
     */
    private ArrayList<String> errores = null;
    private String errorReceptor = "";
    private String emailEmisor = null;
    /**
     * Sums each line's monto parsed as an int, e.g. "10000" and "5000" give 15000; an empty list
     * gives 0, and a blank or non-numeric monto throws NumberFormatException.
     */
    private int calcularTotal(){
        int suma = 0;
        if(contarPrestaciones() > 0){
            for (int i = 0; i < contarPrestaciones(); i++) {
                suma += Integer.parseInt(getPrestaciones().get(i).getMonto());
            }
        }
        return suma;
    }

    /**
     * Recomputes both the total and the retention, e.g. 20000 - 2750 = 17250 at tasa 13.75.
     */
    private int calcularLiquido(){
        return calcularTotal() - getRetencion();
    }

    /**
     * Rounds total × tasa/100 to the nearest whole unit, e.g. 20000 at 13.75 gives 2750, and 10001
     * at 10 gives 1000.1, rounded to 1000.
     */
    private int calcularRetencion(){
        return  (int)Math.round(((double) (calcularTotal()) * (getTasa()/100)));
    }

    /**
     * Both dates start at the current time, so hasFechaAtencion is true unless
     * setFechaAtencion(null) is called.
     */
    public BoletaHonorarios(){
        tipoRenta = 0;
        this.fechaAtencion = Calendar.getInstance();
        this.fechaEmision = Calendar.getInstance();
    }

    /**
     * Always recomputed from the lines and tasa; the retencion field and setRetencion do not
     * affect it.
     */
    public int getRetencion(){
        return  calcularRetencion();
    }
    public double getTasa(){
        return this.tasa;
    }

    public boolean isPagoPrevisional() {
        return pagoPrevisional;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getComuna() {
        return comuna;
    }

    public String getCodigoActividad() {
        return codigoActividad;
    }

    public String getGlosaActividad() {
        return glosaActividad;
    }

    /**
     * Joins direccion and codigoActividad with ", "; an unset value appears as the text null.
     */
    public String getDireccionCompleta(){
        return getDireccion() + ", " + getCodigoActividad();
    }

    public String getBloque(){
        return this.bloque;
    }

    public String getRutEmisor() {
        return this.rutEmisor;
    }

    public String getSobreTasa() {
        return sobreTasa;
    }

    public int getTipoRenta(){
        return tipoRenta;
    }

    /**
     * Creates the list lazily so callers get an empty list instead of null before validar has run.
     */
    public ArrayList<String> getErrores() {
        if(errores == null){
            errores = new ArrayList<>();
        }
        return errores;
    }

    public boolean hasFechaAtencion() {
        return this.fechaAtencion != null;
    }

    /**
     * rutEmisor must be set, or this throws NullPointerException.
     */
    public boolean isDistintoEmisor(){
        return !rutEmisor.equals(rutReceptor);
    }

    public boolean tienePrestaciones(){
        return prestaciones.size() > 0;
    }

    /**
     * False when the receiver RUT is "0" or when both RUT and check digit are null or empty; a RUT
     * with an empty check digit still counts as a receiver, leaving esRutValido to reject it.
     */
    public boolean tieneReceptor(){
        return !((rutReceptor != null && rutReceptor.equals("0"))
                || (rutReceptor == null || rutReceptor.isEmpty()) && (dvReceptor == null || dvReceptor.isEmpty()));
    }

    /**
     * Trims so a whitespace-only address counts as missing.
     */
    public boolean tieneDomicilioReceptor(){
        return tieneReceptor() && getDomicilio() != null && !getDomicilio().trim().isEmpty();
    }

    public boolean tieneTipoRentaValido(){
        return tipoRenta == 1 || tipoRenta == 2;
    }

    public boolean esRutValido(){
        return RutFormatter.isValidRut(rutReceptor, dvReceptor);
    }

    public void setGlosa(String glosa){
        this.glosa = glosa;
    }

    public void setFechaAtencion(Calendar fechaAtencion) {
        this.fechaAtencion = fechaAtencion;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public void setObservacion(String observacion) {
        this.observacion = observacion;
    }

    /**
     * Call after calcularSobreTasa, since the retention depends on tasa; the fields keep these
     * values until the next call even if the lines change.
     */
    public void calcularMontos(){
        this.total = calcularTotal();
        this.liquido = calcularLiquido();
        this.retencion = calcularRetencion();
    }

    public void setFechaEmision(Calendar fechaEmision) {
        this.fechaEmision = fechaEmision;
    }

    /**
     * Replaces errores with a new list, appends one message per failed check and returns true only
     * when none was added; receptor must not be null. Without a receiver, pagoPrevisional with
     * tipoRenta 2 passes, pagoPrevisional with another tipoRenta adds the pension-payment message,
     * and no pagoPrevisional adds the invalid-RUT message. The total check calls calcularTotal, so
     * a non-numeric monto throws rather than adding a message.
     */
    public Boolean validar(Receptor receptor){
        this.errores = new ArrayList<>();

        if(!receptor.isAutorizado()){
            this.errores.add("El usuario no está autorizado para emitir boletas");
        }

        if(tieneReceptor()){
            if(!isDistintoEmisor()){
                this.errores.add("El receptor de la boleta no puede ser el mismo que el emisor");
            }

            if(!esRutValido()){
                this.errores.add("No ha ingresado un rut válido en el campo rut del receptor");
            }
        }else{
            if(isPagoPrevisional()){
                if(getTipoRenta() != 2){
                    this.errores.add("Si no existe un receptor de la boleta, el emisor deberá realizar el pago previsional");
                }
            }else{
                this.errores.add("No ha ingresado un rut válido en el campo rut del receptor");
            }
        }
        if(!tienePrestaciones()){
            this.errores.add("No ha ingresado prestaciones en su boleta");
        }

        if(calcularTotal() == 0){
            this.errores.add("El valor total de su boleta debe ser mayor a $0");
        }

        if(!hasFechaAtencion()){
            this.errores.add("No ha ingresado una fecha válida en su boleta");
        }

        if(!tieneTipoRentaValido()){
            this.errores.add("No ha seleccionado un tipo de renteción de impuestos válido");
        }

        return this.errores.size() == 0;
    }

    /**
     * Parses the text as an int, throwing NumberFormatException when it is not a plain integer;
     * setTotal below does the same.
     */
    public void setLiquido(String liquido) {
        this.liquido = Integer.parseInt(liquido);
    }

    /**
     * Builds the issuer part by zero-padding the numeric RUT to eight digits and appending five
     * zeros, e.g. "1234567" gives "0123456700000", then appends the first seven uppercase hex
     * characters of the MD5 of the filled XML template, for 20 characters. Receiver fields stay
     * blank when tieneReceptor is false.
     */
    public void generarCodigoBarras(){
        Locale locale = new Locale("es", "CL");
        String hashErrorLog = "BarCode Hash Error";
        // Parsed outside the try, so a null or non-numeric issuer RUT throws out of this method
        // instead of leaving the code empty.
        String codigoEmisor = String.format(locale, "%08d", Integer.parseInt(getRutEmisor())).concat("00000");
        String codigoGenerado = "";
        String rutReceptor = "";
        String dvReceptor = "";
        String domicilioReceptor = "";
        String nombreReceptor = "";

        if(tieneReceptor()){
            rutReceptor = getRutReceptor();
            dvReceptor = getDvReceptor();
            domicilioReceptor = getDomicilio();
            nombreReceptor = getNombres();
        }

        String qrTxt = "<BOLETA>"+
                "<RUT_CTR>$rut$</RUT_CTR>" +
                "<FECHA_ATN>$fecha_atn$</FECHA_ATN>" +
                "<FECHA_EMI>$fecha_emi$</FECHA_EMI>" +
                "<RECEPTOR>" +
                "<NOMBRES>$nombres$</NOMBRES>" +
                "<RUT>$rut_reciver$</RUT>" +
                "<DV>$dv_reciver$</DV>" +
                "<DOMICILIO>$domicilio$</DOMICILIO>" +
                "</RECEPTOR>" +
                "<VALORES_BOLETA>" +
                "<TOTAL>$total$</TOTAL>" +
                "<RETENCION>$retencion$</RETENCION>" +
                "<LIQUIDO>$neto$</LIQUIDO>" +
                "</VALORES_BOLETA>"+
                "</BOLETA>";
        try{
            // Any exception here, such as a null receiver RUT when only the check digit is set, is
            // logged and leaves codigoGenerado empty.
            qrTxt = qrTxt.replace("$rut$", getRutEmisor())
                    .replace("$fecha_atn$", getFechaAtencionTexto())
                    .replace("$fecha_emi$", getFechaEmisionTexto())
                    .replace("$nombres$", nombreReceptor)
                    .replace("$rut_reciver$", rutReceptor)
                    .replace("$dv_reciver$", dvReceptor)
                    .replace("$domicilio$", domicilioReceptor)
                    .replace("$total$", Integer.toString(calcularTotal()))
                    .replace("$retencion$", Integer.toString(getRetencion()))
                    .replace("$neto$", Integer.toString(calcularLiquido()));
            qrTxt = HashUtils.md5(qrTxt);
            qrTxt = qrTxt.toUpperCase().substring(0, 7);
            codigoGenerado = codigoEmisor + qrTxt;
        }
        catch (Exception e){
            Log.e(hashErrorLog, e.getMessage());
        }
        // Stays empty when the hash could not be computed
        this.codigoBarras = codigoGenerado;
    }

    public void setTotal(String total) {
        this.total = Integer.parseInt(total);
    }

    public String getGlosa(){
        return this.glosa == null?"":this.glosa;
    }

    public void setPrestaciones(ArrayList<Prestacion> prestaciones) {
        this.prestaciones = prestaciones;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public Calendar getFechaAtencion() {
        return fechaAtencion;
    }

    public void setDomicilio(String domicilio) {
        this.domicilio = domicilio;
    }

    /**
     * Day/month/four-digit year of the attention date, the form placed in the bar code XML.
     */
    public String getFechaAtencionTexto() {
        return formatearFechaAtencion("dd/MM/yyyy");
    }

    public void setDvReceptor(String dvReceptor) {
        this.dvReceptor = dvReceptor;
    }

    public String formatearFechaAtencion(String formato){
        return DateUtils.formatDate(getFechaAtencion(), formato);
    }

    public void setGlosaDireccion(String glosaDireccion) {
        this.glosaDireccion = glosaDireccion;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setNombres(String nombres) {
        this.nombres = nombres;
    }

    public String getFechaAtencionLarga() {
        return formatearFechaAtencion("dd 'de' MMMM 'de' yyyy");
    }

    public void setRutReceptor(String rutReceptor) {
        this.rutReceptor = rutReceptor;
    }

    public String getObservacion() {
        return observacion;
    }

    public void setRetencion(int retencion) {
        this.retencion = retencion;
    }


    public void setTasa(double tasa) {
        this.tasa = tasa;
    }

    /**
     * Adds the yearly base rate for the attention year to the surcharge and stores the sum as
     * tasa: 10 up to 2019, then 10.75 in 2020 rising 0.75 per year to 16 in 2027, and 17 from
     * 2028. E.g. surcharge "2" in 2024 gives 15.75. fechaAtencion must be set, and receptor must
     * be non-null when value is null.
     */
    public double calcularSobreTasa(Receptor receptor, String value){
        double sobre = 0;
        int anio = getFechaAtencion().get(Calendar.YEAR);

        // A null value falls back to the receiver's surcharge.
        if(value == null){
            value = receptor.getSobreTasa();
        }

        if(value != "0"){
            setSobreTasa(value);
        }

        // Unparsable text is logged and counted as a surcharge of 0, so only the base rate
        // applies.
        try {
            sobre = Double.parseDouble(value);
        }catch (Exception e){
            Log.e("Sobre Tasa error", e.getMessage());
            Log.e("Value", value);
        }

        // Separate from the chain below, which adds nothing for years up to 2019, so those years
        // get exactly 10 plus the surcharge.
        if(anio <= 2019){
            sobre += 10;
        }
        if(anio == 2020){
            sobre += 10.75;
        }else
            if(anio == 2021){
                sobre += 11.5;
            }else
                if(anio == 2022){
                    sobre += 12.25;
                }else
                    if(anio == 2023){
                        sobre += 13;
                    }else
                        if(anio == 2024){
                            sobre += 13.75;
                        }else
                            if(anio == 2025){
                                sobre += 14.5;
                            }else
                                if(anio == 2026){
                                    sobre += 15.25;
                                }else
                                    if(anio == 2027){
                                        sobre += 16;
                                    }else
                                        if(anio >= 2028){
                                            sobre += 17;
                                        }

        this.setTasa(sobre);
        return this.tasa;
    }

    public void setPagoPrevisional(boolean pagoPrevisional) {
        this.pagoPrevisional = pagoPrevisional;
    }

    public Calendar getFechaEmision() {
        return fechaEmision;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getFechaEmisionTexto() {
        return formatearFechaEmision("dd/MM/yyyy HH:mm");
    }

    public void setComuna(String comuna) {
        this.comuna = comuna;
    }

    public String formatearFechaEmision(String formato){
        return DateUtils.formatDate(getFechaEmision(), formato);
    }

    public void setCodigoActividad(String codigoActividad) {
        this.codigoActividad = codigoActividad;
    }

    /**
     * Goes through getErrores so it returns "" instead of failing when validar has not run.
     */
    public String getPrimerError(){
        return getErrores().size() > 0 ? this.errores.get(0) : "";
    }

    public void setGlosaActividad(String glosaActividad) {
        this.glosaActividad = glosaActividad;
    }

    /**
     * E.g. RUT "12345678" and check digit "9" give "12345678-9"; unset parts appear as null.
     */
    public String getRutReceptorCompleto(){
        return rutReceptor + "-" + dvReceptor;
    }

    public void setBloque(String bloque){
        this.bloque = bloque;
    }

    public boolean tieneSobreTasa(){
        return !getSobreTasa().equals("0");
    }

    public void setRutEmisor(String rutEmisor){
        this.rutEmisor = rutEmisor;
    }

    /**
     * Generates only when no code is stored; since a failed generation stores "", later calls try
     * again.
     */
    public String obtenerCodigoBarras(){
        if(this.codigoBarras == null || this.codigoBarras.isEmpty()){
            generarCodigoBarras();
        }
        return this.codigoBarras;
    }

    public void setSobreTasa(String sobreTasa) {
        this.sobreTasa = sobreTasa;
    }

    public ArrayList<Prestacion> getPrestaciones(){
        return prestaciones;
    }

    public void setTipoRenta(int tipoRenta) {
        this.tipoRenta = tipoRenta;
    }

    public int contarPrestaciones(){
        return this.prestaciones.size();
    }

    /**
     * Returns "" for null, which the bar code template substitutes directly.
     */
    public String getDomicilio() {
        return this.domicilio == null? "":domicilio;
    }

    public String getDvReceptor() {
        return dvReceptor;
    }

    public String getGlosaDireccion(){
        return glosaDireccion;
    }

    public String getNombres() {
        return nombres == null ? "" : nombres;
    }

    public String getRutReceptor(){
        return rutReceptor;
    }

    public void setErrorReceptor(String errorReceptor) {
        this.errorReceptor = errorReceptor;
    }

    public void setEmailEmisor(String emailEmisor) {
        this.emailEmisor = emailEmisor;
    }

}
