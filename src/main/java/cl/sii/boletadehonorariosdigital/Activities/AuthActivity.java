package cl.sii.boletadehonorariosdigital.Activities;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cl.sii.boletadehonorariosdigital.BaseActivity;
import cl.sii.boletadehonorariosdigital.MainApplication;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.fragments.CreatePinFragment;
import cl.sii.boletadehonorariosdigital.fragments.LoginPassErrorFragment;
import cl.sii.boletadehonorariosdigital.fragments.PinRequestFragment;
import cl.sii.boletadehonorariosdigital.fragments.SiiLoginFragment;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;

import java.util.HashMap;

/**
 * Entry screen that picks the PIN prompt, PIN creation, login or the main screen from stored
 * settings.
 */
public class AuthActivity extends BaseActivity {
    /**
     * Never assigned, so it stays 0; the permission request and its result check both use this
     * field.
     */
    private int permissionRequestCode;
    private MainApplication app;

    private LinearLayout contentView;
    private View registrySeparator;
    private TextView registryTitle;

    private void goToMenu(){
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }

    /**
     * Used after the PIN is saved or disabled: shows the main screen if a user loads, and login
     * otherwise.
     */
    private void routeByAuthState(){
        Receptor authData = app.getAuthData(this);
        if(authData!=null){
            this.goToMain();
        }else{
            this.showLoginFragment();
        }
    }

    /**
     * @return Data del Receptor
     */
    public Receptor getAuthData() {
        return this.app.getAuthData(this);
    }

    /**
     * Permite navegar a la pantalla principal
     */
    public void goToMain(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    /**
     * Evento que se ejecuta cuando se realiza una peticion para abrir otra Activity y luego se obtiene la respuesta
     * @param requestCode Define el tipo de Activity que gatillo el retorno
     * @param resultCode Define el resultado de la respuesta
     * @param data data Permite recibir datos desde otra Actividad
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode, resultCode,data);
    }

    /**
     * Si el permiso de estado de red fue concedido, muestra el fragment de Auth
     *
     * @param requestCode Id de la solicitud de permiso
     * @param permissions Permisos solicitados
     * @param grantResults Resultado de cada permiso solicitado
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is ever requested, so only the first result is read; on denial the
        // content is left unchanged.
        if (requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            this.showLoginFragment();
        }
    }

    /**
     * El botón nativo de "regresar" navega al menú
     */
    @Override
    public void onBackPressed() {
        // Back opens the menu and finishes this activity instead of popping the back stack.
        goToMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        this.registrySeparator = findViewById(R.id.registry_separator);
        this.registryTitle = (TextView) findViewById(R.id.registry_title);

        this.contentView = (LinearLayout) findViewById(R.id.contentLayout);

        this.app = (MainApplication)getApplication();

        Boolean pinCreated = this.app.isPinCreated(this);
        // isPinEnabled can write the "usePin" setting and the in-memory PIN as a side effect.
        boolean pinEnabled = this.app.isPinEnabled(this);

        ScreenState.setCurrentFragment(null);

        Receptor authData = app.getAuthData(this);
        // With the PIN on, the loaded user is not consulted; authData matters only when the PIN is
        // off.
        if(pinEnabled){
            if(pinCreated){
                showPinFragment();
            }else{
                showWelcomeFragment();
            }
        }else{
            if(authData==null){
                showLoginFragment();
            }else{
                this.goToMain();
            }
        }
    }

    /**
     * Fragment de welcome
     */
    public void showWelcomeFragment(){
        CreatePinFragment welcomeFragment = new CreatePinFragment();
        welcomeFragment.setAuthActivity(this);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        try {
            // commitAllowingStateLoss does not throw after state is saved, but the change may be
            // lost on restore. Any IllegalStateException is discarded, and the current content
            // stays.
            transaction.replace(R.id.contentLayout, welcomeFragment).commitAllowingStateLoss();
        }catch (IllegalStateException e){
            e.getMessage();
        }
    }

    /**
     * Fragment de error de credenciales
     */
    public void showLoginErrorFragment(){
        // The registry views are hidden here, and no method in this class shows them again.
        hideRegistryViews();
        LoginPassErrorFragment errorFragment = new LoginPassErrorFragment();
        errorFragment.setAuthActivity(this);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        try {
            transaction.replace(R.id.contentLayout, errorFragment).commitAllowingStateLoss();
        }catch (IllegalStateException e){
            e.getMessage();
        }
    }

    /**
     * Fragment de peticion de PIN
     */
    public void showPinFragment(){
        PinRequestFragment requestFragment = new PinRequestFragment();
        requestFragment.setAuthActivity(this);
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        try {
            transaction.replace(R.id.contentLayout, requestFragment).commitAllowingStateLoss();
        }catch (IllegalStateException e){
            e.getMessage();
        }
    }

    /**
     * Fragment de Auth
     */
    public void showLoginFragment(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            SiiLoginFragment loginFragment = new SiiLoginFragment();
            loginFragment.setAuthActivity(this);
            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            try {
                transaction.replace(R.id.contentLayout, loginFragment).commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.getMessage();
            }
        } else {
            // The request is asynchronous; onRequestPermissionsResult calls this method again once
            // access is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, permissionRequestCode);
        }
    }

    /**
     * Guarda el PIN ingresado
     * @param pin pin proporcionado
     */
    public void setPinValue(String pin){
        this.app.savePin(pin, this);
        this.routeByAuthState();
    }

    public void onPinDisabled(){
        this.app.setUsePin(false, this);
        this.routeByAuthState();
    }

    /**
     * Guarda los datos del receptor y el token
     * @param data Datos del receptor
     * @param token Token del receptor
     */
    public void onAuthSuccess(Receptor data, String token){
        // saveAuthData only logs a failure, so the token is set and navigation happens even when
        // the user was not stored.
        app.saveAuthData(this, data);
        app.setToken(token);
        goToMain();
    }

    public void onAuthMapSuccess(HashMap<String, String> userData, String token, String identifier){
        // The token goes into the Receptor, while the identifier becomes the app token.
        app.saveAuthData(this, new Receptor(userData, token));
        app.setToken(identifier);
        goToMain();
    }

    public void hideRegistryViews(){
        this.registrySeparator.setVisibility(View.GONE);
        this.registryTitle.setVisibility(View.GONE);
        this.contentView.setBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.colorWhite));
    }

    /**
     * Actualiza el PIN en memoria
     * @param pin pin proporcionado
     */
    public void setPin(String pin) {
        this.app.setPin(pin);
    }

}
