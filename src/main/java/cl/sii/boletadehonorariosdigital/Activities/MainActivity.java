package cl.sii.boletadehonorariosdigital.Activities;

import android.accounts.NetworkErrorException;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.sii.boletadehonorariosdigital.BaseActivity;
import cl.sii.boletadehonorariosdigital.MainApplication;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.fragments.AboutFragment;
import cl.sii.boletadehonorariosdigital.fragments.BoletaDraftFragment;
import cl.sii.boletadehonorariosdigital.fragments.BoletaFragment;
import cl.sii.boletadehonorariosdigital.fragments.BoletasListFragment;
import cl.sii.boletadehonorariosdigital.fragments.DashboardFragment;
import cl.sii.boletadehonorariosdigital.fragments.EmissionFragment;
import cl.sii.boletadehonorariosdigital.fragments.PreferencesFragment;
import cl.sii.boletadehonorariosdigital.fragments.ScannerHelpFragment;
import cl.sii.boletadehonorariosdigital.modelo.BoletaHonorarios;
import cl.sii.boletadehonorariosdigital.servicio.BoletaSoapClient;
import cl.sii.boletadehonorariosdigital.servicio.ServiceCallback;
import cl.sii.boletadehonorariosdigital.servicio.receptor.Receptor;
import cl.sii.boletadehonorariosdigital.ui.ScreenState;
import cl.sii.boletadehonorariosdigital.util.RutFormatter;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Vista principal de la aplicación
 */

public class MainActivity extends BaseActivity implements View.OnClickListener,ServiceCallback, TabLayout.OnTabSelectedListener {

    private TabLayout optionsTab;
    private RelativeLayout drawerPane, drawerButtonContainer, loginButtonContainer, shareButtonContainer, backButtonContainer;
    private RelativeLayout emitTicketRow, listRow, aboutRow, helpRow, preferencesRow, dashboardRow, scannerRow;
    private TextView emittedTab, receivedTab, titleHeader, userRutText, monthText;
    private Button shareButton, drawerButton, loginButton, backButton;
    private LinearLayout contentPlace, logoutRow;

    private DrawerLayout drawerLayout;
    private MainApplication app;
    private TextView cleanButton, userNameText, backButtonText;

    private Fragment currentFragment;

    private ProgressDialog progressDialog;
    public Boolean loggedIn, created;

    /**
     * Evento de compartir
     */
    private void shareTicket() {
        // The dialog shown here is hidden by openPdfView when there is nothing to render or the
        // generation fails to start. When a PDF is generated, it is left showing.
        showProgress("Generando archivo pdf de su boleta");
        openPdfView();
    }



    /**
     * Verifica si hay un usuario con una sesión creada
     *
     * @return Boolean
     */
    private boolean hasUser() {
        // A session counts as present whenever a token is stored, whatever its content.
        return getApp().getToken() != null;
    }



    /**
     * Define los eventos onClick de la vista
     */
    private void setClickListeners() {
        emitTicketRow.setOnClickListener(this);
        listRow.setOnClickListener(this);
        logoutRow.setOnClickListener(this);
        aboutRow.setOnClickListener(this);
        helpRow.setOnClickListener(this);
        preferencesRow.setOnClickListener(this);
        dashboardRow.setOnClickListener(this);
        scannerRow.setOnClickListener(this);
        drawerButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        drawerButtonContainer.setOnClickListener(this);
        loginButtonContainer.setOnClickListener(this);
        backButtonContainer.setOnClickListener(this);
        shareButtonContainer.setOnClickListener(this);
        cleanButton.setOnClickListener(this);
    }

    /**
     * Acción a realizar en clic sobre botón 'Mis Boletas'
     */
    private void showList() {
        // This resets the list state and selects the emitted type (0) before clearing the back
        // stack, so the list opens from a clean start.
        ScreenState.resetScreen();
        ScreenState.setCurrentIndex(0);
        getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        switchFragment(listRow, new BoletasListFragment(), "LIST");
    }

