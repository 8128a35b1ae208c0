// Stand-in for okhttp's Platform under its shrunk name c.e0.j.f: a small adapter that hands on
// to okhttp 3.14.9's own okhttp3.internal.platform.Platform.
package c.e0.j;

import c.e0.l.c_2;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.platform.Platform;
import okhttp3.internal.tls.CertificateChainCleaner;

public class f {
    private final Platform platform;

    private f(Platform platform) {
        this.platform = platform;
    }

    /** The platform the app runs on. */
    public static f i() {
        return new f(Platform.get());
    }

    /** A certificate-chain cleaner that checks chains against the given trust manager. */
    public c_2 c(X509TrustManager trustManager) {
        final CertificateChainCleaner cleaner = platform.buildCertificateChainCleaner(trustManager);
        return new c_2() {
            @Override
            public List<Certificate> a(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException {
                return cleaner.clean(chain, hostname);
            }
        };
    }
}
