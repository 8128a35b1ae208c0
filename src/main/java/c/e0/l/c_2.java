package c.e0.l;

import c.e0.j.f;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

/**
 * Maps peer certificates for a hostname to a list, or throws SSLPeerUnverifiedException.
 */
public abstract class c_2 {
    public abstract List<Certificate> a(List<Certificate> certificates, String hostname) throws SSLPeerUnverifiedException;

    public static c_2 b(X509TrustManager x509TrustManager) {
        // The implementation comes from f.i() on each call; nothing is cached here.
        return f.i().c(x509TrustManager);
    }
}
