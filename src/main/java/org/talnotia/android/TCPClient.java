/*
 * Keeps a TLS socket connection to the dispatch server and passes its replies to protocol
 * handlers. TCPListener.run finds the server through DNS SRV records, or a fixed host and port
 * when none come back. connectToServer opens the socket, retries within a budget set in resources,
 * and reads one JSON message per line. Each message's "event" field picks a MainProtocol handler
 * whose integer result decides whether reading goes on: 0 continues, while any other value or
 * unparsable text stops. The final code is stored on the shared client and reported on the main
 * thread, and RequestSender writes outgoing requests as CRLF-terminated lines.
 */
package org.talnotia.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.prilevel.androidtools.Logger;
import com.prilevel.androidtools.tools.JsonFunctions;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.talnotia.ErrorMessages;
import org.talnotia.R;
import org.talnotia.android.controller.DNSController;
import org.talnotia.android.interfaces.OnMostPopularAddress;
import org.talnotia.android.interfaces.OnOrder;
import org.talnotia.protocol.AnswerProtocol;
import org.talnotia.protocol.MainProtocol;
import org.talnotia.protocol.QueryProtocol;

public class TCPClient extends com.prilevel.androidtools.network.TCPClient<String, String, TCPClient.TCPListener.RequestSender> {
    private static final String TAG = TCPClient.class.getSimpleName();

    /**
     * Same as the four-argument constructor with finish set to false.
     */
    public TCPClient(Context context, SocketClientInterfaces interfaces, boolean showError){
        super(context, interfaces, showError, false);
    }

    public TCPClient(Context context, SocketClientInterfaces interfaces, boolean showError, boolean finish){
        super(context, interfaces, showError, finish);
    }

    /**
     * Runs the connect-and-read cycle. It shares the base listener's flags _isTerminated, _wait
     * and _isConnected, plus its socket and streams, with RequestSender and ping.
     */
    public class TCPListener extends com.prilevel.androidtools.network.TCPClient<String, String, TCPClient.TCPListener.RequestSender>.TCPListener<BufferedReader, BufferedWriter> {

        @Override
        public void run() {
            // Stays 0, and is reported as such, when no record with a positive port is tried.
            int result = 0;

            // The Bundle carries "count" plus per-index entries; for the first record these are
            // name0, ipv40 and port0.
            Bundle srvRecord = DNSController.getSRVRecord("dispatch.example");

            int count = srvRecord.getInt("count", 0);

            if(count > 0){
                String name;
                String ip;
                int port;

                // Records are tried in order, stopping early once the listener is terminated or no
                // longer waiting. The reported result is that of the last record attempted.
                for(int i = 0; i < count; i++){
                    if(_isTerminated || !_wait){
                        break;
                    }

                    name = srvRecord.getString("name" + i);
                    ip = srvRecord.getString("ipv4" + i);
                    port = srvRecord.getInt("port" + i);

                    // A record with a port of 0 or less is skipped, and a known IPv4 address is
                    // preferred over the host name.
                    if(port > 0){
                        if(ip != null){
                            Logger.d("dns", "using values from dns " + name + "[" + ip + "]:" + port);
                            result = connectToServer(ip, port);
                        }else{
                            Logger.d("dns", "using values from dns " + name + ":" + port);
                            result = connectToServer(name, port);
                        }
                    }
                }
            }else{
                Logger.d("dns", "using values from constants dispatch.example:23232");
                result = connectToServer("dispatch.example", 23232);
            }

            // Reached after every lookup path, so each run posts exactly one result.
            onPostExecute(result);
        }

