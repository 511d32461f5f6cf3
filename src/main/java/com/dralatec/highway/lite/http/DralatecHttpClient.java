/*
 * Builds an HTTP client that sends plain HTTP over port 80 and HTTPS over port 443, making HTTPS
 * sockets through a KeyStoreSocketFactory built on a BKS keystore read from the classpath.
 * DefaultHttpClient calls createClientConnectionManager, which calls createSslSocketFactory, and
 * any failure there surfaces as an AssertionError.
 */
package com.dralatec.highway.lite.http;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class DralatecHttpClient extends DefaultHttpClient {

    private static String TAG = "DRALATEC DralatecHttpClient";

    private SSLSocketFactory createSslSocketFactory() {
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = DralatecHttpClient.class.getClassLoader().getResourceAsStream("com/soomlastore.bks");
            try {
                trusted.load(in, "soo#la#cert".toCharArray());
            } finally {
                // Closing in finally releases the stream even when load throws; if the resource is
                // absent, in is null and KeyStore.load yields an empty keystore.
                if(in != null)
                    in.close();
            }

            return new KeyStoreSocketFactory(trusted);
        } catch (Exception e) {
            throw new AssertionError(e); // The keystore and default SSL socket factory should be bundled.
        }
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", createSslSocketFactory(), 443));
        // SingleClientConnManager serves one connection at a time using this client's params.
        return new SingleClientConnManager(getParams(), registry);
    }
}
