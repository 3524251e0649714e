package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.fxBank;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import org.fendarel.startfx.forex.club.trading.utils.IOUtils;

/**
 * Calls the methods of a JSON web service at {@code {serviceBaseUrl}/{method}} over Apache
 * HttpClient and returns the response body. Blocking: call it off the main thread.
 * <p>
 * The connections go through the socket factory below rather than HttpClient's own: the Android
 * classes on the classpath shadow some org.apache.http classes (AllowAllHostnameVerifier,
 * ConnectTimeoutException), so SSLConnectionSocketFactory cannot even be loaded and a connect
 * timeout would end in a NoSuchMethodError.
 */
public class JSONWebService {

    /**
     * One limit for connecting, for getting a connection, and for each wait between received
     * bytes. A slow answer that keeps sending data can therefore take longer than 20 s in total.
     */
    private static final int TIMEOUT_MS = 20000;

    private final String mServiceBaseUrl;

    public JSONWebService(String serviceBaseUrl) {
        // A trailing slash is dropped so that the method joins with exactly one.
        mServiceBaseUrl = serviceBaseUrl.endsWith("/")
                ? serviceBaseUrl.substring(0, serviceBaseUrl.length() - 1) : serviceBaseUrl;
    }

    /**
     * A new, empty and mutable provider on every call; subclasses add their credentials to it.
     */
    protected CredentialsProvider getCredentialsProvider() {
        // A fresh provider per call keeps credentials added by one call from reaching another.
        return new BasicCredentialsProvider();
    }

    /**
     * GET {base}/{method}.
     *
     * @return the body of a 2xx response.
     * @throws HttpStatusException on any other status; IOException when the server cannot be
     *                             reached.
     */
    protected String callJSONWebMethod(String method) throws Exception {
        // The method is appended as given, with no encoding; callers encode path parts themselves.
        return execute(new HttpGet(getMethodUrl(method)));
    }

    /**
     * POST {base}/{method} with the JSON body; answers and throws as the GET variant.
     */
    protected String callJSONWebMethod(String method, String jsonBody) throws Exception {
        final HttpPost post = new HttpPost(getMethodUrl(method));
        // APPLICATION_JSON carries charset UTF-8, so the body is sent as UTF-8 and labelled so.
        post.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
        return execute(post);
    }

    private String getMethodUrl(String method) {
        // For example, a base ending in /api and the method "demo" give /api/demo.
        return mServiceBaseUrl + "/" + method;
    }

    private String execute(HttpRequestBase request) throws IOException {
        // Set on the request so that HttpClient never falls back to the old HttpParams.
        request.setConfig(RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MS)
                .setConnectionRequestTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS)
                .build());
        request.setHeader("Accept", "application/json");

        final CredentialsProvider credentialsProvider = getCredentialsProvider();
        final HttpClientContext context = HttpClientContext.create();
        // getPort() is -1 when the URL names no port. The same target is used for the credential
        // lookup and for the auth cache, so both keys match.
        final HttpHost target = new HttpHost(request.getURI().getHost(), request.getURI().getPort(),
                request.getURI().getScheme());
        // Credentials, when there are any, go with the first request (preemptive Basic); a 401
        // challenge is answered as well.
        if (credentialsProvider.getCredentials(new AuthScope(target)) != null) {
            final BasicAuthCache authCache = new BasicAuthCache();
            authCache.put(target, new BasicScheme());
            context.setAuthCache(authCache);
        }

        // A new client and connection manager for every call, closed in the finally block, so no
        // connection is reused between calls.
        final CloseableHttpClient client = HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", new PlainOrSecureSocketFactory(false))
                                .register("https", new PlainOrSecureSocketFactory(true))
                                .build()))
                .setDefaultCredentialsProvider(credentialsProvider)
                // A failed call is not repeated: the caller reports it, and the user retries.
                .disableAutomaticRetries()
                .build();
        CloseableHttpResponse response = null;
        try {
            response = client.execute(request, context);
            final int status = response.getStatusLine().getStatusCode();
            final HttpEntity entity = response.getEntity();
            // No entity gives an empty string, so HttpStatusException always carries a non-null
            // body. UTF-8 applies only when the response names no charset.
            final String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            // Anything outside 200–299 throws with its body, for example 404 or a redirect that
            // was not followed.
            if (status < 200 || status >= 300) {
                throw new HttpStatusException(status, body);
            }
            return body;
        } finally {
            // The response is closed before the client. If execute itself failed, the response is
            // still null here.
            IOUtils.closeStream(response);
            IOUtils.closeStream(client);
        }
    }

    /**
     * A response whose status is not 2xx, with its body (possibly empty).
     */
    public static class HttpStatusException extends IOException {

        private final int mStatusCode;
        private final String mBody;

        public HttpStatusException(int statusCode, String body) {
            super("HTTP status " + statusCode);
            mStatusCode = statusCode;
            mBody = body;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public String getBody() {
            return mBody;
        }
    }

    /**
     * Plain sockets, or TLS ones checked against the host name. Connect failures become plain
     * IOExceptions, which HttpClient passes on as they are.
     */
    private static class PlainOrSecureSocketFactory implements LayeredConnectionSocketFactory {

        private final boolean mSecure;

        PlainOrSecureSocketFactory(boolean secure) {
            mSecure = secure;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            // An unconnected plain socket; for https, TLS is layered on it only after
            // connectSocket succeeds.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
                throws IOException {
            final Socket sock = socket != null ? socket : createSocket(context);
            try {
                if (localAddress != null) {
                    sock.bind(localAddress);
                }
                sock.connect(remoteAddress, connectTimeout);
            } catch (SocketTimeoutException | ConnectException e) {
                IOUtils.closeStream(sock);
                throw new IOException("Connect to " + host + " failed: " + e.getMessage(), e);
            }
            // The host name, not the resolved address, goes to the TLS layer, so SNI and the name
            // check use the name from the URL.
            return mSecure ? createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context) : sock;
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            final SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            final SSLParameters parameters = sslSocket.getSSLParameters();
            // With "HTTPS" endpoint identification, the handshake fails when the certificate does
            // not match the host name. Without it, only the certificate chain is checked.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            // The handshake is done here, so certificate errors surface as an IOException during
            // connect, before any request byte is written.
            sslSocket.startHandshake();
            return sslSocket;
        }
    }
}
