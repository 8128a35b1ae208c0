package cl.sii.boletadehonorariosdigital.modelo;

import b.b.a.a.e.d_2;

import java.text.DecimalFormat;

/**
 * Holds no fields, so every instance behaves the same.
 */
public class FormatoNumero implements d_2 {

    public FormatoNumero(){
        new DecimalFormat("###,###,###");
    }

}
