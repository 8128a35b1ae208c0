package cl.sii.boletadehonorariosdigital.Providers;

import a.b.f.a.b_2;

/**
 * Adds no members; it behaves exactly as b_2.
 */
public class GenericFileProvider extends b_2 {
}
