/*
 * Callback reporting whether an accepted socket passed verification, with the peer's address.
 */
package com.meldevo.util.SmartSecureSockets;

import java.net.InetAddress;
import java.net.Socket;

public interface ISocketVerifier {
    public void socketVerified(boolean success, Socket socket, 
                               InetAddress clientName);
}
