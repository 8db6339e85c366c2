/*
 * Checks host names by passing each one unchanged to the platform's default HttpsURLConnection
 * verifier and returning its answer.
 */
package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class TrustAllHostnameVerifier implements HostnameVerifier {
    final DownloadItem item;

    TrustAllHostnameVerifier(DownloadItem item) {
        this.item = item;
    }

    public boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
