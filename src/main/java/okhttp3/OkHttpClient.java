package okhttp3;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.a_2;
import okhttp3.internal.c_2;

/**
 * Configuration is fixed at construction from a Builder, and the fields are final.
 */
public class OkHttpClient implements Cloneable, e.a {
    static final List<Protocol> DEFAULT_PROTOCOLS =
            c_2.a(new Protocol[]{Protocol.HTTP_2, Protocol.HTTP_1_1});
    static final List<k> DEFAULT_CONNECTION_SPECS =
            c_2.a(new k[]{k.a, k.c});
    final n dispatcher;
    @Nullable
    final Proxy proxy;
    final List<Protocol> protocols;
    final List<k> connectionSpecs;
    final List<t> interceptors;
    final List<t> networkInterceptors;
    final p.a eventListenerFactory;
    final ProxySelector proxySelector;
    final m cookieJar;
    @Nullable
    final c cache;
    @Nullable
    final okhttp3.internal.a.e internalCache;
    final SocketFactory socketFactory;
    @Nullable
    final SSLSocketFactory sslSocketFactory;
    @Nullable
    final okhttp3.internal.g.b certificateChainCleaner;
    final HostnameVerifier hostnameVerifier;
    final g certificatePinner;
    final b proxyAuthenticator;
    final b authenticator;
    final j connectionPool;
    final o dns;
    final boolean followSslRedirects;
    final boolean followRedirects;
    final boolean retryOnConnectionFailure;
    final int connectTimeout;
    final int readTimeout;
    final int writeTimeout;
    final int pingInterval;

    // Exposes package-private operations to the internal package
    static {
        // Runs once when this class initializes. Each override only forwards to a package-private
        // member, so code in the internal package can reach it after OkHttpClient has loaded.
        a_2.a = new a_2() {
            @Override
            public void a(s.a builder, String value) {
                builder.a(value);
            }

            @Override
            public void a(s.a builder, String name, String value) {
                builder.b(name, value);
            }

            @Override
            public boolean a(j pool, okhttp3.internal.connection.c connection) {
                return pool.b(connection);
            }

            @Override
            public okhttp3.internal.connection.c a(j pool, okhttp3.a address,
                    okhttp3.internal.connection.f streamAllocation, ac route) {
                return pool.a(address, streamAllocation, route);
            }

            @Override
            public boolean a(okhttp3.a first, okhttp3.a second) {
                return first.a(second);
            }

            @Override
            public Socket a(j pool, okhttp3.a address, okhttp3.internal.connection.f streamAllocation) {
                return pool.a(address, streamAllocation);
            }

            @Override
            public void b(j pool, okhttp3.internal.connection.c connection) {
                pool.a(connection);
            }

            @Override
            public okhttp3.internal.connection.d a(j pool) {
                return pool.a;
            }

            @Override
            public int a(aa.a builder) {
                return builder.c;
            }

            @Override
            public void a(k spec, SSLSocket sslSocket, boolean isFallback) {
                spec.a(sslSocket, isFallback);
            }
        };
    }

    public OkHttpClient() {
        // Uses all Builder defaults.
        this(new OkHttpClient.Builder());
    }

    OkHttpClient(OkHttpClient.Builder builder) {
        this.dispatcher = builder.dispatcher;
        this.proxy = builder.proxy;
        this.protocols = builder.protocols;
        this.connectionSpecs = builder.connectionSpecs;
        this.interceptors = c_2.a(builder.interceptors);
        this.networkInterceptors = c_2.a(builder.networkInterceptors);
        this.eventListenerFactory = builder.eventListenerFactory;
        this.proxySelector = builder.proxySelector;
        this.cookieJar = builder.cookieJar;
        this.cache = builder.cache;
        this.internalCache = builder.internalCache;
        this.socketFactory = builder.socketFactory;
        // isTLS becomes true if any connection spec's a() returns true.
        boolean isTLS = false;
        Iterator specIterator = this.connectionSpecs.iterator();

        while(specIterator.hasNext()) {
            k spec = (k)specIterator.next();
            isTLS = isTLS || spec.a();
        }

        // A socket factory and chain cleaner are built from the platform trust store only when TLS
        // specs exist and the builder gave no factory. Otherwise both come from the builder as is
        // and may be null.
        if (builder.sslSocketFactory == null && isTLS) {
            X509TrustManager trustManager = this.systemTrustManager();
            this.sslSocketFactory = this.newSslSocketFactory(trustManager);
            this.certificateChainCleaner = okhttp3.internal.g.b.a(trustManager);
        } else {
            this.sslSocketFactory = builder.sslSocketFactory;
            this.certificateChainCleaner = builder.certificateChainCleaner;
        }

        this.hostnameVerifier = builder.hostnameVerifier;
        // Must follow the block above, since the pinner is derived from the
        // certificateChainCleaner chosen there.
        this.certificatePinner = builder.certificatePinner.a(this.certificateChainCleaner);
        this.proxyAuthenticator = builder.proxyAuthenticator;
        this.authenticator = builder.authenticator;
        this.connectionPool = builder.connectionPool;
        this.dns = builder.dns;
        this.followSslRedirects = builder.followSslRedirects;
        this.followRedirects = builder.followRedirects;
        this.retryOnConnectionFailure = builder.retryOnConnectionFailure;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.writeTimeout = builder.writeTimeout;
        this.pingInterval = builder.pingInterval;
    }

