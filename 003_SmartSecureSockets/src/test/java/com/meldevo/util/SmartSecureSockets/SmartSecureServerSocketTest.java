/*
 * Runs SmartSecureServerSocket end to end over loopback, with a JKS store that BeforeAll generates
 * using the platform keytool and that holds the keys secure and compat. Two helpers build the two
 * kinds of client. connect does an ordinary TLS handshake, which the server answers with the
 * compat key when one is configured. connectSmartSecure follows the SmartSecure exchange and ends
 * up with the secure key. acceptAside runs accept off the test thread, so the test can connect
 * meanwhile and wait on the future with a timeout; the later tests call the key manager, trust
 * manager, socket impl and semaphore directly.
 */
package com.meldevo.util.SmartSecureSockets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.util.MD5;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketOptions;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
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
     * A relative path, so the store is created in the working directory and every factory here
     * opens it by this name.
     */
    private static final String KEY_STORE = "smartsecure.jks";
    /**
     * Used both as the store password and as the key password, as the keytool call below does.
     */
    private static final String PASSWORD = "changeit";
    /**
     * The secret the server is built with; the SmartSecure client checks the server's proof
     * against it.
     */
    private static final String SECRET = "s3cret";

    /** A JKS store with the key entries "secure" and "compat", made in the working directory. */
    @BeforeAll
    static void makeKeyStore() throws Exception {
        // SmartSecure clients negotiate an export cipher on TLSv1, which Java disables by default
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        // The file is deleted first, because keytool -genkeypair fails when an alias already
        // exists in the store.
        Files.deleteIfExists(Path.of(KEY_STORE));
        for (String alias : new String[] { "secure", "compat" }) {
            // Uses the keytool of the running JVM, so the store it writes is the format this JVM
            // loads.
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-storetype", "JKS", "-keystore", KEY_STORE, "-storepass", PASSWORD,
                    "-keypass", PASSWORD, "-keyalg", "RSA", "-alias", alias, "-dname", "CN=" + alias)
                    .inheritIO().start();
            // A nonzero exit fails the setup before any test runs.
            assertEquals(0, keytool.waitFor());
        }
    }

    /** A TLS client socket, not yet handshaken, that trusts any server. */
    private static SSLSocket open(int port) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Every trust check is empty, so the client accepts any certificate and each test inspects
        // it itself.
        context.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port);
        // The ten-second read timeout stops a silent server from hanging a test; the -1 checks
        // rely on the server closing well within it.
        socket.setSoTimeout(10_000);
        return socket;
    }

    /** An ordinary TLS client. */
    private static SSLSocket connect(int port) throws Exception {
        SSLSocket socket = open(port);
        socket.startHandshake();
        return socket;
    }

    private static byte[] digest(byte[] data, String secret) {
        // Computes MD5 over the data followed by the secret's text, giving the 16 bytes that match
        // the proof length read below.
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
        client.setEnabledProtocols(new String[] { "TLSv1" });
        // Offering only this anonymous suite means the first handshake carries no certificate, so
        // the server has to send it in the stream.
        client.setEnabledCipherSuites(new String[] { "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5" });
        client.startHandshake();
        DataInputStream in = new DataInputStream(client.getInputStream());
        // The certificate arrives length-prefixed: a four-byte big-endian int, then that many
        // bytes.
        byte[] cert = new byte[in.readInt()];
        in.readFully(cert);
        byte[] proof = new byte[16];
        in.readFully(proof);
        // The proof must equal MD5 over the certificate and SECRET; any mismatch fails here.
        assertArrayEquals(digest(cert, SECRET), proof);
        // A second handshake on the same socket switches to an RSA suite, and the certificate it
        // presents is compared with the streamed one below.
        client.setEnabledCipherSuites(new String[] { "TLS_RSA_WITH_AES_128_CBC_SHA" });
        client.startHandshake();
        // The server writes one byte after the renegotiation; the test requires the value 37 and
        // replies with a single zero byte.
        assertEquals(37, in.read());
        client.getOutputStream().write(0);
        client.getOutputStream().flush();
        assertArrayEquals(cert, client.getSession().getPeerCertificates()[0].getEncoded());
        if (challengeSecret != null) {
            // Eight fixed bytes come first, then a 16-byte nonce; the reply is MD5 over the nonce
            // and challengeSecret.
            byte[] magic = new byte[8];
            in.readFully(magic);
            assertArrayEquals(new byte[] { 34, 59, -62, 100, 13, -88, -41, 29 }, magic);
            byte[] nonce = new byte[16];
            in.readFully(nonce);
            client.getOutputStream().write(digest(nonce, challengeSecret));
            client.getOutputStream().flush();
        }
        return client;
    }

    private static String commonName(SSLSocket socket) throws Exception {
        // Returns the subject of the certificate the server presented, such as CN=compat, which
        // shows the alias the key manager chose.
        return ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
    }

    private static CompletableFuture<Socket> acceptAside(SmartSecureServerSocket server) {
        // accept runs on the common pool; an IOException is wrapped in UncheckedIOException and
        // again by the future, so assertions take getCause twice to reach it.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return server.accept();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Test
    void acceptsABackwardsCompatibleConnection() throws Exception {
        SmartSecureServerSocketFactory factory = new SmartSecureServerSocketFactory(KEY_STORE, PASSWORD, "secure", "compat", SECRET, false);
        // Port 0 binds a free port, which the client reads back through getLocalPort.
        SmartSecureServerSocket server = factory.createServerSocket(0);
        CompletableFuture<Socket> accepted = acceptAside(server);
        try (SSLSocket client = connect(server.getLocalPort())) {
            // A plain client receives the compat certificate.
            assertEquals("CN=compat", commonName(client));
            SmartSecureSocket socket = (SmartSecureSocket) accepted.get(10, TimeUnit.SECONDS);
            // A backwards compatible connection is accepted with the secure flag off.
            assertFalse(socket.isSecure());
            assertEquals(client.getLocalPort(), socket.getPort());

            client.getOutputStream().write("ping\n".getBytes(StandardCharsets.UTF_8));
            client.getOutputStream().flush();
            assertEquals("ping", new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
            socket.getOutputStream().write("pong\n".getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
            assertEquals("pong", new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine());
            // Closing the accepted wrapper closes the TLS connection under it, so the client reads
            // end of stream.
            socket.close();
            assertEquals(-1, client.getInputStream().read());
        } finally {
            server.close();
        }
    }

    @Test
    void withoutABackwardsCompatibleKeyTheConnectionIsClosed() throws Exception {
        // With a null compat alias, backwards compatible connections are turned off.
        SmartSecureServerSocketFactory factory = new SmartSecureServerSocketFactory(KEY_STORE, PASSWORD, "secure", null, SECRET, false);
        SmartSecureServerSocket server = factory.createServerSocket(0);
        CompletableFuture<Socket> accepted = acceptAside(server);
        try (SSLSocket client = connect(server.getLocalPort())) {
            assertEquals("CN=secure", commonName(client));
            // The handshake completes with the secure key, then the server closes the connection,
            // which the client sees as -1.
            assertEquals(-1, client.getInputStream().read());
        }
        // The refused connection never reaches accept, so it is still waiting after 500 ms.
        assertThrows(TimeoutException.class, () -> accepted.get(500, TimeUnit.MILLISECONDS));
        server.close();
        // Closing the server ends the pending accept with an IOException.
        ExecutionException failure = assertThrows(ExecutionException.class, () -> accepted.get(10, TimeUnit.SECONDS));
        assertInstanceOf(IOException.class, failure.getCause().getCause());
    }

    @Test
    void acceptsASmartSecureConnection() throws Exception {
        SmartSecureServerSocketFactory factory = new SmartSecureServerSocketFactory(KEY_STORE, PASSWORD, "secure", "compat", SECRET, false);
        SmartSecureServerSocket server = factory.createServerSocket(0);
        CompletableFuture<Socket> accepted = acceptAside(server);
        try (SSLSocket client = connectSmartSecure(server.getLocalPort(), null)) {
            assertEquals("CN=secure", commonName(client));
            SmartSecureSocket socket = (SmartSecureSocket) accepted.get(10, TimeUnit.SECONDS);
            assertTrue(socket.isSecure());
            client.getOutputStream().write("ping\n".getBytes(StandardCharsets.UTF_8));
            client.getOutputStream().flush();
            assertEquals("ping", new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
        } finally {
            server.close();
        }
    }

    @Test
    void challengeNeedsTheSharedSecretInTime() throws Exception {
        // challenge is true, so a SmartSecure client must also answer the nonce.
        SmartSecureServerSocketFactory factory = new SmartSecureServerSocketFactory(KEY_STORE, PASSWORD, "secure", "compat", SECRET, true);
        SmartSecureServerSocket server = factory.createServerSocket(0);
        CompletableFuture<Socket> accepted = acceptAside(server);
        try {
            // a wrong answer, or none within five seconds, closes the connection
            for (String wrong : new String[] { "wrong", null }) {
                try (SSLSocket client = connectSmartSecure(server.getLocalPort(), wrong)) {
                    if (wrong == null) {
                        // With no answer, the client first drains the 24 bytes of magic and nonce
                        // that connectSmartSecure skipped, then waits for the server to give up.
                        assertEquals(24, client.getInputStream().readNBytes(24).length);
                    }
                    assertEquals(-1, client.getInputStream().read());
                }
            }
            // Neither failed attempt was handed to accept.
            assertFalse(accepted.isDone());
            try (SSLSocket client = connectSmartSecure(server.getLocalPort(), SECRET)) {
                SmartSecureSocket socket = (SmartSecureSocket) accepted.get(10, TimeUnit.SECONDS);
                assertTrue(socket.isSecure());
                assertEquals(client.getLocalPort(), socket.getPort());
                // The socket handed out carries no read timeout from the challenge wait.
                assertEquals(0, socket.getSoTimeout());
            }
        } finally {
            server.close();
        }
    }

    @Test
    void aConnectionVerifiedWhileNoAcceptWaitsIsReturnedByTheNextAccept() throws Exception {
        SmartSecureServerSocketFactory factory = new SmartSecureServerSocketFactory(KEY_STORE, PASSWORD, "secure", "compat", SECRET, false);
        SmartSecureServerSocket server = factory.createServerSocket(0);
        CompletableFuture<Socket> first = acceptAside(server);
        try (SSLSocket a = connect(server.getLocalPort())) {
            assertEquals(a.getLocalPort(), first.get(10, TimeUnit.SECONDS).getPort());
            try (SSLSocket b = connect(server.getLocalPort())) {
                // Polls the package-private field for up to 200 times 50 ms until b's socket is
                // parked, so the next accept must return that parked socket instead of waiting.
                for (int i = 0; server.theVerifiedSocket == null && i < 200; i++) {
                    Thread.sleep(50);
                }
                assertEquals(b.getLocalPort(), acceptAside(server).get(10, TimeUnit.SECONDS).getPort());
            }
            CompletableFuture<Socket> third = acceptAside(server);
            // With nothing parked, a third accept blocks.
            assertThrows(TimeoutException.class, () -> third.get(500, TimeUnit.MILLISECONDS));
            server.close();
            ExecutionException failure = assertThrows(ExecutionException.class, () -> third.get(10, TimeUnit.SECONDS));
            assertInstanceOf(IOException.class, failure.getCause().getCause());
        } finally {
            server.close();
        }
    }

    @Test
    void keyManagerChoosesTheSecureKeyForMarkedSockets() throws Exception {
        // Turning every debug flag on also runs the tracing branches; they are static, so finally
        // turns them off again for the other tests.
        M11Debug.Invocations = M11Debug.IO = M11Debug.Verbose = true;
        try {
            SmartSecureKeyManager both = new SmartSecureKeyManager(KEY_STORE, PASSWORD, "secure", "compat");
            Socket marked = new Socket();
            Socket other = new Socket();
            // A marked socket gets the secure alias, while an unmarked one gets compat.
            both.useSecureCert(marked);
            assertEquals("secure", both.chooseServerAlias("RSA", null, marked));
            assertEquals("compat", both.chooseServerAlias("RSA", null, other));

            SmartSecureKeyManager secureOnly = new SmartSecureKeyManager(KEY_STORE, PASSWORD, "secure", null);
            // Without a compat alias every socket gets secure, and there is no backwards
            // compatible certificate.
            assertEquals("secure", secureOnly.chooseServerAlias("RSA", null, other));
            assertNull(secureOnly.getBackwardsCompatibleCert());

            // An alias missing from the store fails construction, whether it is the secure alias
            // or the compat one.
            assertThrows(SSLException.class, () -> new SmartSecureKeyManager(KEY_STORE, PASSWORD, "missing", null));
            assertThrows(SSLException.class, () -> new SmartSecureKeyManager(KEY_STORE, PASSWORD, "secure", "missing"));
        } finally {
            M11Debug.Invocations = M11Debug.IO = M11Debug.Verbose = false;
        }
    }

    @Test
    void trustManagerTrustsOnlyInstalledCertificates() throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        // A null password loads a JKS store without the integrity check, and its certificate
        // entries can still be read.
        store.load(Files.newInputStream(Path.of(KEY_STORE)), null);
        X509Certificate[] chain = { (X509Certificate) store.getCertificate("secure") };

        // With a null trust file the manager starts empty and rejects every chain until a
        // certificate is installed.
        SmartSecureTrustManager trust = new SmartSecureTrustManager(null);
        assertThrows(CertificateException.class, () -> trust.checkServerTrusted(chain, "RSA"));
        trust.installCertificate(chain[0]);
        trust.checkServerTrusted(chain, "RSA");
        trust.checkClientTrusted(chain, "RSA");
        // The accepted issuers are exactly the one installed certificate.
        assertArrayEquals(chain, trust.getAcceptedIssuers());
        // a trust file that does not exist yet starts empty too, and takes certificates
        SmartSecureTrustManager fresh = new SmartSecureTrustManager("absent.jks");
        assertEquals(0, fresh.getAcceptedIssuers().length);
        fresh.installCertificate(chain[0]);
    }

    @Test
    void socketOptionsReachTheSslSocketAndTheSemaphoreLocks() throws Exception {
        // An unconnected socket from the default context is enough to see whether options reach
        // the SSL socket.
        SSLSocket ssl = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket();
        SmartSecureSocketImpl impl = new SmartSecureSocketImpl(ssl);
        impl.setOption(SocketOptions.SO_TIMEOUT, 1234);
        impl.setOption(SocketOptions.TCP_NODELAY, Boolean.TRUE);
        impl.setOption(SocketOptions.SO_LINGER, 0);
        assertEquals(1234, ssl.getSoTimeout());
        assertTrue(ssl.getTcpNoDelay());
        // Setting linger to 0 reads back as -1, the value getSoLinger uses when linger is off.
        assertEquals(-1, impl.getOption(SocketOptions.SO_LINGER));
        // IP_TOS is not passed through and raises SocketException, and listen raises IOException.
        assertThrows(SocketException.class, () -> impl.setOption(SocketOptions.IP_TOS, 1));
        assertThrows(IOException.class, () -> impl.listen(1));
        impl.close();
        // Closing the impl closes the wrapped SSL socket.
        assertTrue(ssl.isClosed());

        // Instance returns one shared object, so the lock states are global; every lock taken
        // below is released again.
        CreateSocketSemaphore semaphore = CreateSocketSemaphore.Instance();
        assertSame(semaphore, CreateSocketSemaphore.Instance());
        semaphore.Lock(CreateSocketSemaphore.kClientSocket);
        assertTrue(semaphore.IsLocked(CreateSocketSemaphore.kClientSocket));
        assertFalse(semaphore.IsLocked(CreateSocketSemaphore.kServerSocket));
        semaphore.Lock(CreateSocketSemaphore.kServerSocket);
        // The client lock and the server lock are independent: releasing one leaves the other
        // held.
        semaphore.Release(CreateSocketSemaphore.kClientSocket);
        assertFalse(semaphore.IsLocked(CreateSocketSemaphore.kClientSocket));
        assertTrue(semaphore.IsLocked(CreateSocketSemaphore.kServerSocket));
        semaphore.Release(CreateSocketSemaphore.kServerSocket);
        assertFalse(semaphore.IsLocked(CreateSocketSemaphore.kServerSocket));
    }
}
