/*
 * Keeps the signed-in Receptor as JSON in SecureStore under the key "authUser", encrypted with a
 * PIN. saveUser takes the PIN from the application's getPin, while loadUser takes it from the
 * caller. A load therefore only succeeds with the same PIN that was in force when the user was
 * saved.
 */
package cl.sii.boletadehonorariosdigital.auth;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cl.sii.boletadehonorariosdigital.MainApplication;
import cl.sii.boletadehonorariosdigital.servicio.excepcion.ServiceException;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;
import cl.sii.boletadehonorariosdigital.storage.SecureStore;

import java.lang.reflect.Type;

// un objeto para gestionar la persistencia del usuario autenticado de la aplicación
public class UserSession {

    private Context context;
    private Gson gson;
    private SecureStore store;
    private MainApplication app;

    public UserSession(Context context) {
        this.context = context;
        this.gson  = new Gson();
        this.store = new SecureStore(context);
        this.app   = (MainApplication) context.getApplicationContext();
    }

    // cargar un usuario desde el store seguro
    public Receptor loadUser(String authPin) {
        try {
            // A wrong PIN or a missing entry makes SecureStore return null. Gson turns null into a
            // null Receptor, and any exception also yields null, so callers cannot tell these
            // cases apart.
            String    jsonUser = store.readValue("authUser", authPin);
            Type      receptorType = new TypeToken<Receptor>() {}.getType();
            return     gson.fromJson(jsonUser, receptorType);
        }
        catch (Exception ex) {
            return null;
        }
    }

    // borrar el usuario almacenado
    public void clearUser() {
        store.remove("authUser");
    }

    // almacenar un usuario en el store
    public void saveUser(Receptor info) throws ServiceException {
        // The check runs before any write, so a rejected user leaves the stored entry as it was.
        if (!info.isRutValido()) {
            throw new ServiceException("Usuario inválido.");
        }

        String userJson = gson.toJson(info);
        store.writeValue("authUser", userJson, app.getPin(context));
    }
}