    /**
     * Obtiene el objeto MainApplication
     *
     * @return MainApplication
     */
    private MainApplication getApp() {
        // The reference is cached on first use. onCreate also sets this field, and showBoleta and
        // onActivityResult read it directly, so they rely on onCreate having run.
        if (app == null) {
            this.app = (MainApplication) (getApplicationContext());
        }
        return this.app;
    }

    /**
     * Muestra visualización de boleta de honorario
     *
     * @param boleta boleta de honorarios a mostrar
     */
    private void showBoleta(BoletaHonorarios boleta) {
        Fragment frag = new BoletaDraftFragment();
        Bundle args = new Bundle();
        args.putSerializable("boleta", boleta);
        args.putBoolean("fromScanner", true);
        frag.setArguments(args);
        // Type 0 is used when the boleta's emitter RUT matches the logged-in user's RUT, and type
        // 1 otherwise. This is the same pair of values the tabs use.
        Receptor mainReceptor = app.getAuthData(this);
        if (boleta.getRutEmisor().equals(mainReceptor.rut)) {
            ScreenState.setCurrentIndex(0);
        } else {
            ScreenState.setCurrentIndex(1);
        }
        // The view is added to the back stack so that back returns to the previous content.
        // commitAllowingStateLoss avoids the IllegalStateException that commit throws once state
        // is saved, which can happen because this runs from a service callback.
        getFragmentManager().beginTransaction().replace(R.id.contentPlace, frag).addToBackStack(null).commitAllowingStateLoss();
        ScreenState.setCurrentFragment(frag);
    }

    /**
     * Vuelve al menú principal
     */
    private void goToMenu() {
        // ScreenState is static and outlives this activity, so the current fragment is cleared
        // before leaving.
        ScreenState.setCurrentFragment(null);
        startActivity(new Intent(this, MenuActivity.class));
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }


    private boolean isCurrentFragment(Fragment fragment) {
        currentFragment = ScreenState.getCurrentFragment();
        // Matching is by exact class, so a subclass never counts as the same fragment.
        return currentFragment != null && currentFragment.getClass() == fragment.getClass();
    }

    private void goToAuth() {
        ScreenState.setCurrentFragment(null);
        Intent intent = new Intent(this, AuthActivity.class);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

        startActivityForResult(intent, 1);
        finish();
        ((MainApplication)getApplication()).getToken();
    }

