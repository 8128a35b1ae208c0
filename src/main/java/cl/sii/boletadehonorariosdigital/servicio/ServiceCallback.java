/*
 * Callbacks through which service calls deliver results, each tagged with a clave string: an
 * error, a completion, a message, raw data rows, a map response, or one or several
 * BoletaHonorarios.
 */
package cl.sii.boletadehonorariosdigital.servicio;

import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface ServiceCallback {
    void onError(String clave);
    void onDatosRecibidos(String clave, String[] datos);
    void onListaResultados(String clave, List<String[]> resultados);
    void onCompletado(String clave);
    void onMensaje(String clave, String mensaje);
    void onBoletaObtenida(String clave, BoletaHonorarios boleta);
    void onMapaRespuesta(String clave, String datosTexto, HashMap<String, String> resultados);
    void onBoletasObtenidas(String clave, ArrayList<BoletaHonorarios> listaBoletas);
}
