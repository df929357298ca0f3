/*
 * Builds one Apache client per instance, with plain sockets for http and, for https, sockets that
 * connect, wrap in the platform's TLS, handshake and pass the default host name check before use.
 */
package android.net.http;

import android.content.Context;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for android.net.http.AndroidHttpClient, gone from the Android API: the members the
 * project calls, handing the work to Apache httpclient 4.5. TLS goes through the platform's
 * socket factory and host name check, since Android's own legacy copy of org.apache.http shadows
 * the TLS classes of httpclient.
 */
public final class AndroidHttpClient {

    private final CloseableHttpClient mClient;

    private AndroidHttpClient(String userAgent) {
        mClient = HttpClients.custom()
                .setUserAgent(userAgent)
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new PlatformTlsSocketFactory())
                        .build()))
                .build();
    }

    /**
     * The context is ignored here; Android's AndroidHttpClient uses it to cache SSL sessions.
     */
    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
        }
    }

    private static class PlatformTlsSocketFactory implements LayeredConnectionSocketFactory {

        private final SSLSocketFactory mFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, timeout);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket tls = (SSLSocket) mFactory.createSocket(socket, target, port, true);
            tls.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, tls.getSession())) {
                tls.close();
                throw new IOException("Host name " + target + " does not match the certificate");
            }
            return tls;
        }
    }
}
