/*
 * Stand-in for the internet as the app probes it: Utils.wifiChecker opens http://www.google.com/
 * and counts a 200 (or 503) as online. Runs and tests point the JVM's http.proxyHost and
 * http.proxyPort at this responder, which answers every HTTP request with 200 and a small page.
 * Without those properties the probe fails and the app reports offline, as it should.
 */
package internet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class Responder {

    private static ServerSocket server;

    private Responder() {
    }

    /** Starts the responder on 127.0.0.1 (once per JVM) and returns its port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            final ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread("internet-responder") {
                @Override
                public void run() {
                    while (true) {
                        try {
                            final Socket client = s.accept();
                            Thread t = new Thread("internet-responder-client") {
                                @Override
                                public void run() {
                                    answer(client);
                                }
                            };
                            t.setDaemon(true);
                            t.start();
                        } catch (IOException e) {
                            return;
                        }
                    }
                }
            };
            accept.setDaemon(true);
            accept.start();
            server = s;
        }
        return server.getLocalPort();
    }

    private static void answer(Socket client) {
        try {
            client.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine(); // e.g. "GET http://www.google.com/ HTTP/1.1"
            int length = 0;
            while (line != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
                line = in.readLine();
            }
            for (int i = 0; i < length && in.read() >= 0; i++) {
                // the request body is read and dropped
            }
            byte[] body = "<html><body>online</body></html>".getBytes(StandardCharsets.US_ASCII);
            String head = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n";
            OutputStream out = client.getOutputStream();
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // a broken request gets no answer
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
    }
}