    /**
     * Uses the default trust store because of init((KeyStore) null). Anything other than exactly
     * one X509TrustManager throws IllegalStateException listing what was found.
     */
    private X509TrustManager systemTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore)null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            if (trustManagers.length == 1 && trustManagers[0] instanceof X509TrustManager) {
                return (X509TrustManager)trustManagers[0];
            } else {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
        } catch (GeneralSecurityException e) {
            // Surfaces as an AssertionError, an Error, so catch (Exception) will not intercept it.
            throw new AssertionError();
        }
    }

    private SSLSocketFactory newSslSocketFactory(X509TrustManager trustManager) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. Null randomness means the
            // default SecureRandom.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new AssertionError();
        }
    }

    /**
     * The timeouts are in milliseconds.
     */
    public int connectTimeoutMillis() {
        return this.connectTimeout;
    }

    public int readTimeoutMillis() {
        return this.readTimeout;
    }

    public int writeTimeoutMillis() {
        return this.writeTimeout;
    }

    public Proxy proxy() {
        return this.proxy;
    }

    public ProxySelector proxySelector() {
        return this.proxySelector;
    }

    public m cookieJar() {
        return this.cookieJar;
    }

    okhttp3.internal.a.e internalCache() {
        // The cache's own internal cache takes precedence when both cache and internalCache are
        // set.
        return this.cache != null ? this.cache.a : this.internalCache;
    }

    public o dns() {
        return this.dns;
    }

    public SocketFactory socketFactory() {
        return this.socketFactory;
    }

    public SSLSocketFactory sslSocketFactory() {
        return this.sslSocketFactory;
    }

    public HostnameVerifier hostnameVerifier() {
        return this.hostnameVerifier;
    }

    public g certificatePinner() {
        return this.certificatePinner;
    }

    public b authenticator() {
        return this.authenticator;
    }

    public b proxyAuthenticator() {
        return this.proxyAuthenticator;
    }

    public j connectionPool() {
        return this.connectionPool;
    }

    public boolean followSslRedirects() {
        return this.followSslRedirects;
    }

    public boolean followRedirects() {
        return this.followRedirects;
    }

    public boolean retryOnConnectionFailure() {
        return this.retryOnConnectionFailure;
    }

    public n dispatcher() {
        return this.dispatcher;
    }

    public List<Protocol> protocols() {
        return this.protocols;
    }

    public List<k> connectionSpecs() {
        return this.connectionSpecs;
    }

    public List<t> interceptors() {
        return this.interceptors;
    }

    public List<t> networkInterceptors() {
        return this.networkInterceptors;
    }

    p.a eventListenerFactory() {
        return this.eventListenerFactory;
    }

    @Override
    public e a(y request) {
        return new x(this, request, false);
    }

    public static final class Builder {
        n dispatcher;
        @Nullable
        Proxy proxy;
        List<Protocol> protocols;
        List<k> connectionSpecs;
        final List<t> interceptors;
        final List<t> networkInterceptors;
        p.a eventListenerFactory;
        ProxySelector proxySelector;
        m cookieJar;
        @Nullable
        c cache;
        @Nullable
        okhttp3.internal.a.e internalCache;
        SocketFactory socketFactory;
        @Nullable
        SSLSocketFactory sslSocketFactory;
        @Nullable
        okhttp3.internal.g.b certificateChainCleaner;
        HostnameVerifier hostnameVerifier;
        g certificatePinner;
        b proxyAuthenticator;
        b authenticator;
        j connectionPool;
        o dns;
        boolean followSslRedirects;
        boolean followRedirects;
        boolean retryOnConnectionFailure;
        int connectTimeout;
        int readTimeout;
        int writeTimeout;
        int pingInterval;

        public Builder() {
            this.interceptors = new ArrayList<>();
            this.networkInterceptors = new ArrayList<>();
            this.dispatcher = new n();
            // Starts from the shared static default lists rather than fresh copies.
            this.protocols = OkHttpClient.DEFAULT_PROTOCOLS;
            this.connectionSpecs = OkHttpClient.DEFAULT_CONNECTION_SPECS;
            this.eventListenerFactory = p.a(p.a);
            // The default selector is read once, when the Builder is created.
            this.proxySelector = ProxySelector.getDefault();
            this.cookieJar = m.a;
            this.socketFactory = SocketFactory.getDefault();
            this.hostnameVerifier = okhttp3.internal.g.d.a;
            this.certificatePinner = g.a;
            this.proxyAuthenticator = b.a;
            this.authenticator = b.a;
            this.connectionPool = new j();
            this.dns = o.a;
            this.followSslRedirects = true;
            this.followRedirects = true;
            this.retryOnConnectionFailure = true;
            // 10000 ms, or 10 s, for connect, read and write. pingInterval starts at 0.
            this.connectTimeout = 10000;
            this.readTimeout = 10000;
            this.writeTimeout = 10000;
            this.pingInterval = 0;
        }
    }
}
