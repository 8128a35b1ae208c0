/*
 * Checks that a TLS peer's certificate names the host being contacted. verify(String, SSLSession)
 * takes the leaf certificate and passes it to verify(String, X509Certificate), which chooses IP
 * matching or DNS matching. Both paths read the certificate's subject alternative names through
 * getSubjectAltNames, filtered by type. verifyHostname(String, String) compares DNS names one at a
 * time and accepts an exact match or a single wildcard in the leftmost label. The subject common
 * name is never read, so a certificate without a matching alternative name always fails.
 */
package okhttp3.internal.tls;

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

import okhttp3.internal.Util;

public final class OkHostnameVerifier implements HostnameVerifier {
    /**
     * The constructor is private, so this stateless instance is the only one and can be shared.
     */
    public static final OkHostnameVerifier INSTANCE = new OkHostnameVerifier();

    private OkHostnameVerifier() {
    }

    /** Returns the IP address (type 7) and DNS (type 2) subject alternative names of the certificate. */
    public static List<String> allSubjectAltNames(X509Certificate certificate) {
        // Type-7 entries come first, then type-2 entries; duplicates are kept.
        List<String> ipAddresses = getSubjectAltNames(certificate, 7);
        List<String> hostnames = getSubjectAltNames(certificate, 2);
        List<String> result = new ArrayList<>(ipAddresses.size() + hostnames.size());
        result.addAll(ipAddresses);
        result.addAll(hostnames);
        return result;
    }
    /**
     * Returns an empty list when the certificate has no alternative names or they fail to parse.
     * Entries with fewer than two items, a null type or a null name are skipped.
     */
    private static List<String> getSubjectAltNames(X509Certificate certificate, int nameType) {
        List<String> result = new ArrayList<>();
        try {
            Collection<?> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            // Per the X509Certificate API, each entry is a list whose item 0 is the Integer name
            // type and whose item 1 is the name; for types 2 and 7 that name is a String.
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
            // A certificate whose extension cannot be parsed is treated like one with no names, so
            // verification returns false instead of throwing.
            return Collections.emptyList();
        }
    }
    private boolean verifyHostname(String host, X509Certificate certificate) {
        // Locale.US keeps lowercasing independent of the device locale; verifyHostname(String,
        // String) lowercases only the pattern.
        String lowerHost = host.toLowerCase(Locale.US);
        List<String> altNames = getSubjectAltNames(certificate, 2);
        // The first alternative name that matches wins; a certificate with no DNS names gives
        // false.
        for (String altName : altNames) {
            if (verifyHostname(lowerHost, altName)) {
                return true;
            }
        }
        return false;
    }
    private boolean verifyIpAddress(String host, X509Certificate certificate) {
        List<String> altNames = getSubjectAltNames(certificate, 7);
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
            return verify(host, (X509Certificate) sslSession.getPeerCertificates()[0]);
        } catch (SSLException e) {
            return false;
        }
    }

        public boolean verify(String hostname, X509Certificate certificate) {
            // When the name is an IP address, only type-7 entries are compared, as plain text ignoring
            // case; otherwise only type-2 entries are compared.
            if (Util.verifyAsIpAddress(hostname)) {
                return verifyIpAddress(hostname, certificate);
            }
            return verifyHostname(hostname, certificate);
        }

    /**
     * Both names get a trailing dot, so "example.com" matches "example.com.". Example:
     * "*.example.com" against "a.example.com" leaves the one leading char "a", which has no dot,
     * so the result is true; "b.a.example.com" leaves "b.a", which holds a dot, so the result is
     * false.
     */
    public boolean verifyHostname(String hostname, String pattern) {
        // Empty input, a leading dot, or a trailing ".." (an empty last label, as in "a..") can
        // never match, so each is rejected before any comparison.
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
            // Patterns such as "a*.example.com." or "*.*.example.com." return false here.
            return false;
        }
        // This compares lengths while the "*" is still in the pattern, so the wildcard must cover
        // at least one character: "example.com." (12 chars) against "*.example.com." (14) gives
        // false.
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
        // Against ".example.com.", the name "xa.example.com." passes this check and
        // "xaexample.com." fails.
        if(!hostname.endsWith(pattern))
            return false;
        // lastIndexOf searches backwards from actualLength - 1, so it sees only dots inside the
        // part the wildcard covers and never the dot that starts the suffix.
        int actualLength = hostname.length() - pattern.length();
        if (actualLength > 0) {
            // The wildcard must not match more than one label.
            return hostname.lastIndexOf('.', actualLength - 1) == -1;
        }
        return true;
    }
}
