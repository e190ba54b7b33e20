import com.meldevo.util.SmartSecureSockets.SmartSecureServerSocket;
import com.meldevo.util.SmartSecureSockets.SmartSecureServerSocketFactory;
import com.meldevo.util.SmartSecureSockets.SmartSecureSocket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Example of a SmartSecure server, for 003_SmartSecureSockets and 004_SmartSecureSockets alike:
 * it accepts one connection, prints whether it is secure and the line it reads, and echoes the
 * line back. A backwards compatible alias of "-" turns backwards compatible connections off.
 */
public class SmartSecureServerExample {
    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.out.println("Params: <key store> <password> <secure alias> <backwards compatible alias | -> <shared secret> <port>");
            return;
        }
        String backwardsCompatibleAlias = "-".equals(args[3]) ? null : args[3];
        SmartSecureServerSocketFactory factory = new SmartSecureServerSocketFactory(
                args[0], args[1], args[2], backwardsCompatibleAlias, args[4], false);
        SmartSecureServerSocket server = factory.createServerSocket(Integer.parseInt(args[5]));
        System.out.println("Listening on port " + server.getLocalPort());

        SmartSecureSocket socket = (SmartSecureSocket) server.accept();
        System.out.println("Accepted " + socket.getInetAddress() + ", secure: " + socket.isSecure());
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String line = in.readLine();
        System.out.println("Read: " + line);
        OutputStream out = socket.getOutputStream();
        out.write(("echo " + line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        socket.close();
        server.close();
    }
}
