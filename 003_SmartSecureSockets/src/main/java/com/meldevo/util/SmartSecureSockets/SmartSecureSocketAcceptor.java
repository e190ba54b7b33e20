package com.meldevo.util.SmartSecureSockets;

import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * Started by SmartSecureServerSocket.accept: accepts connections and verifies each on a thread
 * of its own, handing the first verified socket back to the server socket. It ends when it is
 * interrupted or when the server socket closes.
 */
class SmartSecureSocketAcceptor implements Runnable, ISocketVerifier {
    private SmartSecureServerSocket theSSServerSocket;

    SmartSecureSocketAcceptor(SmartSecureServerSocket ssServerSocket) {
        theSSServerSocket = ssServerSocket;
    }

    public void run() {
        try {
            if (M11Debug.Invocations) M11Debug.enter(this);
            // A connection accepted after an interrupt is still verified; the next accept() returns it.
            while (!Thread.currentThread().isInterrupted()) {
                SSLSocket socket = (SSLSocket) theSSServerSocket.getSSLServerSocket().accept();
                new Thread(new SmartSecureSocketVerifier(theSSServerSocket, socket, this)).start();
            }
        } catch (IOException e) {
            if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, e, "Server socket closed, acceptor ends");
        } finally {
            if (M11Debug.Invocations) M11Debug.exit(this);
        }
    }

    public void socketVerified(boolean success, Socket socket, InetAddress clientName) {
        if (success) {
            theSSServerSocket.acceptVerified(socket);
        } else if (M11Debug.IO) {
            M11Debug.log(M11Debug.kSeverityIO, clientName, "Connection not verified");
        }
    }
}
