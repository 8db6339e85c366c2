/*
 * Wraps the platform's default X.509 trust manager, which each instance looks up once when it is
 * built, and forwards client and server chain checks to it. If no default could be found, both
 * checks reject every chain with a CertificateException rather than accepting it.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllTrustManager implements X509TrustManager {
    final DownloadItem item;
    private final X509TrustManager defaultTrustManager;

    TrustAllTrustManager(DownloadItem item) {
        this.item = item;
        this.defaultTrustManager = findDefaultTrustManager();
    }

    // The platform's trust manager, or null if none could be loaded
    private static X509TrustManager findDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trusted certificates.
            factory.init((KeyStore) null);
            // The first X509TrustManager the factory returns is used, and if the lookup fails the
            // method falls through and returns null.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
        }
        return null;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (this.defaultTrustManager == null) {
            throw new CertificateException("No default trust manager");
        }
        this.defaultTrustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (this.defaultTrustManager == null) {
            throw new CertificateException("No default trust manager");
        }
        this.defaultTrustManager.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        // Reports no accepted issuers by returning a new empty array instead of asking the default
        // manager.
        return new X509Certificate[0];
    }
}
