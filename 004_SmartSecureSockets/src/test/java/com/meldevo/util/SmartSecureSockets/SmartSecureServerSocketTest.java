/*
 * Builds one JKS store with keytool before all tests, then runs servers from
 * SmartSecureServerSocketFactory with each accept on a separate pool thread. Two kinds of client
 * drive them: a plain TLS client that takes the backwards compatible path, and a hand-built
 * SmartSecure client that runs two handshakes and reads the server's proof and challenge. The
 * tests check which certificate each client sees, isSecure on the accepted socket, the challenge
 * and its timing, and that stalled or rejected clients never reach accept. Two tests check the key
 * manager's alias choice and the socket semaphore directly.
 */
package com.meldevo.util.SmartSecureSockets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.util.MD5;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmartSecureServerSocketTest {

    /**
     * Relative to the working directory, so every test and the factory read the same file that
     * makeKeyStore writes.
     */
    private static final String KEY_STORE = "smartsecure.jks";
    private static final String PASSWORD = "changeit";
    /**
     * The SmartSecure client checks the server's proof with this value, so it must equal the
     * secret handed to the factory.
     */
    private static final String SECRET = "s3cret";
    /** the common pool may have a single thread, too few for a server and its client */
    private static final ExecutorService aside = Executors.newCachedThreadPool();

    /** A JKS store with the key entries "secure" and "compat", made in the working directory. */
    @BeforeAll
    static void makeKeyStore() throws Exception {
        // SmartSecure clients negotiate an export cipher on TLSv1, which Java disables by default
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        // Deleting first makes each run create both entries in a new store instead of adding to
        // one left by an earlier run.
        Files.deleteIfExists(Path.of(KEY_STORE));
        for (String alias : new String[] { "secure", "compat" }) {
            // keytool is taken from the running JDK's java.home, and inheritIO shows its output; a
            // non-zero exit fails setup before any test runs.
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-storetype", "JKS", "-keystore", KEY_STORE, "-storepass", PASSWORD,
                    "-keypass", PASSWORD, "-keyalg", "RSA", "-alias", alias, "-dname", "CN=" + alias)
                    .inheritIO().start();
            assertEquals(0, keytool.waitFor());
        }
    }

    /** A TLS client socket, not yet handshaken, that trusts any server. */
    private static SSLSocket open(int port) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        // createSocket only connects; the handshake starts on startHandshake or the first read or
        // write, which lets callers change protocols and suites first.
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port);
        // Ten seconds bounds every client read, so a server that never answers fails the test
        // instead of hanging it.
        socket.setSoTimeout(10_000);
        return socket;
    }

    /** An ordinary TLS client that reports the name on the server's certificate. */
    private static String connectAndRead(int port, String line, String[] answer) throws Exception {
        try (SSLSocket client = open(port)) {
            client.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            client.getOutputStream().flush();
            // readLine returns null when the server closes without writing, which the test without
            // a backwards compatible key relies on.
            answer[0] = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // The write has already run the handshake, so the session's peer certificates are
            // there to read.
            return commonName(client);
        }
    }

    private static String commonName(SSLSocket socket) throws Exception {
        // Element zero of the peer chain is the server's own certificate, and getName gives the
        // RFC 2253 form, such as "CN=secure".
        return ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
    }

    /**
     * Hashes the data followed by the secret; connectSmartSecure compares it with the server's
     * 16-byte proof and also sends it as the challenge answer.
     */
    private static byte[] digest(byte[] data, String secret) {
        MD5 md5 = new MD5();
        md5.Update(data);
        md5.Update(secret);
        return md5.Final();
    }

    /**
     * A SmartSecure client: it negotiates the unauthenticated cipher on TLSv1, reads the certificate
     * and the proof that the server holds the shared secret, renegotiates to an RSA suite, reads the
     * byte the server writes after the handshake and writes one back. With a secret it reads the
     * challenge and answers it with that secret.
     */
    private static SSLSocket connectSmartSecure(int port, String challengeSecret) throws Exception {
        SSLSocket client = open(port);
        // This first handshake is limited to TLSv1 and one anonymous export suite, which works
        // only because makeKeyStore cleared the disabled algorithms.
        client.setEnabledProtocols(new String[] { "TLSv1" });
        client.setEnabledCipherSuites(new String[] { "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5" });
        client.startHandshake();
        DataInputStream in = new DataInputStream(client.getInputStream());
        // The server sends a 4-byte big-endian length and then that many certificate bytes; a
        // length of 800, for example, reads 800 bytes.
        byte[] cert = new byte[in.readInt()];
        in.readFully(cert);
        byte[] proof = new byte[16];
        in.readFully(proof);
        assertArrayEquals(digest(cert, SECRET), proof);
        client.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA" });
        client.startHandshake();
        // The byte the server writes after the handshake is read before the client writes its own
        // byte back, in the order the server expects.
        assertEquals(0x25, in.read());
        client.getOutputStream().write(0);
        client.getOutputStream().flush();
        assertArrayEquals(cert, client.getSession().getPeerCertificates()[0].getEncoded());
        // With a null secret the client reads nothing more, which lets the challenge test stay
        // silent and make the server time out.
        if (challengeSecret != null) {
            byte[] magic = new byte[8];
            in.readFully(magic);
            // The challenge opens with these eight fixed bytes, and any other value fails here.
            assertArrayEquals(new byte[] { 0x22, 0x3b, (byte) 0xc2, 0x64, 0x0d, (byte) 0xa8, (byte) 0xd7, 0x1d }, magic);
            byte[] nonce = new byte[16];
            in.readFully(nonce);
            // The answer is the 16-byte digest of the nonce and the secret, so a wrong secret
            // sends a different answer.
            client.getOutputStream().write(digest(nonce, challengeSecret));
            client.getOutputStream().flush();
        }
        return client;
    }

    /**
     * The IOException is wrapped in a RuntimeException, so a failed accept shows up as an
     * ExecutionException whose cause's cause is the IOException.
     */
    private static CompletableFuture<Socket> acceptAside(SmartSecureServerSocket server) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return server.accept();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, aside);
    }

    @Test
    void acceptsABackwardsCompatibleConnection() throws Exception {
        // Debug tracing is turned on only until the accept returns, so the accept path runs once
        // with the flags set.
        M11Debug.Invocations = M11Debug.IO = true;
        SmartSecureServerSocket server = new SmartSecureServerSocketFactory(KEY_STORE, PASSWORD, "secure", "compat", SECRET, false)
                .createServerSocket(0);
        CompletableFuture<Socket> accepted = acceptAside(server);
        String[] answer = new String[1];
        // The client runs on the pool because connectAndRead blocks in readLine until the server
        // thread below writes its answer.
        CompletableFuture<String> client = CompletableFuture.supplyAsync(() -> {
            try {
                return connectAndRead(server.getLocalPort(), "ping", answer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, aside);
        try (SmartSecureSocket socket = (SmartSecureSocket) accepted.get(10, TimeUnit.SECONDS)) {
            M11Debug.Invocations = M11Debug.IO = false;
            assertFalse(socket.isSecure());
            assertEquals("ping", new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
            socket.getOutputStream().write("pong\n".getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            // the client's close waits for the server's
            socket.close();
            assertEquals("CN=compat", client.get(10, TimeUnit.SECONDS));
            assertEquals("pong", answer[0]);
        } finally {
            server.close();
        }
    }

    @Test
    void acceptsASmartSecureConnection() throws Exception {
        SmartSecureServerSocket server = new SmartSecureServerSocketFactory(KEY_STORE, PASSWORD, "secure", "compat", SECRET, false)
                .createServerSocket(0);
        CompletableFuture<Socket> accepted = acceptAside(server);
        try (SSLSocket client = connectSmartSecure(server.getLocalPort(), null)) {
            long connected = System.nanoTime();
            SmartSecureSocket socket = (SmartSecureSocket) accepted.get(10, TimeUnit.SECONDS);
            // the server does not wait out its four-second handshake timeout
            assertTrue(System.nanoTime() - connected < TimeUnit.SECONDS.toNanos(3));
            // The certificate from the second handshake carries the secure key, not the compat
            // one.
            assertEquals("CN=secure", commonName(client));
            assertTrue(socket.isSecure());
            // After the SmartSecure exchange, application data reaches the accepted socket's
            // stream.
            client.getOutputStream().write("ping\n".getBytes(StandardCharsets.UTF_8));
            client.getOutputStream().flush();
            assertEquals("ping", new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
        } finally {
            server.close();
        }
    }

    @Test
    void challengeNeedsTheSharedSecretInTime() throws Exception {
        SmartSecureServerSocket server = new SmartSecureServerSocketFactory(KEY_STORE, PASSWORD, "secure", "compat", SECRET, true)
                .createServerSocket(0);
        CompletableFuture<Socket> accepted = acceptAside(server);
        try {
            // a wrong answer, or none within five seconds, closes the connection
            for (String wrong : new String[] { "wrong", null }) {
                try (SSLSocket client = connectSmartSecure(server.getLocalPort(), wrong)) {
                    if (wrong == null) {
                        // For the silent client the 8 fixed bytes and the 16-byte nonce, 24 in
                        // all, are still unread, so they are drained before the close shows as -1.
                        assertEquals(24, client.getInputStream().readNBytes(24).length);
                    }
                    assertEquals(-1, client.getInputStream().read());
                }
            }
            // Neither rejected connection reaches accept, which is still pending for the third
            // client.
            assertFalse(accepted.isDone());
            try (SSLSocket client = connectSmartSecure(server.getLocalPort(), SECRET)) {
                SmartSecureSocket socket = (SmartSecureSocket) accepted.get(10, TimeUnit.SECONDS);
                assertTrue(socket.isSecure());
                // The accepted socket's getPort is the remote port, which is the client's local
                // port.
                assertEquals(client.getLocalPort(), socket.getPort());
                // No read timeout is left on the socket that passed the challenge.
                assertEquals(0, socket.getSoTimeout());
            }
        } finally {
            server.close();
        }
    }

    @Test
    void aSmartSecureClientThatSendsNothingDoesNotHoldUpAccept() throws Exception {
        SmartSecureServerSocket server = new SmartSecureServerSocketFactory(KEY_STORE, PASSWORD, "secure", "compat", SECRET, false)
                .createServerSocket(0);
        CompletableFuture<Socket> accepted = acceptAside(server);
        // The stalled client finishes the anonymous handshake and then goes quiet, while the
        // second client connects as plain TLS; accept must return the plain one.
        try (SSLSocket stalled = open(server.getLocalPort()); SSLSocket client = open(server.getLocalPort())) {
            stalled.setEnabledProtocols(new String[] { "TLSv1" });
            stalled.setEnabledCipherSuites(new String[] { "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5" });
            stalled.startHandshake();
            client.startHandshake();
            SmartSecureSocket socket = (SmartSecureSocket) accepted.get(10, TimeUnit.SECONDS);
            assertFalse(socket.isSecure());
            assertEquals(client.getLocalPort(), socket.getPort());
        } finally {
            server.close();
        }
    }

    @Test
    void withoutABackwardsCompatibleKeyEachConnectionIsClosed() throws Exception {
        SmartSecureServerSocket server = new SmartSecureServerSocketFactory(KEY_STORE, PASSWORD, "secure", null, SECRET, false)
                .createServerSocket(0);
        CompletableFuture<Socket> accepted = acceptAside(server);
        for (int i = 0; i < 2; i++) {
            // The answer starts as "unread", so a null afterwards proves that readLine ran and met
            // end of stream.
            String[] answer = { "unread" };
            // With no compat key, the plain client is shown the secure certificate and then closed
            // without an answer; this happens on both of the two passes.
            assertEquals("CN=secure", connectAndRead(server.getLocalPort(), "ping", answer));
            assertEquals(null, answer[0]);
        }
        // Accept is still blocked after both closed connections, and closing the server makes it
        // fail with an IOException.
        assertThrows(TimeoutException.class, () -> accepted.get(500, TimeUnit.MILLISECONDS));
        server.close();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> accepted.get(10, TimeUnit.SECONDS));
        assertInstanceOf(IOException.class, failure.getCause().getCause());
    }

    @Test
    void keyManagerChoosesTheSecureKeyForMarkedSockets() throws Exception {
        // useSecureCert marks a socket so that chooseServerAlias returns the secure alias for it
        // and the compat alias for any other. Without a compat alias, the secure alias serves
        // every socket, and an alias missing from the store fails at construction.
        SmartSecureKeyManager both = new SmartSecureKeyManager(KEY_STORE, PASSWORD, "secure", "compat");
        Socket marked = new Socket();
        Socket other = new Socket();
        both.useSecureCert(marked);
        assertEquals("secure", both.chooseServerAlias("RSA", null, marked));
        assertEquals("compat", both.chooseServerAlias("RSA", null, other));
        assertEquals("secure", new SmartSecureKeyManager(KEY_STORE, PASSWORD, "secure", null).chooseServerAlias("RSA", null, other));
        assertThrows(SSLException.class, () -> new SmartSecureKeyManager(KEY_STORE, PASSWORD, "missing", null));
        assertThrows(SSLException.class, () -> new SmartSecureKeyManager(KEY_STORE, PASSWORD, "secure", "missing"));
    }

    @Test
    void semaphoreLocksEachKindOfSocket() {
        // Instance returns one shared semaphore, and locking or releasing one kind leaves the
        // other kind as it was.
        CreateSocketSemaphore semaphore = CreateSocketSemaphore.Instance();
        semaphore.Lock(CreateSocketSemaphore.kServerSocket);
        assertTrue(semaphore.IsLocked(CreateSocketSemaphore.kServerSocket));
        assertFalse(semaphore.IsLocked(CreateSocketSemaphore.kClientSocket));
        semaphore.Lock(CreateSocketSemaphore.kClientSocket);
        semaphore.Release(CreateSocketSemaphore.kServerSocket);
        assertFalse(semaphore.IsLocked(CreateSocketSemaphore.kServerSocket));
        assertTrue(semaphore.IsLocked(CreateSocketSemaphore.kClientSocket));
    }
}