    public void openPdfView() {
        // The fragment tagged "VISTA_BOLETA" takes priority over the fragment ScreenState reports
        // as current.
        BoletaFragment vistaBoleta = (BoletaFragment) getFragmentManager().findFragmentByTag("VISTA_BOLETA");
        BoletaFragment boleta = (BoletaFragment) ScreenState.getCurrentFragment();
        /*Se revisa si el visualizador de boleta existe para generar el
        pdf, de lo contrario se revisa si el fragmento mostrado es la
        boleta, de ser cierto se genera el pdf, o se para el envío (en casos
        donde en la pantalla no hay boleta)*/
        if (vistaBoleta != null) {
            try {
                vistaBoleta.startFileGeneration();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (boleta != null) {
            try {
                boleta.startFileGeneration();
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Nothing is on screen to render, so the progress shown by shareTicket is closed here.
            hideProgress();
            return;
        }
        // Reached only when the file generation failed to start, so its progress is closed too.
        hideProgress();
    }

    /**
     * Muestra el diálogo de progreso fijado en la parte superior.
     *
     * @param text String mensaje del diálogo
     */
    public void showProgress(String text) {
        showProgressDialog(text, true);
    }

    /**
     * Muestra el diálogo de progreso con el mensaje indicado.
     */
    public void showProgressDialog(String text, boolean fixed) {
        // A single dialog is reused, so repeated calls update its message instead of stacking
        // dialogs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        // When fixed is true, the dialog is pinned to the top of the window. A null window leaves
        // the default position.
        if (fixed) {
            Window window = progressDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.gravity = Gravity.TOP;
                window.setAttributes(attributes);
            }
        }

        progressDialog.setMessage(text);
        // The dialog is not cancelable, so back cannot dismiss it. Only hideProgress closes it.
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Método abstracto de ServiceCallback obligatorio.
     * En este caso no se utiliza, por esto se deja vacío.
     *
     * @param text String
     */
    @Override
    public void onError(String text) {
    }

    /**
     * Según la pestaña en la cual se presione en la lista de boletas, gestiona el cambio de estilo de la pestaña.
     * Lo mismo sucede con el título del Appbar y el título de la columna en el listado de boletas.
     *
     * @param tab pestaña
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // These titles must match, character for character, the texts set in onCreate. Any other
        // title returns without changing anything.
        String title = tab.getText().toString();
        switch (title) {
            case "Boletas Emitidas":
                emittedTab.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
                emittedTab.setBackground(getResources().getDrawable(R.drawable.border_bottom_orange));
                receivedTab.setTextColor(ContextCompat.getColor(this, R.color.grayTabText));
                receivedTab.setBackground(null);
                // Emitted uses type 0 and received uses type 1. The type is set before checking
                // for the list, so it applies even when no list is showing yet.
                ScreenState.setCurrentIndex(0);
                // If no fragment is tagged "LIST", the method returns before the load and before
                // the title update at the end.
                if (getFragmentManager().findFragmentByTag("LIST") == null)
                    return;
                ((BoletasListFragment) getFragmentManager().findFragmentByTag("LIST")).loadEmittedBoletas();
                break;
            case "Boletas Recibidas":
                receivedTab.setTextColor(ContextCompat.getColor(this, R.color.colorOrange));
                receivedTab.setBackground(getResources().getDrawable(R.drawable.border_bottom_orange));
                emittedTab.setTextColor(ContextCompat.getColor(this, R.color.grayTabText));
                emittedTab.setBackground(null);
                ScreenState.setCurrentIndex(1);
                if (getFragmentManager().findFragmentByTag("LIST") == null)
                    return;
                ((BoletasListFragment) getFragmentManager().findFragmentByTag("LIST")).loadReceivedBoletas();
                break;
            default:
                return;
        }
        ((BoletasListFragment) getFragmentManager().findFragmentByTag("LIST")).updateTitle();
    }

    /**
     * Método abstracto de ServiceCallback obligatorio.
     * En este caso no se utiliza, por esto se deja vacío.
     *
     * @param type   String
     * @param result List
     */
    @Override
    public void onListaResultados(String type, List<String[]> result) {
    }

    /**
     * Oculta el diálogo de progreso.
     *
     * @param type String
     */
    @Override
    public void onCompletado(String type) {
        hideProgress();
    }

    /**
     * Token de conexión al servicio soap.
     *
     * @param type    String
     * @param message String
     */
    @Override
    public void onMensaje(String type, String message) {
        switch (type) {
            case "login":
                // The "login" message carries the token, which is stored before anything else.
                getApp().setToken(message);
                // The emission view is installed only when nothing is showing, so a later login
                // does not replace what the user is viewing.
                if (ScreenState.getCurrentFragment() == null) {
                    EmissionFragment frag = new EmissionFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.contentPlace, frag, "TICKET");
                    // This commit tolerates saved state because the message may arrive while the
                    // activity is not in the foreground.
                    transaction.commitAllowingStateLoss();
                    ScreenState.setCurrentFragment(frag);
                    emitTicketRow.setBackgroundColor(ContextCompat.getColor(this, R.color.list_element_gray));
                }
                break;
        }
    }

    /**
     * Método abstracto de ServiceCallback obligatorio.
     * En este caso no se utiliza, por esto se deja vacío.
     *
     * @param type String
     * @param data Array de String
     */
    @Override
    public void onDatosRecibidos(String type, String[] data) {
    }

    /**
     * Método del listener de pestañas obligatorio.
     * En este caso no se utiliza, por esto se deja vacío.
     *
     * @param tab pestaña
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Muestra la boleta obtenida.
     */
    @Override
    public void onBoletaObtenida(String type, BoletaHonorarios boleta) {
        showBoleta(boleta);
    }

    /**
     * Método abstracto de ServiceCallback obligatorio.
     * En este caso no se utiliza, por esto se deja vacío.
     *
     * @param type        String
     * @param description String
     * @param array       Arreglo de String
     */
    @Override
    public void onMapaRespuesta(String type, String description, HashMap<String, String> array) {
    }

    /**
     * Método del listener de pestañas obligatorio.
     * En este caso no se utiliza, por esto se deja vacío.
     *
     * @param tab pestaña
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Método abstracto de ServiceCallback obligatorio.
     * En este caso no se utiliza, por esto se deja vacío.
     *
     * @param type             String
     * @param receivedBoletaHs ArrayList de boleta_Honorario
     */
    @Override
    public void onBoletasObtenidas(String type, ArrayList<BoletaHonorarios> receivedBoletaHs) {
    }

    /**
     * Oculta el diálogo de progreso.
     */
    public void hideProgress() {
        // This is safe to call repeatedly, or before any dialog exists.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Procesa el resultado del escaneo y solicita
     * la validación de la boleta.
     *
     * @param requestCode int
     * @param resultCode  int
     * @param intent      Intent
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // Any other result is passed on to the superclass unchanged.
        if (result != null && result.getContents() != null) {
            BoletaSoapClient client = new BoletaSoapClient(this, this);
            String errorMessage = "Ha ocurrido un error al intentar validar la boleta.";
            try {
                // Only the first 20 characters are sent. A shorter value throws
                // StringIndexOutOfBoundsException, which the generic catch handles, so the default
                // message is shown.
                client.findBoletaByBarcode(result.getContents().substring(0, 20), app.getToken());
                // On success, this returns without hiding progress or showing a toast.
                return;
            } catch (NetworkErrorException e) {
                // A network error replaces the default text with its own message.
                errorMessage = e.getMessage();
            } catch (Exception e) {
            }
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            hideProgress();
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Acción a realizar cuando se presiona botón atrás.
     * Si actualmente se está viendo una boleta, reinicia la actividad.
     */
    @Override
    public void onBackPressed() {
        // On the "VISTA_BOLETA" view, back restarts this activity from its own intent instead of
        // popping. Clearing the current fragment first lets a later "login" message in onMensaje
        // install the emission view.
        if (ScreenState.getCurrentScreenName().equals("VISTA_BOLETA")) {
            ScreenState.setCurrentFragment(null);
            startActivity(getIntent());
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // Each header button and its container share a case, so taps on the padding behave
            // like taps on the button.
            case R.id.share_button_container:
            case R.id.share_button:
                ScreenState.resetHeader();
                // When the share button is hidden, a tap on its container reloads the emission
                // view only if the clean button is visible, and otherwise does nothing.
                if (v.getId() == R.id.share_button_container && shareButton.getVisibility() != View.VISIBLE) {
                    if (cleanButton.getVisibility() == View.VISIBLE) {
                        showTicket();
                    }
                    break;
                }
                shareTicket();
                break;
            case R.id.back_button_container:
            case R.id.back_button:
                ScreenState.resetHeader();
                onBackPressed();
                break;
            case R.id.drawer_button_container:
            case R.id.drawer_button:
                // The header is kept as it is while the list is showing.
                if (!(ScreenState.getCurrentFragment() instanceof BoletasListFragment)) {
                    ScreenState.resetHeader();
                }

                drawerLayout.openDrawer(drawerPane);

                if (getCurrentFocus() != null) {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        // Hiding the keyboard and setting both soft-input modes prevents the
                        // keyboard from reappearing over the drawer.
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    }
                }
                // Focus moves to the header container so that no input field keeps it.
                drawerButtonContainer.requestFocus();
                break;
            case R.id.help_row:
                // This activity finishes, so the current fragment is cleared from the static state
                // before leaving.
                ScreenState.setCurrentFragment(null);
                Intent intent = new Intent(this, Tutorial.class);
                intent.putExtra("fromHelpMenu", true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                finish();
                break;
            case R.id.emit_ticket:
                emitTicket();
                break;
            case R.id.list_row:
                ScreenState.setCurrentIndex(0);
                switchFragment(listRow, new BoletasListFragment(), "LIST");
                showList();
                break;
            case R.id.about_row:
                ScreenState.resetHeader();
                switchFragment(aboutRow, new AboutFragment(), "ABOUT");
                break;
            case R.id.dashboardRow:
                ScreenState.resetHeader();
                DashboardFragment dashboardFragment = new DashboardFragment();
                switchFragment(dashboardRow, dashboardFragment, "DASHBOARD");
                drawerLayout.closeDrawer(drawerPane);
                break;

            case R.id.preferences_row:
                ScreenState.resetHeader();
                switchFragment(preferencesRow, new PreferencesFragment(), "PREFERENCES");
                break;
            case R.id.scanner_row:
                ScreenState.resetHeader();
                switchFragment(scannerRow, new ScannerHelpFragment(), "SCANNERHELP");
                break;
            case R.id.logout_row:
                ScreenState.resetHeader();
                // This is set before logout so that loggedIn is already false while the session is
                // torn down.
                loggedIn = false;
                logout();
                break;
            case R.id.clean_button:
                ScreenState.resetHeader();
                showTicket();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loggedIn = true;
        created = true;
        setContentView(R.layout.activity_main);

        // Componentes contenedores
        contentPlace = findViewById(R.id.contentPlace);
        drawerLayout = findViewById(R.id.drawerLayout);
        // While locked closed, the drawer cannot be moved by swiping. Only the calls in this class
        // move it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setFocusableInTouchMode(false);
        drawerPane = findViewById(R.id.drawerPane);
        titleHeader = findViewById(R.id.text_title_header);
        cleanButton = findViewById(R.id.clean_button);

        // Menú de navegación
        userNameText = findViewById(R.id.userName);
        userNameText.setText(getApp().getAuthData(this).nombre);

        userRutText = findViewById(R.id.userRut);
        // The formatter receives "rut-dv" built from the stored auth data.
        userRutText.setText("Rut: " + RutFormatter.formatRut(
                getApp().getAuthData(this).rut +
                        "-" +
                        getApp().getAuthData(this).dv));

        // Botones de cabecera
        backButtonText = findViewById(R.id.backButtonText);
        monthText = findViewById(R.id.monthText);
        drawerButton = findViewById(R.id.drawer_button);
        backButton = findViewById(R.id.back_button);
        loginButton = findViewById(R.id.login_button);
        shareButton = findViewById(R.id.share_button);
        drawerButtonContainer = findViewById(R.id.drawer_button_container);
        loginButtonContainer = findViewById(R.id.login_button_container);
        backButtonContainer = findViewById(R.id.back_button_container);
        shareButtonContainer = findViewById(R.id.share_button_container);

        // Secciones del menú
        emitTicketRow = findViewById(R.id.emit_ticket);
        listRow = findViewById(R.id.list_row);
        aboutRow = findViewById(R.id.about_row);
        logoutRow = findViewById(R.id.logout_row);
        helpRow = findViewById(R.id.help_row);
        preferencesRow = findViewById(R.id.preferences_row);
        dashboardRow = findViewById(R.id.dashboardRow);
        scannerRow = findViewById(R.id.scanner_row);

        optionsTab = findViewById(R.id.optionsTab);
        // The tab titles set here are the keys the tab handler matches. The visible text comes
        // from the custom views set below.
        TabLayout.Tab newTab = optionsTab.newTab();
        newTab.setText("Boletas Emitidas");
        optionsTab.addTab(newTab);
        newTab = optionsTab.newTab();
        newTab.setText("Boletas Recibidas");
        optionsTab.addTab(newTab);
        optionsTab.setTabMode(TabLayout.MODE_FIXED);
        optionsTab.addOnTabSelectedListener(this);
        int orange = ContextCompat.getColor(this, R.color.colorOrange);
        optionsTab.setTabTextColors(ContextCompat.getColor(this, R.color.colorGray), orange);
        // Index 0 is the emitted tab and index 1 is the received tab. The loop binds emittedTab
        // and receivedTab by that index, so it expects exactly two tabs.
        optionsTab.getTabAt(0).select();
        for (int i = 0; i < optionsTab.getTabCount(); i++) {
            TabLayout.Tab tab = optionsTab.getTabAt(i);
            RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_layout, optionsTab, false);
            TextView ticketTitle = relativeLayout.findViewById(R.id.tab_title);
            if (i == 0) {
                emittedTab = ticketTitle;
                ticketTitle.setText("Emitidas");
            } else {
                receivedTab = ticketTitle;
                ticketTitle.setText("Recibidas");
            }
            tab.setCustomView(relativeLayout);
            tab.select();
        }

        ScreenState.setHeaderLayout((RelativeLayout) findViewById(R.id.header_layout));
        ScreenState.setToolbarLayout((RelativeLayout) findViewById(R.id.toolbar_layout));
        ScreenState.setFooterLayout((RelativeLayout) findViewById(R.id.footer_layout));
        ScreenState.setStatusText((TextView) findViewById(R.id.status_text));
        ScreenState.setErrorText((TextView) findViewById(R.id.error_text));
        ScreenState.setBottomBar((LinearLayout) findViewById(R.id.bottom_bar));
        ScreenState.setTabLayout(optionsTab);
        ScreenState.setTitleView(titleHeader);
        ScreenState.resetHeader();
        ScreenState.setDrawerButtonContainer(drawerButtonContainer);
        // Each init call comes right after the setter for the same view. Keep those pairs together
        // when reordering.
        ScreenState.initDrawerButton();
        ScreenState.setBackButtonContainer(backButtonContainer);
        ScreenState.initBackButton();
        ScreenState.setContentPlace(contentPlace); // contenedor principal
        ScreenState.setContext(getApplicationContext()); // contexto de la app
        ScreenState.setShareButtonContainer(shareButtonContainer);
        ScreenState.initShareButton();
        ScreenState.setActionButton(shareButton);
        ScreenState.setCleanButton(cleanButton);
        ScreenState.setMainActivity(this);
        ScreenState.setCurrentIndex(0);
        ScreenState.setBackButtonText(backButtonText);
        ScreenState.initBackButtonText();
        ScreenState.setInfoView(monthText);
        ScreenState.hideInfoView();
        ScreenState.setCurrentIndex(1);

        this.setClickListeners();

        // This replaces any dialog created earlier, so showProgressDialog starts from a fresh
        // instance.
        this.progressDialog = new ProgressDialog(this);

        if (this.app == null) {
            this.app = (MainApplication) getApplicationContext();
        }

        try {
            // A network failure is only logged. The activity stays open with no token, and
            // onPostResume handles that case.
            this.app.performRequest(this, this);

        } catch (NetworkErrorException e) {
            e.printStackTrace();
        }
        created = false;
    }

    @Override
    protected void onPause() {
        // The session is cleared only while created is still true. The last line of onCreate sets
        // it to false.
        if(created) {
            getApp().clearSession(loggedIn);
        }
        super.onPause();
    }

    /**
     * Cuando se entra o sale de la pantalla de MainActivity
     * en el servicio SOAP se hace la conexión de la aplicación con la API.
     */
    @Override
    protected void onPostResume() {
        // Checks run only when ScreenState asks for them. With a token already present, nothing
        // more is needed.
        if (ScreenState.getCheckSessionOnResume()) {
            loggedIn = true;
            if (this.hasUser()) {
                // No se necesita más inicialización.
            } else {
                /*
                    Si el pin está activado, se vuelve a solicitar la autenticación.
                 */
                if ((!this.getApp().isPinEnabled(this)) || ScreenState.getCurrentFragment() instanceof EmissionFragment) {
                    try {
                        if (this.getApp().getAuthData(this) != null) {
                            // The request is repeated only when stored auth data exist. Missing
                            // data and network errors both lead to the auth screen.
                            this.app.performRequest(this, this);
                        } else {
                            goToAuth();
                        }
                    } catch (NetworkErrorException e) {
                        e.printStackTrace();
                        goToAuth();
                    }
                } else {
                    goToAuth();
                }
            }
        }
        super.onPostResume();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Any progress dialog left open before the pause is closed on return.
        hideProgress();
    }

    /**
     * Elimina el estilo de color de la fila seleccionada en el menú lateral
     */
    private void resetRowBackgrounds() {
        // Every drawer row is cleared before one is highlighted, so a new row must also be added
        // here.
        emitTicketRow.setBackgroundColor(Color.TRANSPARENT);
        listRow.setBackgroundColor(Color.TRANSPARENT);
        preferencesRow.setBackgroundColor(Color.TRANSPARENT);
        aboutRow.setBackgroundColor(Color.TRANSPARENT);
        logoutRow.setBackgroundColor(Color.TRANSPARENT);
        scannerRow.setBackgroundColor(Color.TRANSPARENT);
        helpRow.setBackgroundColor(Color.TRANSPARENT);
        dashboardRow.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Método que permite realizar el cambio de fragment.
     *
     * @param v    View
     * @param frag Fragment
     * @param tag  String
     */
    private void switchFragment(View v, Fragment frag, String tag) {
        replaceFragment(v, frag, tag, false, true);
    }

    /**
     * Llena la capa de contenido principal con el fragmento elegido
     *
     * @param v    View
     * @param frag Fragment
     * @param tag  String
     */
    private void replaceFragment(View v, Fragment frag, String tag, boolean backward, boolean animated) {
        // When the section already showing is selected again, its existing instance is kept and no
        // transaction is made.
        if (!isCurrentFragment(frag)) {
            resetRowBackgrounds();
            // The activity is attached before the fragment is committed, so it is available from
            // the fragment's first callbacks.
            if( frag instanceof MainActivityAware) {
                ((MainActivityAware)frag).attachActivity(this);
            }
            v.setBackgroundColor(ContextCompat.getColor(this, R.color.list_element_gray));
            FragmentTransaction fragTrans = getFragmentManager().beginTransaction();

            if(animated) {
                int enterAnimation, exitAnimation;
                if(backward) {
                    enterAnimation = R.animator.slide_from_left;
                    exitAnimation = R.animator.slide_to_right;
                }
                else {
                    enterAnimation = R.animator.slide_from_right;
                    exitAnimation = R.animator.slide_to_left;
                }
                fragTrans.setCustomAnimations(enterAnimation, exitAnimation);
            }

            // The whole back stack is cleared, so the chosen section becomes the root and back
            // does not return to earlier views.
            getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getFragmentManager().popBackStack();
            // Current state is updated before the commit, because the commit runs asynchronously.
            ScreenState.setCurrentFragment(frag);
            fragTrans.replace(R.id.contentPlace, frag, tag).commitAllowingStateLoss();
        }
        // This runs whether or not a transaction was made.
        drawerLayout.closeDrawer(drawerPane);
    }


    public interface MainActivityAware {
        void attachActivity(MainActivity activity);
    }

    /**
     * Vista de emisión de boleta de honorario.
     * Vuelve a cargar la vista para resetear campos.
     */
    public void emitTicket() {
        ScreenState.resetHeader();
        // Copy mode is reset before the view is switched.
        ScreenState.setCopyMode(false);
        switchFragment(emitTicketRow, new EmissionFragment(), "TICKET");
    }

    /**
     * Cierra la sesión actual y vuelve al menú.
     */
    public void logout() {
        // Stored session data is cleared before leaving for the menu.
        getApp().clearStoredSession(this);
        goToMenu();
    }

    /**
     * Reinicia la vista de emisión de boleta.
     */
    private void showTicket() {
        // The top entry is popped before the new emission view is pushed, so repeated resets do
        // not pile up back-stack entries.
        this.getFragmentManager().popBackStack();
        EmissionFragment frag = new EmissionFragment();
        // A plain commit throws once state is saved. This is only reached from click handlers.
        getFragmentManager().beginTransaction().replace(R.id.contentPlace, frag, "TICKET").addToBackStack(null).commit();
    }
}
