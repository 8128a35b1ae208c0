/*
 * Checks OkHostnameVerifier against certificates that carry only subject alternative names. Cert
 * is a minimal X509Certificate whose sole real answer is its SAN list; each entry is a [type,
 * value] pair, where type 2 is a DNS name and type 7 an IP address in X.509. The SSLSession is a
 * dynamic proxy that answers only getPeerCertificates, so verify(host, session) must get
 * everything it needs from the peer certificate. The assertions cover wildcard depth, case, and
 * the rule that IP hosts match only IP entries and DNS hosts only DNS entries.
 */
package cl.sii.boletadehonorariosdigital;

import okhttp3.internal.tls.OkHostnameVerifier;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSession;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** okhttp's host-name verifier kept in the tree, against a wildcard DNS name and an IP name. */
public class HostnameVerifierTest {

    @Test
    public void matchesWildcardOneLabelDeepAndIpOnlyAsIp() {
        // One wildcard DNS entry and one IP entry.
        X509Certificate cert = new Cert(Arrays.asList(
                Arrays.asList(2, "*.boletas.example"), Arrays.asList(7, "192.0.2.7")));
        // Any session method other than getPeerCertificates throws, so a verifier that asked for
        // more would fail the test.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SSLSession.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getPeerCertificates")) {
                        return new Certificate[] {cert};
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        OkHostnameVerifier verifier = OkHostnameVerifier.INSTANCE;
        assertTrue(verifier.verify("www.Boletas.example", session));
        // Two labels under the wildcard do not match, and neither does the bare parent domain on
        // the next line.
        assertFalse(verifier.verify("a.www.boletas.example", session));
        assertFalse(verifier.verify("boletas.example", session));
        assertFalse(verifier.verify("www.otro.example", session));
        // This overload checks the certificate directly, without a session.
        assertTrue(verifier.verify("192.0.2.7", cert));
        assertFalse("an IP is not matched against DNS names", verifier.verify("192.0.2.8", cert));
        assertFalse("a DNS name is not matched against IP names",
                verifier.verify("192.0.2.7", new Cert(Arrays.asList(Arrays.asList(2, "192.0.2.7")))));
        // A wildcard stored under the IP type is not used for DNS matching.
        assertFalse(verifier.verify("7.boletas.example", new Cert(Arrays.asList(Arrays.asList(7, "*.boletas.example")))));
    }

    /** A certificate that only has subject alternative names. */
    private static final class Cert extends X509Certificate {
        /**
         * The [type, value] pairs returned as the subject alternative names.
         */
        private final Collection<List<?>> names;

        Cert(Collection<List<?>> names) {
            this.names = names;
        }

        /**
         * The only member the verifier needs; the rest return fixed empty or null values.
         */
        @Override public Collection<List<?>> getSubjectAlternativeNames() { return names; }
        @Override public void checkValidity() { }
        @Override public void checkValidity(Date date) { }
        @Override public int getVersion() { return 3; }
        @Override public BigInteger getSerialNumber() { return BigInteger.ONE; }
        @Override public Principal getIssuerDN() { return null; }
        @Override public Principal getSubjectDN() { return null; }
        @Override public Date getNotBefore() { return null; }
        @Override public Date getNotAfter() { return null; }
        @Override public byte[] getTBSCertificate() { return new byte[0]; }
        @Override public byte[] getSignature() { return new byte[0]; }
        @Override public String getSigAlgName() { return null; }
        @Override public String getSigAlgOID() { return null; }
        @Override public byte[] getSigAlgParams() { return null; }
        @Override public boolean[] getIssuerUniqueID() { return null; }
        @Override public boolean[] getSubjectUniqueID() { return null; }
        @Override public boolean[] getKeyUsage() { return null; }
        @Override public int getBasicConstraints() { return -1; }
        @Override public byte[] getEncoded() { return new byte[0]; }
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String sigProvider) { }
        @Override public String toString() { return "Cert" + names; }
        @Override public PublicKey getPublicKey() { return null; }
        @Override public boolean hasUnsupportedCriticalExtension() { return false; }
        @Override public Set<String> getCriticalExtensionOIDs() { return null; }
        @Override public Set<String> getNonCriticalExtensionOIDs() { return null; }
        @Override public byte[] getExtensionValue(String oid) { return null; }
    }
}
