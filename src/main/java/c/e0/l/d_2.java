package c.e0.l;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class d_2 implements HostnameVerifier {
    public static final d_2 a = new d_2();

    private d_2() {
    }

    /** Returns the IP address (type 7) and DNS (type 2) subject alternative names of the certificate. */
    public static List<String> a(X509Certificate certificate) {
        // Type-7 entries come first, then type-2 entries; duplicates are kept.
        List<String> allSubjectAltNames = b(certificate, 7);
        List<String> subjectAltNames =  b(certificate, 2);
        List<String> result = new ArrayList<>(allSubjectAltNames.size()+subjectAltNames.size());
        result.addAll(allSubjectAltNames);
        result.addAll(subjectAltNames);
        return result;
    }
    /**
     * Returns an empty list when the certificate has no alternative names or they fail to parse.
     * Entries with fewer than two items, a null type or a null name are skipped.
     */
    private static List<String> b(X509Certificate certificate, int nameType) {
        List<String> result = new ArrayList<>();
        try {
            Collection<?> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            for (List<?> next : (Collection<List<?>>) subjectAltNames) {
                if (next != null && next.size() >= 2) {
                    Integer type = (Integer) next.get(0);
                    if (type != null && type.intValue() == nameType) {
                        String altName = (String) next.get(1);
                        if (altName != null) {
                            result.add(altName);
                        }
                    }
                }
            }
            return result;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }
    private boolean e(String host, X509Certificate certificate) {
        // Locale.US keeps lowercasing independent of the device locale; d lowercases only the
        // pattern.
        String host2 = host.toLowerCase(Locale.US);
        List<String> altNames = b(certificate, 2);
        for (String altName : altNames) {
            if (d(host2, altName)) {
                return true;
            }
        }
        return false;
    }
    private boolean f(String host, X509Certificate certificate) {
        List<String> altNames = b(certificate, 7);
        int size = altNames.size();
        for (int i = 0; i < size; i++) {
            if (host.equalsIgnoreCase(altNames.get(i))) {
                return true;
            }
        }
        return false;
    }

    @Override // javax.net.ssl.HostnameVerifier
    public boolean verify(String host, SSLSession sslSession) {
        try {
            // Only the leaf certificate at index 0 is checked. SSLPeerUnverifiedException is an
            // SSLException, so an unverified peer gives false.
            return c(host, (X509Certificate) sslSession.getPeerCertificates()[0]);
        } catch (SSLException e) {
            return false;
        }
    }

        public boolean c(String hostname, X509Certificate certificate) {
            // When E accepts the name, only type-7 entries are compared, as plain text ignoring
            // case; otherwise only type-2 entries are compared.
            if (c.e0.c_2.E(hostname)) {
                return f(hostname, certificate);
            }
            return e(hostname, certificate);
        }

    /**
     * Both names get a trailing dot, so "example.com" matches "example.com.". Example:
     * "*.example.com" against "a.example.com" leaves the one leading char "a", which has no dot,
     * so the result is true; "b.a.example.com" leaves "b.a", which holds a dot, so the result is
     * false.
     */
    public boolean d(String hostname, String pattern) {
        if (hostname == null || hostname.length() == 0 || hostname.startsWith(".") || hostname.endsWith("..") ||
                pattern == null || pattern.length() == 0 || pattern.startsWith(".") || pattern.endsWith("..")) {
            return false;
        }
        if (!hostname.endsWith(".")) {
            hostname += '.';
        }
        if (!pattern.endsWith(".")) {
            pattern += '.';
        }
        pattern = pattern.toLowerCase(Locale.US);
        if (!pattern.contains("*")) {
            // Not a wildcard.
            return hostname.equals(pattern);
        }
            /*
             * Only a single wildcard as the leftmost label is supported.
             */
        if (!pattern.startsWith("*.") || pattern.indexOf('*', 1) != -1) {
            return false;
        }
        if (hostname.length() < pattern.length()) {
            // Hostname too short to match the pattern.
            return false;
        }
        // A bare "*." would match every single-label name.
        if ("*.".equals(pattern)) {
            return false;
        }
        // The leading dot is kept so the suffix match ends on a label boundary.
        pattern = pattern.substring(1);
        if(!hostname.endsWith(pattern))
            return false;
        int actualLength = hostname.length() - pattern.length();
        if (actualLength > 0) {
            // The wildcard must not match more than one label.
            return hostname.lastIndexOf('.', actualLength - 1) == -1;
        }
        return true;
    }
}
