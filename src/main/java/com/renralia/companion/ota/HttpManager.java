/*
 * Issues HTTP GET requests through one shared client that the static initializer builds, and
 * returns either the response body or one of two marker strings. The client pools connections
 * across threads, does not follow redirects, and applies fixed connect and read timeouts. fetch
 * retries up to three times when the status is not 200 or the failure is a connect or socket
 * timeout, and it stops at a 200 reply or at any other exception. https goes through a socket
 * factory that also checks the host name after the TLS handshake.
 */
package com.renralia.companion.ota;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpManager {
    /**
     * Assigned once in the static block and shared by every fetch call; the thread-safe connection
     * manager lets concurrent callers use it.
     */
    private static DefaultHttpClient client = null;
    /**
     * Returned by fetch when the last attempt got a status other than 200.
     */
    public static String connectError = "connect_error";
    /**
     * Returned by fetch when the last attempt threw.
     */
    public static String exceptionError = "exception_error";

    private static int maxAttempts = 3;

    /**
     * Blocks the caller for the request and any retries.
     */
    public static String fetch(final String url)  {
        int attempts = 0;
        String message = new String();
        String error;
        HttpGet httpGet = new HttpGet(url);

        do {
            try {
                HttpResponse response2 = client.execute(httpGet);
                android.util.Log.i("HttpManager", "HttpManager 1111111111");
                // Only 200 counts as success; because redirects are disabled, a 3xx reply also
                // lands in the else branch.
                if (response2.getStatusLine().getStatusCode() == 200) {
                    message = EntityUtils.toString(response2.getEntity());
                } else {
                    android.util.Log.i("HttpManager", "HttpManager 2222222222");
                    if (response2.getEntity() != null) {
                        // Consuming the entity releases the pooled connection so the next attempt
                        // can reuse it.
                        response2.getEntity().consumeContent();
                    }
                    message = connectError;
                }
                attempts++;
                error = "no exception";
            } catch (Exception e1) {
                attempts++;
                android.util.Log.i("HttpManager", "HttpManager 33333333333 " + "=" + " " + e1.toString());
                message = exceptionError;
                error = e1.toString();
                e1.printStackTrace();
            }

            // Retry only on a failed status or a timeout
            if( message == connectError || error.contains("ConnectTimeoutException") || error.contains("SocketTimeoutException") ){
                // continue jumps to the while condition, so a retry happens only while attempts is
                // below 3. message is compared by reference, which matches because the else branch
                // assigned the connectError field itself. Example: three 500 replies make three
                // attempts and return connectError; an UnknownHostException stops after one
                // attempt and returns exceptionError.
                continue;
            }

            // A 200 body or any exception other than a timeout ends the loop at once.
            break;

        } while (attempts < maxAttempts);

        return message;
    }

    static {
        BasicHttpParams params = new BasicHttpParams();
        // Waits up to 1000 ms for a free pooled connection, with at most 10 connections per route
        // and 30 in total.
        ConnManagerParams.setTimeout(params, 1000);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
        ConnManagerParams.setMaxTotalConnections(params, 30);

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpClientParams.setRedirecting(params, false);
        HttpProtocolParams.setUserAgent(params, "Android client");
        // Reads time out after 3000 ms and connects after 2000 ms; these raise the
        // SocketTimeoutException and ConnectTimeoutException that fetch retries on.
        HttpConnectionParams.setSoTimeout(params, 3000);
        HttpConnectionParams.setConnectionTimeout(params, 2000);
        HttpConnectionParams.setTcpNoDelay(params, true);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        try {
            // load(null, null) leaves the key store empty before it is passed to the base
            // constructor. If any step here throws, the error is dropped and only the http scheme
            // is registered, so https URLs end in exceptionError.
            KeyStore instance = KeyStore.getInstance(KeyStore.getDefaultType());
            instance.load(null, null);
            SSLSocketFactory socketFactory = new CertCheckingSocketFactory(instance);
            schemeRegistry.register(new Scheme("https", socketFactory, 443));
        } catch (Exception e) {
        }

        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
    }

    /**
     * Builds TLS sockets from its own SSLContext rather than the base class's, and runs the base
     * class's hostname verifier on layered sockets.
     */
    private static class CertCheckingSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public CertCheckingSocketFactory(KeyStore keyStore)
                throws KeyManagementException, KeyStoreException,
                NoSuchAlgorithmException, UnrecoverableKeyException {
            super(keyStore);

            // Server certificates are checked against the platform's default trust store
            sslContext.init(null, null, null);

        }

        @Override
        public Socket createSocket(Socket socket, String string, int i,
                                   boolean b) throws IOException {
            // Wraps the already connected plain socket in TLS, then the verifier checks the host
            // name against the server certificate and throws an IOException on mismatch, so the
            // socket is not returned in that case.
            Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, string,
                    i, b);
            getHostnameVerifier().verify(string, (SSLSocket) sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket from the same TLS context.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
