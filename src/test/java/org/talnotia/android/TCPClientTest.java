package org.talnotia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import com.prilevel.androidtools.network.SocketClientInterfaces;
import com.google.gson.JsonParser;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.talnotia.protocol.QueryProtocol;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

/**
 * A session of the app's socket client against a TLS server that the test opens on
 * dispatch.example:23232 (the JVM's hosts file points the name here), with a certificate made here
 * and set as the app's signature: Initialize, then Subscribe as the last request.
 */
@RunWith(RobolectricTestRunner.class)
public class TCPClientTest {
    private final Context _context = RuntimeEnvironment.getApplication();
    private ServerSocket _serverSocket;
    private volatile int _status;
    private volatile Object _answer;
    private volatile String _result;

    @Before
    public void startServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X509V1CertificateGenerator certificateGenerator = new X509V1CertificateGenerator();
        X500Principal name = new X500Principal("CN=dispatch.example");
        certificateGenerator.setSerialNumber(BigInteger.ONE);
        certificateGenerator.setIssuerDN(name);
        certificateGenerator.setSubjectDN(name);
        certificateGenerator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        certificateGenerator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        certificateGenerator.setPublicKey(keyPair.getPublic());
        certificateGenerator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        X509Certificate certificate = certificateGenerator.generate(keyPair.getPrivate());
        shadowOf(_context.getPackageManager()).getInternalMutablePackageInfo(_context.getPackageName()).signatures =
                new Signature[]{new Signature(certificate.getEncoded())};

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keyPair.getPrivate(), new char[0], new Certificate[]{certificate});
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, new char[0]);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        _serverSocket = sslContext.getServerSocketFactory().createServerSocket();
        _serverSocket.setReuseAddress(true);
        _serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 23232));
        new Thread(this::serve).start();
    }

    /**
     * Answers Initialize with status 0 and any other event with _status.
     */
    private void serve() {
        while (!_serverSocket.isClosed()) {
            try (Socket socket = _serverSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                String line;

                while ((line = in.readLine()) != null) {
                    String event = JsonParser.parseString(line).getAsJsonObject().get("event").getAsString();
                    int status = event.equals("Initialize") ? 0 : _status;
                    out.println("{\"event\":\"" + event + "\",\"status\":" + status + ",\"data\":{\"needData\":false,\"subscribed\":true}}");
                }
            } catch (Exception ignored) {}
        }
    }

    @After
    public void stopServer() throws Exception {
        _serverSocket.close();
    }

    private TCPClient runSession(int status) throws Exception {
        _status = status;
        _answer = _result = null;
        TCPClient.SocketClientInterfaces interfaces = new TCPClient.SocketClientInterfaces();
        TCPClient client = new TCPClient(_context, interfaces, false);
        interfaces.setSocketClientActions(new SocketClientInterfaces.SocketClientActions() {
            @Override
            public void onConnected() {
                client.send(QueryProtocol.getInitializeQuery(_context, true), true, true);
            }

            @Override
            public void onPositiveResult() {
                _result = "positive";
            }

            @Override
            public void onNegativeResult(int code) {
                _result = "negative";
            }
        });
        interfaces.addOnAnsweredFront("InitializeProtocol", new SocketClientInterfaces.OnSocketClientAnswered<Object>() {
            @Override
            public void showResultsInBackground(SocketClientInterfaces.Answer<Object> answer) {
                client.setInitialized();
                client.send(QueryProtocol.getSubscribeQuery(true), false);
            }

            @Override
            public void showResults(SocketClientInterfaces.Answer<Object> answer) {}
        });
        interfaces.addOnAnswered("SubscribeProtocol", new SocketClientInterfaces.OnSocketClientAnswered<Boolean>() {
            @Override
            public void showResultsInBackground(SocketClientInterfaces.Answer<Boolean> answer) {}

            @Override
            public void showResults(SocketClientInterfaces.Answer<Boolean> answer) {
                _answer = answer.getResult();
            }
        });
        client.startListener();

        for (long end = System.currentTimeMillis() + 30000; _result == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        return client;
    }

    @Test
    public void lastAnswerReachesItsListenerAndEndsPositive() throws Exception {
        TCPClient client = runSession(0);

        assertEquals("positive", _result);
        assertEquals(Boolean.TRUE, _answer);
        assertEquals(false, client.isTerminated());
    }

    @Test
    public void nonZeroStatusEndsNegative() throws Exception {
        TCPClient client = runSession(3);

        assertEquals("negative", _result);
        assertEquals(null, _answer);
        assertEquals(false, client.isTerminated());
    }

    @Test
    public void fatalStatusTerminates() throws Exception {
        for (int status : new int[]{6, 11, 20}) {
            TCPClient client = runSession(status);

            assertEquals("negative", _result);
            assertEquals(true, client.isTerminated());
            assertEquals(status, StaticVariables.getClient().getResult());
        }
    }
}
