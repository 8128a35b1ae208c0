/*
 * Checked exception that only carries a message.
 */
package cl.sii.boletadehonorariosdigital.servicio.excepcion;

public class ServiceException extends Exception {

    public ServiceException (String message){
        super(message);
    }

}
