package com.prilevel.androidtools.network;

import android.content.Context;

import com.prilevel.androidtools.R;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Socket session base. The subclass's listener connects and reads on its own thread; requests wait in
 * _requests and are written one at a time, in order, each by a RequestSender on its own thread. The
 * init request goes first, the others only after setInitialized(). Reading the answer to a request
 * sent with wait false ends the session; a kept connection is pinged when idle.
 */
public abstract class TCPClient<REQ, K, RS extends TCPClient<REQ, K, RS>.TCPListener<?, ?>.RequestSender> {

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "TCPClient timer");
        thread.setDaemon(true);
        return thread;
    });

    protected volatile boolean _isTerminated, _isConnected, _wait = true;
    protected volatile Socket _socket;
    protected final List<REQ> _requests = Collections.synchronizedList(new ArrayList<>());

    private final Context _context;
    private final SocketClientInterfaces<K> _interfaces;
    private final boolean _finish;
    private volatile boolean _showError, _isInitialized, _initPending, _finishOnAnswer;
    // Guarded by _requests: the queued requests sent with wait false (by identity), and the one
    // being written.
    private final Set<REQ> _lastRequests = Collections.newSetFromMap(new IdentityHashMap<>());
    private REQ _inFlight;
    private volatile TCPListener<?, ?> _listener;
    private volatile Thread _thread;
    private volatile ScheduledFuture<?> _ping, _pingTimeout;

    public TCPClient(Context context, SocketClientInterfaces<K> interfaces, boolean showError, boolean finish) {
        _context = context;
        _interfaces = interfaces;
        _showError = showError;
        _finish = finish;
    }

    protected abstract TCPListener<?, ?> getTcpListener();

    public Context getContext() {
        return _context;
    }

    public SocketClientInterfaces<K> getInterfaces() {
        return _interfaces;
    }

    public boolean isShowError() {
        return _showError;
    }

    public void setShowError(boolean showError) {
        _showError = showError;
    }

    public boolean isTerminated() {
        return _isTerminated;
    }

    public void startListener() {
        _wait = true;
        _listener = getTcpListener();
        _thread = new Thread(_listener);
        _thread.start();
    }

    /**
     * Ends the session for good: queued requests are dropped and the socket is closed off the
     * calling thread, which unblocks the read.
     */
    public void stopListener() {
        _isTerminated = true;
        reset();
        new Thread(this::closeSocket).start();
    }

    /**
     * Clears timers, queue and connection state; leaves _isTerminated as it is.
     */
    public void reset() {
        cancel(_ping);
        cancel(_pingTimeout);

        synchronized (_requests) {
            _requests.clear();
            _lastRequests.clear();
        }

        _isConnected = _isInitialized = _initPending = _finishOnAnswer = false;
    }

    public void setInitialized() {
        _isInitialized = true;
        sendNext();
    }

    /**
     * Polling clients (finish) end the session after the answer, the others keep the connection.
     */
    public void send(REQ request) {
        send(request, !_finish, false);
    }

    public void send(REQ request, boolean wait) {
        send(request, wait, false);
    }

    /**
     * Never blocks: queues the request (an init request ahead of the others) and starts sending.
     * A send from the listener thread, made while an answer is processed, keeps the read loop going.
     */
    public void send(REQ request, boolean wait, boolean init) {
        synchronized (_requests) {
            _requests.add(!init ? _requests.size() : !_requests.isEmpty() && _requests.get(0) == _inFlight ? 1 : 0, request);
            _initPending |= init;

            if (!wait) {
                _lastRequests.add(request);
            }

            if (Thread.currentThread() == _thread) {
                _wait = true;
            }
        }

        sendNext();
    }

    private void sendNext() {
        TCPListener<?, ?> listener = _listener;
        RS sender;

        synchronized (_requests) {
            if (_inFlight != null || _requests.isEmpty() || !_isConnected || listener == null || !(_isInitialized || _initPending)) {
                return;
            }

            _inFlight = _requests.get(0);
            _initPending = false;
            _finishOnAnswer |= _lastRequests.remove(_inFlight);
            sender = listener.getRequestSender(_inFlight);
        }

        new Thread(sender).start();
    }

    private void onRequestSent(REQ request) {
        synchronized (_requests) {
            _inFlight = null;

            // A failed write leaves the request queued until the next send or setInitialized.
            if (!_requests.isEmpty() && _requests.get(0) == request) {
                return;
            }
        }

        sendNext();
    }

    protected void closeSocket() {
        _isConnected = _isInitialized = _finishOnAnswer = false;

        try {
            if (_socket != null) {
                _socket.close();
            }
        } catch (IOException ignored) {}
    }

    /**
     * Armed right before a ping: without an answer in time the socket is closed.
     */
    protected void schedulePingTimeout() {
        cancel(_pingTimeout);
        _pingTimeout = TIMER.schedule(this::closeSocket,
                _context.getResources().getInteger(R.integer.client_socket_connect_timeout), TimeUnit.MILLISECONDS);
    }

    /**
     * Runs for every line read, before it is processed: the answer to a last request ends the read
     * loop, and the next idle ping comes half a read timeout later.
     */
    protected void stopSchedulePingTimeout() {
        cancel(_pingTimeout);
        cancel(_ping);

        if (_finishOnAnswer) {
            _finishOnAnswer = false;
            _wait = false;
        }

        _ping = TIMER.schedule(this::pingIfIdle,
                _context.getResources().getInteger(R.integer.client_socket_read_timeout) / 2, TimeUnit.MILLISECONDS);
    }

    private void pingIfIdle() {
        TCPListener<?, ?> listener = _listener;

        if (listener != null && !_isTerminated && _isConnected && _isInitialized && _wait && !_finishOnAnswer && _requests.isEmpty()) {
            listener.ping();
        }
    }

    private static void cancel(ScheduledFuture<?> future) {
        if (future != null) {
            future.cancel(false);
        }
    }

    public abstract class TCPListener<IN, OUT> implements Runnable {
        protected IN _in;
        protected OUT _out;

        protected abstract RS getRequestSender(REQ request);

        protected abstract void ping();

        public abstract class RequestSender implements Runnable {
            private final REQ _request;

            protected RequestSender(REQ request) {
                _request = request;
            }

            protected abstract void sendRequests(REQ request);

            @Override
            public void run() {
                sendRequests(_request);
                onRequestSent(_request);
            }
        }
    }
}
