/*
 * Runs a plain HTTP forward proxy bound to Constants.PROXY_HOST and PROXY_PORT for as long as the
 * service lives. onCreate opens the listening socket and starts an accept thread that gives each
 * client its own relay thread. onDestroy closes the socket, which ends the accept loop. relay
 * reads the request head, connects to the host it names and pumps bytes both ways until either
 * side closes. CONNECT requests become tunnels that pass bytes unchanged, and other requests are
 * rewritten to origin form with Connection: close.
 */
package com.torvolix.kavach.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.torvolix.kavach.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * A local HTTP proxy on Constants.PROXY_HOST:PROXY_PORT while the service runs: each client's
 * request goes to the host it names and the answer comes back; CONNECT opens a tunnel.
 */
public class ProxyService extends Service {

    private static final String TAG = ProxyService.class.getSimpleName();

    private ServerSocket serverSocket;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The backlog is 50, and binding to the configured host address limits which
            // interfaces accept connections. If binding fails, the service keeps running with no
            // listener and serverSocket stays null.
            serverSocket = new ServerSocket(Constants.PROXY_PORT, 50,
                    InetAddress.getByName(Constants.PROXY_HOST));
        } catch (IOException e) {
            Log.e(TAG, "cannot listen on " + Constants.PROXY_PORT, e);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // Once onDestroy closes the socket, accept throws, the catch logs it, and isClosed
                // ends the loop. Other accept errors just loop again.
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket client = serverSocket.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                relay(client);
                            }
                        }).start();
                    } catch (IOException e) {
                        Log.i(TAG, "stopped listening");
                    }
                }
            }
        }, TAG).start();
    }

    @Override
    public void onDestroy() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void relay(Socket client) {
        Socket server = null;
        try {
            InputStream fromClient = client.getInputStream();
            // Splitting on CRLF puts the request line first and then one header per entry, because
            // split drops the trailing empty entries. A client that closes at once gives a head of
            // [""], so requestLine[1] throws and the catch below ends the relay.
            String[] head = readHead(fromClient).split("\r\n");
            String[] requestLine = head[0].split(" ");
            if (requestLine[0].equalsIgnoreCase("CONNECT")) {
                // CONNECT names host:port, and 443 is used when no port is given;
                // "example.com:8443" connects to port 8443.
                String[] hostPort = requestLine[1].split(":");
                server = new Socket(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 443);
                // This reply tells the client the tunnel is open; after it, bytes pass unchanged
                // in both directions.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
            } else {
                URI uri = new URI(requestLine[1]);
                server = new Socket(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort());
                String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                StringBuilder request = new StringBuilder(requestLine[0] + " " + path
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " " + requestLine[2] + "\r\n");
                for (int i = 1; i < head.length; i++) {
                    // Headers are compared in lower case so that any spelling of the client's
                    // connection headers is dropped. A single Connection: close then makes the
                    // server end its reply by closing, which ends the copy loop.
                    String header = head[i].toLowerCase();
                    if (!header.startsWith("proxy-connection:") && !header.startsWith("connection:")) {
                        request.append(head[i]).append("\r\n");
                    }
                }
                request.append("Connection: close\r\n\r\n");
                server.getOutputStream().write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            }
            // The client stream is already past the head, so any request body it still holds goes
            // to the server untouched.
            final InputStream in = fromClient;
            final OutputStream toServer = server.getOutputStream();
            // Client-to-server copying runs on its own thread while this thread copies
            // server-to-client. When the server side ends, the finally block closes both sockets,
            // which also stops the other copy with an IOException.
            new Thread(new Runnable() {
                public void run() {
                    copy(in, toServer);
                }
            }).start();
            copy(server.getInputStream(), client.getOutputStream());
        } catch (Exception e) {
            Log.i(TAG, "relay ended: " + e.getMessage());
        } finally {
            close(server);
            close(client);
        }
    }

    /** The request line and headers, up to the blank line, read byte by byte so the body stays. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // last keeps the four most recent bytes; CR LF CR LF is the blank line that ends an HTTP
        // head.
        int last = 0;
        for (int b; (b = in.read()) != -1;) {
            head.write(b);
            last = (last << 8) | b;
            if (last == 0x0d0a0d0a) {
                break;
            }
        }
        // ISO-8859-1 maps each byte to one char, so header bytes survive unchanged when written
        // back in the same charset.
        return new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
                // Flushing after each chunk passes data on at once rather than waiting for the
                // buffer to fill.
                out.flush();
            }
        } catch (IOException e) {
            Log.i(TAG, "stream closed");
        }
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
