package com.cynorio.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * TLS sockets for DefaultHttpClient from the platform's default SSL context (its trust store,
 * javax.net.ssl.trustStore where the JDK is the platform), checking the host name against the
 * certificate (subject alternative names, else the common name) during the handshake.
 * It stands in for org.apache.http.conn.ssl.SSLSocketFactory, whose platform copy (the one
 * Android's framework carries) does not fit httpclient 4.5's connection operator.
 */
public class HttpsSocketFactory implements SchemeLayeredSocketFactory {

    private final SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public Socket createSocket(HttpParams params) throws IOException {
        return new Socket();
    }

    @Override
    public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                HttpParams params) throws IOException {
        Socket plainSocket = socket != null ? socket : createSocket(params);
        if (localAddress != null) {
            plainSocket.bind(localAddress);
        }
        try {
            plainSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            plainSocket.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
        } catch (SocketTimeoutException e) {
            plainSocket.close();
            throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
        }

        String hostName = remoteAddress instanceof HttpInetSocketAddress
                ? ((HttpInetSocketAddress) remoteAddress).getHttpHost().getHostName()
                : remoteAddress.getHostName();
        return createLayeredSocket(plainSocket, hostName, remoteAddress.getPort(), params);
    }

    @Override
    public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, target, port, true);
        SSLParameters sslParameters = sslSocket.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(sslParameters);
        try {
            sslSocket.startHandshake();
        } catch (IOException e) {
            sslSocket.close();
            throw e;
        }
        return sslSocket;
    }

    @Override
    public boolean isSecure(Socket socket) {
        return socket instanceof SSLSocket;
    }
}
