package cl.sii.boletadehonorariosdigital.Providers;

import android.support.v4.content.FileProvider;

/**
 * Adds no members; it behaves exactly as FileProvider.
 */
public class GenericFileProvider extends FileProvider {
}
