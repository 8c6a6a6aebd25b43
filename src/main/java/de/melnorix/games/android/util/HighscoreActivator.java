/*
 * Gives the highscore service this game's entry type and a network client that is built once and
 * then reused. The first getClient call loads a client keystore and a server trust store from raw
 * resources and builds a mutual-TLS OkHttp client from them. It then wraps a Retrofit
 * HighscoreBackend in a ClientInterface, which push, pull and shadow calls go through. The result
 * is cached in a field for later calls.
 */
package de.melnorix.games.android.util;

import android.content.Context;
import android.util.Log;

import de.melnorix.games.android.highscore.BaseHighscoreEntry;
import de.melnorix.games.android.highscore.service.ClientInterface;
import de.melnorix.games.android.highscore.service.HighscoreService;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;
import de.melnorix.games.android.lines.R;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HighscoreActivator extends HighscoreService {

    /**
     * Null until getClient succeeds; it stays null after a failed build, so the next call tries
     * again.
     */
    ClientInterface client;

    private static final String API_URL = "https://highscore.example:8443/";


    public HighscoreActivator(Context c, HighscoreStorage s) {
        super(c,s);
    }

    @Override
    public Class<? extends BaseHighscoreEntry> getEntryClass() {
        // Tells the base service which concrete entry type to use; push below casts to this same
        // class.
        return HighscoreEntry.class;

    }


    @Override
    public ClientInterface getClient(Context context) {

        if(client == null) {
            try {
                // create keystore to pass to SSLSocketFactory
                KeyStore ks = KeyStore.getInstance("bks");
                // The client keystore holds the key material presented to the server during the
                // TLS handshake.
                ks.load(context.getResources().openRawResource(R.raw.lines_highscore_client), "KEYSTORE_PASSWORD".toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());

                KeyStore trustStore = KeyStore.getInstance("bks");
                // The trust managers are built only from this store, so server certificates are
                // checked against it rather than against the platform's default trust anchors.
                trustStore.load(context.getResources().openRawResource(R.raw.lines_highscore_server), "KEYSTORE_PASSWORD".toCharArray());

                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
                trustManagerFactory.init(trustStore);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Pairs the client keys with the custom trust managers, and SecureRandom supplies
                // the handshake randomness.
                sslContext.init(kmf.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());


                // Reads that wait longer than five seconds fail with an IOException, which the
                // client methods below catch.
                final OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS);
                okHttpClientBuilder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession sslSession) {
                        try {
                            // Logging the peer principal is only diagnostic: if it cannot be read,
                            // that is logged and the result is unchanged.
                            Log.d(LOG_TAG, "peer principal:"+sslSession.getPeerPrincipal());
                        } catch (SSLPeerUnverifiedException e) {
                            Log.e(LOG_TAG, "excepion",e);
                        }
                        // The actual decision is OkHttp's standard hostname check against the
                        // session's certificate.
                        return OkHostnameVerifier.INSTANCE.verify(hostname, sslSession);
                    }
                }).sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);

                // Gson converts entries to and from JSON, and every backend path is resolved
                // against the fixed base URL.
                final HighscoreBackend highscoreBackend = new Retrofit.Builder().baseUrl(API_URL).addConverterFactory(GsonConverterFactory.create()).client(
                        okHttpClientBuilder.build()
                ).build().create(HighscoreBackend.class);

                client= new ClientInterface() {
                    @Override
                    public void push(BaseHighscoreEntry highscoreEntry) {
                        try {
                            // execute runs the request synchronously on the calling thread, and
                            // the cast needs entries of the getEntryClass type. Network errors are
                            // only logged, so the caller does not learn that a push failed.
                            highscoreBackend.push((HighscoreEntry) highscoreEntry).execute();
                        } catch (IOException e) {
                            Log.e(LOG_TAG,"push failed", e);
                        }
                    }

                    @Override
                    public Collection<? extends BaseHighscoreEntry> pull(long lastsync) {
                        try {
                            // A network failure yields an empty list, while an unsuccessful
                            // response gives a null body, which is returned as is.
                            return highscoreBackend.pull(lastsync).execute().body();
                        } catch (IOException e) {
                            Log.e(LOG_TAG,"pull failed", e);
                            return Collections.EMPTY_LIST;
                        }

                    }

                    @Override
                    public Collection<? extends BaseHighscoreEntry> shadow() {
                        try {
                            // Handled the same way as pull, but with no sync timestamp.
                            return highscoreBackend.shadow().execute().body();
                        } catch (IOException e) {
                            Log.e(LOG_TAG,"pull failed", e);
                            return Collections.EMPTY_LIST;
                        }
                    }
                };
            } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | UnrecoverableKeyException | KeyManagementException e) {
                // Any of these setup failures leaves client null, so this call returns null.
                Log.e(LOG_TAG,"error while creating highscore endpoit",e);
            }
        }
        return client;
    }
}
