/*
 * Screen for entering or editing one service item: a description and a whole-number amount.
 * onCreate fills the two fields from an optional "prestacion" extra. The OK text or its container
 * runs isValid. On success, savePrestacion updates that same object or builds a new one, and
 * returnResult hands it back under the "pres" key and finishes. On failure a toast names the first
 * problem found, and Back finishes with no result set.
 */
package cl.sii.boletadehonorariosdigital.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.sii.boletadehonorariosdigital.BaseActivity;
import cl.sii.boletadehonorariosdigital.R;
import cl.sii.boletadehonorariosdigital.modelo.Prestacion;

public class PrestacionDetailActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout okButtonContainer;
    private ImageView backButton;
    private EditText detailInput;
    private TextView okButton;
    private EditText priceInput;
    /**
     * Null unless the launching intent carried an item; when set, savePrestacion edits this object
     * instead of creating a new one.
     */
    private Prestacion prestacion;

    public boolean isValid() {
        // hasPrice looks at the raw text while isPriceValid looks at the parsed number, so "abc"
        // passes hasPrice but parses to 0 and fails isPriceValid.
        return hasPrice() && hasDetail() && isPriceValid();
    }

    private void returnResult(Prestacion prestacion) {
        Intent intent = new Intent();
        intent.putExtra("pres", prestacion);
        // Not RESULT_OK (-1), so the caller has to compare against RESULT_FIRST_USER (1).
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    /**
     * An empty or absent field, and text that is not a number in int range, count as 0, which
     * isPriceValid rejects.
     */
    private Integer getPrice() {
        if (this.priceInput == null || this.priceInput.getText().toString().equals("")) {
            return 0;
        }
        // Example: "2500000000" is beyond int range, throws, and becomes 0; "007" gives 7.
        try {
            return Integer.parseInt(this.priceInput.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void savePrestacion() {
        if (this.prestacion == null) {
            // The amount is stored as the decimal string of the parsed int, so a typed "007" is
            // saved as "7".
            this.prestacion = new Prestacion(getDetail(), getPrice().toString());
        } else {
            this.prestacion.setDescripcion(getDetail());
            this.prestacion.setMonto(getPrice().toString());
        }
        returnResult(this.prestacion);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prestacion_detail);
        this.backButton = (ImageView) findViewById(R.id.backButton);
        this.backButton.setOnClickListener(this);
        this.okButton = (TextView) findViewById(R.id.okButton);
        this.okButton.setOnClickListener(this);
        this.okButtonContainer = (RelativeLayout) findViewById(R.id.okButtonContainer);
        this.okButtonContainer.setOnClickListener(this);
        this.detailInput = (EditText) findViewById(R.id.prestacionDetailInput);
        this.priceInput = (EditText) findViewById(R.id.prestacionPriceInput);
        // With no such extra the fields stay empty and prestacion stays null, which puts
        // savePrestacion in creation mode.
        this.prestacion = (Prestacion) getIntent().getSerializableExtra("prestacion");
        if (this.prestacion != null) {
            this.detailInput.setText(this.prestacion.getDescripcion());
            this.priceInput.setText(this.prestacion.getMonto());
        }
    }

    public boolean isPriceValid() {
        // The upper bound is inclusive: 200000000 passes, while 200000001 and 0 fail.
        return getPrice().intValue() > 0 && getPrice().intValue() <= 200000000;
    }

    private String getDetail() {
        if (this.detailInput != null) {
            // Trimmed and kept as plain text, which Prestacion cleans and the requests encode.
            // Whitespace-only input becomes "" and fails hasDetail.
            return this.detailInput.getText().toString().trim();
        }
        return "";
    }

    private boolean hasPrice() {
        return !this.priceInput.getText().toString().equals("");
    }

    private boolean hasDetail() {
        return !getDetail().equals("");
    }

    @Override
    public void onClick(View v) {
        // Hide the keyboard; there may be no focused view
        try {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.getMessage();
        }
        // The OK text and its surrounding container share one path, so a tap on either submits.
        switch (v.getId()) {
            case R.id.backButton:
                finish();
                return;
            case R.id.okButton:
            case R.id.okButtonContainer:
                if (isValid()) {
                    savePrestacion();
                    return;
                }
                String msj = "";
                // The checks run in a fixed order and only one message shows; for example, price
                // "0" with an empty detail gets the range message, not the detail one.
                if (!hasDetail() && !hasPrice()) {
                    msj = "Debe ingresar datos en los campos precio y detalle de la prestación";
                } else if (!hasPrice()) {
                    msj = "Debe ingresar un monto válido para el valor de la prestación";
                } else if (!isPriceValid()) {
                    msj = "El valor de la prestación debe ser mayor a 0 y menor a $200.000.000";
                } else if (!hasDetail()) {
                    msj = "Debe ingresar un detalle para la prestación";
                }
                Toast.makeText(this, msj, Toast.LENGTH_LONG).show();
                return;
            default:
                return;
        }
    }
}
