package com.meldevo.util.SmartSecureSockets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.debug.M11Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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

    private static final String KEY_STORE = "smartsecure.jks";
    private static final String PASSWORD = "changeit";
    /** the common pool may have a single thread, too few for a server and its client */
    private static final ExecutorService aside = Executors.newCachedThreadPool();

    /** A JKS store with the key entries "secure" and "compat", made in the working directory. */
    @BeforeAll
    static void makeKeyStore() throws Exception {
        Files.deleteIfExists(Path.of(KEY_STORE));
        for (String alias : new String[] { "secure", "compat" }) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-storetype", "JKS", "-keystore", KEY_STORE, "-storepass", PASSWORD,
                    "-keypass", PASSWORD, "-keyalg", "RSA", "-alias", alias, "-dname", "CN=" + alias)
                    .inheritIO().start();
            assertEquals(0, keytool.waitFor());
        }
    }

    /** An ordinary TLS client that trusts any server and reports the name on its certificate. */
    private static String connectAndRead(int port, String line, String[] answer) throws Exception {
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
        try (SSLSocket client = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
            client.setSoTimeout(10_000);
            client.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            client.getOutputStream().flush();
            answer[0] = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)).readLine();
            return ((X509Certificate) client.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
        }
    }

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
        M11Debug.Invocations = M11Debug.IO = true;
        SmartSecureServerSocket server = new SmartSecureServerSocketFactory(KEY_STORE, PASSWORD, "secure", "compat", "s3cret", false)
                .createServerSocket(0);
        CompletableFuture<Socket> accepted = acceptAside(server);
        String[] answer = new String[1];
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
    void withoutABackwardsCompatibleKeyEachConnectionIsClosed() throws Exception {
        SmartSecureServerSocket server = new SmartSecureServerSocketFactory(KEY_STORE, PASSWORD, "secure", null, "s3cret", false)
                .createServerSocket(0);
        CompletableFuture<Socket> accepted = acceptAside(server);
        for (int i = 0; i < 2; i++) {
            String[] answer = { "unread" };
            assertEquals("CN=secure", connectAndRead(server.getLocalPort(), "ping", answer));
            assertEquals(null, answer[0]);
        }
        assertThrows(TimeoutException.class, () -> accepted.get(500, TimeUnit.MILLISECONDS));
        server.close();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> accepted.get(10, TimeUnit.SECONDS));
        assertInstanceOf(IOException.class, failure.getCause().getCause());
    }

    @Test
    void keyManagerChoosesTheSecureKeyForMarkedSockets() throws Exception {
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
