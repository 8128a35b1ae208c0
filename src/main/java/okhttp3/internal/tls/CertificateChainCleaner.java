/*
 * Abstract point where a certificate list for a hostname is cleaned. get asks the current Platform
 * to build the concrete cleaner around the given trust manager, and callers then use clean on that
 * cleaner.
 */
package okhttp3.internal.tls;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.platform.Platform;

/**
 * Maps peer certificates for a hostname to a list, or throws SSLPeerUnverifiedException.
 */
public abstract class CertificateChainCleaner {
    public abstract List<Certificate> clean(List<Certificate> certificates, String hostname) throws SSLPeerUnverifiedException;

    public static CertificateChainCleaner get(X509TrustManager x509TrustManager) {
        // The implementation comes from Platform.get() on each call; nothing is cached here.
        return Platform.get().buildCertificateChainCleaner(x509TrustManager);
    }
}