        /**
         * Retries up to client_retry_connect times while still waiting and not connected. The
         * budget refills after each successful connect, so only consecutive failures use it up.
         */
        private int connectToServer(String ip, int port) {
            int retryConnect = getContext().getResources().getInteger(R.integer.client_retry_connect);
            int result = 0;

            while (!_isTerminated && !_isConnected && _wait && retryConnect > 0){
                try {
                    InetSocketAddress sockAddr = new InetSocketAddress(ip, port);
                    // A new socket comes from getSocketFactory on every attempt. The read timeout
                    // set here also bounds how long readLine blocks.
                    _socket = getSocketFactory().createSocket();
                    _socket.setSoTimeout(getContext().getResources().getInteger(R.integer.client_socket_read_timeout));
                    _socket.connect(sockAddr, getContext().getResources().getInteger(R.integer.client_socket_connect_timeout));

                    if (_socket.isConnected()) {
                        _in = new BufferedReader(new InputStreamReader(_socket.getInputStream()));
                        _out = new BufferedWriter(new OutputStreamWriter(_socket.getOutputStream()));
                        // Refilling the budget here gives a later drop a fresh set of retries.
                        retryConnect = getContext().getResources().getInteger(R.integer.client_retry_connect);
                        _isConnected = true;

                        if(!_isTerminated && _wait && getInterfaces().getSocketClientActions() != null){
                            getInterfaces().getSocketClientActions().onConnected();
                        }

                        while (!_isTerminated && _wait) {
                            result = 0;

                            try{
                                String message = _in.readLine();

                                Logger.d(TCPClient.TAG, "Received: " + message);

                                // Any received line, not only a ping reply, counts as proof the
                                // link is alive and cancels the pending ping timeout.
                                stopSchedulePingTimeout();

                                // null means the server closed the stream; clearing _wait also
                                // stops the outer retry loop.
                                if(message == null){
                                    _wait = false;
                                    break;
                                }

                                JsonObject json = JsonFunctions.getJsonObject(message);

                                if(json != null){
                                    result = formatAnswer(json);
                                }

                                // Non-JSON text or a non-zero handler result ends the session,
                                // while 0 keeps reading.
                                if(json == null || result != 0){
                                    _wait = false;
                                }
                            }catch (SocketTimeoutException ignored) {
                                break;
                            } catch (SocketException e) {
                                e.printStackTrace();
                                break;
                            }catch (Exception e) {
                                if(!isIgnoredException(e)){
                                    Logger.e(e);
                                }

                                break;
                            }
                        }
                    }
                } catch (SocketTimeoutException ignored) {
                    result = 0;
                } catch (SocketException e) {
                    e.printStackTrace();
                }catch(Exception e){
                    if(!isIgnoredException(e)){
                        Logger.e(e);
                    }
                }finally{
                    // Runs after every attempt. Codes other than 6, 11 and 20 use up one retry,
                    // and those three stop retrying at once: result 1 leaves retryConnect - 1
                    // attempts, while result 11 sets _isTerminated.
                    closeSocket();

                    if(isIgnoredErrors(result)){
                        --retryConnect;
                    }else{
                        _isTerminated = true;
                    }
                }
            }

            return result;
        }

        /**
         * These exceptions are expected on drops and timeouts and are not logged.
         */
        private boolean isIgnoredException(Exception e){
            return (e instanceof TimeoutException || e instanceof IOException || e instanceof InterruptedException);
        }

        /**
         * Reads the app's own first signing certificate as an X.509 certificate, to serve as the
         * trust anchor. A failing factory or parse leaves null.
         */
        private Certificate getCertificate(){
            PackageInfo packageInfo = Functions.getInstance().getPackageInfo(getContext(), PackageManager.GET_SIGNATURES);
            InputStream certificateInputStream = new ByteArrayInputStream(packageInfo.signatures[0].toByteArray());
            CertificateFactory certificateFactory = null;
            Certificate ca = null;

            try {
                certificateFactory = CertificateFactory.getInstance("X509");
            } catch (CertificateException ignored) {}

            try {
                ca = certificateFactory.generateCertificate(certificateInputStream);
            } catch (CertificateException ignored) {}

            return ca;
        }

        /**
         * Builds a TLS factory whose only trusted entry is that certificate, stored under "ca" in
         * an empty in-memory key store. If any step throws one of the caught exceptions, the
         * platform default SSL factory is used instead.
         */
        private SocketFactory getSocketFactory(){
            SocketFactory sslSocketFactory = null;

            try{
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", getCertificate());
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tmf.getTrustManagers(), null);
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | KeyManagementException ignored) {}

            if(sslSocketFactory == null){
                sslSocketFactory = SSLSocketFactory.getDefault();
            }

            return sslSocketFactory;
        }


        @Override
        protected RequestSender getRequestSender(String requests) {
            return new RequestSender(requests);
        }

