/*
 * Serves replies only on the loopback address. start binds the socket and runs an accept loop on a
 * daemon thread that gives each connection its own thread. That thread's handle parses the
 * request, calls serve and writes the reply. A QuickDownloadException during parsing turns into a
 * reply with its status and message. stop closes the socket; the pending accept then fails and the
 * loop ends on isClosed.
 */
package cn.ixlenia.biz.quickdown;

import cn.ixlenia.module.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A small HTTP/1.0 server on 127.0.0.1: one thread accepts, each connection is read (request line
 * and headers, no body), handed to serve() and answered, then closed. Subclasses override serve();
 * the default answers 404.
 */
public class HttpServerBase {

    private final int port;
    /**
     * serverSocket is null until start runs, and stop does nothing before then.
     */
    private ServerSocket serverSocket;

    public HttpServerBase(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        // The backlog is 50 pending connections. If the port cannot be bound, the IOException goes
        // to start's caller and no thread is started.
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        serverSocket.setReuseAddress(true);
        // The loop keeps this local reference, so it watches the socket it was started with even
        // if start runs again and replaces the field.
        final ServerSocket socket = serverSocket;
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        // accept blocks until a client connects. Handing each client to its own
                        // thread lets the loop return to accept at once.
                        final Socket client = socket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(client);
                            }
                        }, "quickdown-http-conn").start();
                    } catch (IOException e) {
                        // closed by stop(), or a failed accept: the loop checks isClosed
                    }
                }
            }
        }, "quickdown-http");
        // As a daemon, the accept thread does not keep the process alive on its own.
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Logger.printError(e);
        }
    }

    /**
     * This runs on each connection's own thread, so an override may be called concurrently for
     * different clients.
     */
    public HttpResponse serve(HttpRequest request) {
        return new HttpResponse(QuickDownloadError.NOT_FOUND, "Not Found");
    }

    private void handle(Socket client) {
        try {
            HttpResponse response;
            try {
                response = serve(readRequest(client));
            } catch (QuickDownloadException e) {
                // A missing or malformed request line never reaches serve and gets a 400 reply
                // carrying the exception's message.
                response = new HttpResponse(e.getError(), e.getMessage());
            }
            writeResponse(client.getOutputStream(), response);
        } catch (IOException e) {
            // An IOException while reading or writing is only logged. The client gets no reply
            // beyond the closed connection.
            Logger.printError(e);
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // nothing left to do with this connection
            }
        }
    }

    private HttpRequest readRequest(Socket client) throws IOException, QuickDownloadException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        String requestLine = in.readLine();
        if (requestLine == null) {
            throw new QuickDownloadException(QuickDownloadError.BAD_REQUEST, "empty request");
        }
        // "GET /x?a=1&b=c%20d HTTP/1.0" splits into three parts, and parts[1] "/x?a=1&b=c%20d"
        // becomes {a=1, b=c d}. Only the target is used, so the method and the version are
        // ignored.
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            throw new QuickDownloadException(QuickDownloadError.BAD_REQUEST, "bad request line");
        }
        // headers are read and dropped
        String line;
        // Headers end at the first empty line or at end of stream, and any body is left unread.
        while ((line = in.readLine()) != null && line.length() > 0) {
        }
        String target = parts[1];
        Map params = new HashMap();
        int q = target.indexOf('?');
        if (q >= 0) {
            // Pairs are split on '&', and empty ones from "&&" or a trailing '&' are skipped. A
            // name without '=' gets the value "", and a repeated name keeps its last value.
            for (String pair : target.substring(q + 1).split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                // URLDecoder also turns '+' into a space, so "q=a+b" gives "a b".
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return new HttpRequest(params);
    }

    private void writeResponse(OutputStream out, HttpResponse response) throws IOException {
        // Content-Length counts UTF-8 bytes, not characters, so a body of "é" has a length of 2.
        byte[] body = response.getBody() == null ? new byte[0] : response.getBody().getBytes("UTF-8");
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.0 ").append(response.getStatus().getCode()).append(' ')
                .append(response.getStatus().getDescription()).append("\r\n");
        head.append("Content-Type: text/html; charset=UTF-8\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        // Headers added with addHeader come after the fixed Content-Type and Content-Length lines.
        for (Iterator it = response.getHeaders().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry header = (Map.Entry) it.next();
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        // The blank line after Connection: close ends the head, and the body follows unframed.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }
}
