// Stand-in for okhttp's internal Util under its shrunk name c.e0.c_2: a small adapter that hands
// on to okhttp 3.14.9's own okhttp3.internal.Util.
package c.e0;

import okhttp3.internal.Util;

public final class c_2 {
    private c_2() {
    }

    /** True when host is an IP address literal. */
    public static boolean E(String host) {
        return Util.verifyAsIpAddress(host);
    }
}