        /**
         * The timeout is armed before the query is sent, so the reply, handled like any received
         * line, can cancel it.
         */
        @Override
        protected void ping() {
            schedulePingTimeout();
            TCPClient.this.send(QueryProtocol.getPingQuery());
        }

        /**
         * Returns 1 when the message's event has no registered handler; otherwise returns the
         * handler's code, where 0 means keep the connection.
         */
        private int formatAnswer(JsonObject json){
            int result = 1; //unknown answer
            MainProtocol mainProtocol = AnswerProtocol.getAnswers().get(getEvent(json));

            if(mainProtocol != null){
                result = mainProtocol.formatAnswer(getContext(), json, getInterfaces());
            }

            return result;
        }

        private String getEvent(JsonObject json){
            return JsonFunctions.getString(json, "event");
        }

        /**
         * ErrorMessages receives the shared client, so the code is stored on it first. The
         * callbacks are posted to the main thread, while reset() is called right away without
         * waiting for them.
         */
        private void onPostExecute(final int result){
            StaticVariables.getClient().setResult(result);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(result == 0){
                        if(getInterfaces().getSocketClientActions() != null){
                            getInterfaces().getSocketClientActions().onPositiveResult();
                        }
                    }else {
                        // Codes 6, 11 and 20 are always shown, and other failures only when the
                        // client was built with showError. For example, code 1 with showError
                        // false shows nothing but still calls onNegativeResult.
                        if (isShowError() || !isIgnoredErrors(result)) {
                            ErrorMessages.showErrorMessage(getContext(), StaticVariables.getClient());
                        }

                        if(getInterfaces().getSocketClientActions() != null) {
                            // The argument passed is always 0, whatever the failure code.
                            getInterfaces().getSocketClientActions().onNegativeResult(0);
                        }
                    }
                }
            });

            TCPClient.this.reset();
        }

        /**
         * Every code except 6, 11 and 20 counts as ignorable, including 0 and the unknown-answer
         * code 1.
         */
        private boolean isIgnoredErrors(int result) {
            boolean isIgnoredError = false;

            if(result != 6 && result != 11 && result != 20){
                isIgnoredError = true;
            }

            return isIgnoredError;
        }

        public class RequestSender extends com.prilevel.androidtools.network.TCPClient<String, String, TCPClient.TCPListener.RequestSender>.TCPListener<BufferedReader, BufferedWriter>.RequestSender {

            RequestSender(final String requests){
                super(requests);
            }

            /**
             * The head of _requests is dropped only after a successful write and flush, so a
             * failed send leaves it queued.
             */
            @Override
            protected void sendRequests(String requests) {
                try {
                    Logger.d(TCPClient.TAG, "Sent: " + requests);
                    _out.write(requests + "\r\n");
                    _out.flush();
                    _requests.remove(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Makes the base class run this subclass's listener, with the DNS lookup, TLS setup and answer
     * handling above.
     */
    @Override
    protected com.prilevel.androidtools.network.TCPClient<String, String, TCPListener.RequestSender>.TCPListener<BufferedReader, BufferedWriter> getTcpListener() {
        return new TCPListener();
    }

    /**
     * The constructors only accept SocketClientInterfaces, so the base value always has this type.
     */
    @Override
    public SocketClientInterfaces getInterfaces() {
        return (SocketClientInterfaces) super.getInterfaces();
    }

    /**
     * Adds order and most-popular-address callbacks to the base set. The whole object is handed to
     * each protocol handler in formatAnswer.
     */
    public static class SocketClientInterfaces extends com.prilevel.androidtools.network.SocketClientInterfaces<String>{

        private OnOrder _onOrder;
        private OnMostPopularAddress _onMostPopularAddress;

        public OnOrder getOnOrder() {
            return _onOrder;
        }

        public void setOnOrder(OnOrder onOrder) {
            _onOrder = onOrder;
        }

        public OnMostPopularAddress getOnMostPopularAddress() {
            return _onMostPopularAddress;
        }

        public void setOnMostPopularAddress(OnMostPopularAddress onMostPopularAddress) {
            _onMostPopularAddress = onMostPopularAddress;
        }
    }
}
