/*
 * Keeps the signed-in Receptor, the PIN and the token in memory for the life of the process. The
 * in-memory values are backed by two stores that are created on first use from whatever context is
 * passed: SecureStore for the usePin, pinCreated and validatePin settings, and UserSession for the
 * saved Receptor. getAuthData loads the Receptor through UserSession with the value from getPin,
 * so the PIN setting decides what is passed to loadUser. performRequest then logs in through
 * BoletaSoapClient with that Receptor's rut, dv and identificador.
 */
package cl.sii.boletadehonorariosdigital;

import android.accounts.NetworkErrorException;
import android.app.Application;
import android.content.Context;

import cl.sii.boletadehonorariosdigital.servicio.BoletaSoapClient;
import cl.sii.boletadehonorariosdigital.servicio.ServiceCallback;
import cl.sii.boletadehonorariosdigital.servicio.excepcion.ServiceException;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;
import cl.sii.boletadehonorariosdigital.auth.UserSession;
import cl.sii.boletadehonorariosdigital.storage.SecureStore;

public class MainApplication extends Application {
    private Receptor authData;
    private String pin;
    private String token;
    private SecureStore preferenceStore;
    private UserSession credentialStore;

    /**
     * @param context Contexto actual de la aplicacion
     * @return credentialStore
     */
    private UserSession getCredentialStore(final Context context) {
        // The store is built once and reused, so the context matters only on the first call.
        if (credentialStore == null){
            credentialStore = new UserSession(context);
        }

        return credentialStore;
    }

    /**
     * @param context Contexto actual de la aplicacion
     * @return preferenceStore
     */
    private SecureStore getPreferenceStore(final Context context) {
        if (preferenceStore == null) {
            preferenceStore = new SecureStore(context);
        }

        return preferenceStore;
    }

    public void logout(){
        clearSession(false);
    }

    /**
     * Clears only the in-memory fields and leaves the stores untouched; logout passes false, so
     * the PIN is kept.
     */
    public void clearSession(Boolean clearPin){
        authData = null;
        token = null;
        if (clearPin) pin = null;
    }

    /**
     * Acts only when a Receptor is cached or can be loaded: it clears the stored user first, then
     * the in-memory session.
     */
    public void clearStoredSession(Context context){
        Receptor authData = this.getAuthData(context);
        if(authData!=null) {
            this.getCredentialStore(context).clearUser();
            this.logout();
        }
    }

    public void savePin(String pin, Context context){
        setPin(pin);

        // Only the presence of pinCreated is ever read, by isPinCreated.
        this.getPreferenceStore(context).writeRaw("pinCreated", "s");
        this.getPreferenceStore(context).writeValue("validatePin", "valid", pin);
    }

    public void performRequest(ServiceCallback callback, Context context) throws NetworkErrorException {
        BoletaSoapClient mSoapClient = new BoletaSoapClient(callback, context);

        try {
            // If getAuthData returns null, the NullPointerException is printed and rethrown to the
            // caller, just like a NetworkErrorException.
            mSoapClient.login(this.getAuthData(context).rut, this.getAuthData(context).dv, this.getAuthData(context).identificador);
        } catch (NetworkErrorException | NullPointerException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void saveAuthData(Context context, Receptor data){
        try{
            this.getCredentialStore(context).saveUser(data);
            // Runs only when saveUser does not throw, so a ServiceException leaves the previous
            // cached Receptor in place.
            this.authData = data;
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    public Receptor getAuthData(Context context) {
        if (this.authData == null){
            Receptor authData = this.getCredentialStore(context).loadUser(getPin(context));
            // A failed load leaves the cache null, so the next call tries to load again.
            if (authData != null) {
                this.authData = authData;
            }
        }

        return this.authData;
    }

    public String getPin(Context context) {
        // With the PIN disabled, a fixed value is returned instead of the in-memory PIN.
        if(this.isPinEnabled(context)) return this.pin;
        else return "1234";
    }

    public String getToken(){
        return this.token;
    }

    public boolean isPinEnabled(Context context){
        String raw = this.getUsePinSetting(context);

        // Example: on first launch the setting is missing, so "0" is written and false is
        // returned; on the next call "0" is read, the fixed PIN is set and false is returned.
        if(raw!=null){
            if(raw.equals("1")){
                return true;
            }else{
                this.setPin("1234");
                return false;
            }
        }else{
            this.setUsePin(false, context);
            return false;
        }
    }

    public String getUsePinSetting(Context context){
        return this.getPreferenceStore(context).readRaw("usePin");
    }

    public Boolean isPinCreated(Context context){
        return this.getPreferenceStore(context).readRaw("pinCreated")!=null;
    }

    public void setPin(String pin){
        this.pin = pin;
    }

    public void setToken(String token){
        this.token = token;
    }

    public void setUsePin(Boolean value, Context context){
        // A null Boolean would throw NullPointerException when it is unboxed here.
        this.getPreferenceStore(context).writeRaw("usePin", value ? "1" : "0");
    }
}
