/*
 * Stand-in for the program's server, which can't be had here: a small working replacement on
 * localhost, with only what the program calls and what drives it. HTTP runs on the JDK's own
 * server, the WebSocket on Jetty. As started here no shop has the desktop printing plan, which is
 * a purchase check: known tokens are refused with 403 and unknown ones with 401.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

public class ServerStandIn {

    /** The ports and paths that application.properties names. */
    public static final int HTTP_PORT = 8787;
    public static final int SOCKET_PORT = 8788;
    private static final String SOCKET_PATH = "/api/desktop/socket";
    private static final String JOBS = "/api/desktop/jobs/";
    private static final String UPDATES = "/updates/";

    private record Job(String id, String token, byte[] pdf, String fileName, Map<String, String> message) {
    }

    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, String> shops;
    private final Path installer;
    private final String version;
    private final Map<String, Job> jobs = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> acknowledged = new CopyOnWriteArrayList<>();
    private final Map<String, Session> sockets = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();
    private String installerSha256;
    private HttpServer http;
    private Server socketServer;
    private ServerConnector socketConnector;

    /**
     * @param shops     shop names by token
     * @param installer the installer that the update manifest offers, or null for no update
     * @param version   the installer's version
     */
    public ServerStandIn(Map<String, String> shops, Path installer, String version) {
        this.shops = shops;
        this.installer = installer;
        this.version = version;
    }

    /** Arguments: TOKEN=Shop name ... [--installer=FILE --version=VERSION] */
    public static void main(String[] args) throws Exception {
        Map<String, String> shops = new LinkedHashMap<>();
        Map<String, String> options = new LinkedHashMap<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            (arg.startsWith("--") ? options : shops).put(pair[0].replaceFirst("^--", ""), pair.length > 1 ? pair[1] : "");
        }
        String installer = options.get("installer");
        ServerStandIn standIn = new ServerStandIn(shops, installer == null ? null : Path.of(installer), options.get("version"));
        standIn.start(HTTP_PORT, SOCKET_PORT);
        System.out.println("Server stand-in on http://localhost:" + HTTP_PORT + " and ws://localhost:" + SOCKET_PORT
                + SOCKET_PATH + " for the shops " + shops.values());
    }

    /** The purchase check of the desktop printing plan: as started here, no shop has it. */
    protected boolean hasDesktopPlan(String token) {
        return false;
    }

    /** Port 0 picks free ports. */
    public void start(int httpPort, int socketPort) throws Exception {
        if (installer != null) {
            installerSha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(installer)));
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        http.start();

        socketServer = new Server();
        socketConnector = new ServerConnector(socketServer);
        socketConnector.setHost(loopback.getHostAddress());
        socketConnector.setPort(socketPort);
        socketServer.addConnector(socketConnector);
        socketServer.setHandler(WebSocketUpgradeHandler.from(socketServer, container ->
                container.addMapping(SOCKET_PATH, (request, response, callback) -> {
                    String token = tokenOf(request.getHeaders().get("Authorization"));
                    int refusal = refusal(token);
                    if (refusal != 0) {
                        Response.writeError(request, response, callback, refusal);
                        return null;
                    }
                    return new ShopSocket(token);
                })));
        socketServer.start();
    }

    public void stop() throws Exception {
        http.stop(0);
        socketServer.stop();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int socketPort() {
        return socketConnector.getLocalPort();
    }

    /**
     * Adds a job for the shop of the token and sends it at once to the shop's open socket. A null
     * voucherDigits leaves the voucher out of the file name; a null pdf answers 404.
     *
     * @return the job's id
     */
    public String addJob(String token, byte[] pdf, String orderNames, String voucherNos, String courierCompany,
                         String orderDigits, String voucherDigits) {
        String id = "job-" + lastId.incrementAndGet();
        Map<String, String> message = new LinkedHashMap<>();
        message.put("id", id);
        message.put("url", "http://localhost:" + httpPort() + JOBS + id + "/pdf");
        message.put("voucherNos", voucherNos);
        message.put("orderNames", orderNames);
        message.put("courierCompany", courierCompany);
        String fileName = orderDigits + (voucherDigits == null ? "" : "-" + voucherDigits) + ".pdf";
        Job job = new Job(id, token, pdf, fileName, message);
        jobs.put(id, job);
        redeliver(id);
        return id;
    }

    /** Sends a job to its shop's open socket again. */
    public void redeliver(String id) {
        Job job = jobs.get(id);
        Session socket = sockets.get(job.token());
        if (socket != null) {
            socket.sendText(write(job.message()), Callback.NOOP);
        }
    }

    /** Whether the shop of the token has a socket open here. */
    public boolean connected(String token) {
        return sockets.containsKey(token);
    }

    /** The ids of the jobs acknowledged so far, in order, repeats included. */
    public List<String> acknowledged() {
        return List.copyOf(acknowledged);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String token = tokenOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (path.startsWith(UPDATES)) {
            serveUpdate(exchange, path.substring(UPDATES.length()));
            return;
        }
        if (path.startsWith(JOBS) && path.endsWith("/pdf")) {
            Job job = jobs.get(path.substring(JOBS.length(), path.length() - "/pdf".length()));
            if (!shops.containsKey(token)) {
                send(exchange, 401, null);
            } else if (job == null || job.pdf() == null) {
                send(exchange, 404, null);
            } else {
                exchange.getResponseHeaders().add("Content-Type", "application/pdf");
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + job.fileName() + "\"");
                send(exchange, 200, job.pdf());
            }
            return;
        }
        int refusal = refusal(token);
        if (refusal != 0) {
            send(exchange, refusal, null);
        } else if (path.equals("/api/desktop/me")) {
            send(exchange, 200, write(Map.of("shopName", shops.get(token))).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/desktop/jobs/pending")) {
            List<Map<String, String>> pending = new ArrayList<>();
            synchronized (jobs) {
                jobs.values().stream().filter(job -> job.token().equals(token) && !acknowledged.contains(job.id()))
                        .forEach(job -> pending.add(job.message()));
            }
            send(exchange, 200, write(pending).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(JOBS) && path.endsWith("/ack") && exchange.getRequestMethod().equals("POST")) {
            Job job = jobs.get(path.substring(JOBS.length(), path.length() - "/ack".length()));
            if (job == null || !job.token().equals(token)) {
                send(exchange, 404, null);
                return;
            }
            acknowledged.add(job.id());
            send(exchange, 204, null);
        } else {
            send(exchange, 404, null);
        }
    }

    private void serveUpdate(HttpExchange exchange, String name) throws IOException {
        if (installer == null) {
            send(exchange, 404, null);
        } else if (name.equals("manifest.json")) {
            // The hash is the file's at start; the url is relative to the manifest.
            String manifest = write(Map.of("version", version, "url", installer.getFileName().toString(), "sha256", installerSha256));
            send(exchange, 200, manifest.getBytes(StandardCharsets.UTF_8));
        } else if (name.equals(installer.getFileName().toString())) {
            send(exchange, 200, Files.readAllBytes(installer));
        } else {
            send(exchange, 404, null);
        }
    }

    /** 0 when the token may use the desktop API, else the status that refuses it. */
    private int refusal(String token) {
        if (!shops.containsKey(token)) {
            return 401;
        }
        return hasDesktopPlan(token) ? 0 : 403;
    }

    private static String tokenOf(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
    }

    private String write(Object value) {
        try {
            return json.writeValueAsString(value);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A shop's socket; a newer one with the same token closes it with 4409. Public for Jetty. */
    public final class ShopSocket extends Session.Listener.AbstractAutoDemanding {
        private final String token;

        private ShopSocket(String token) {
            this.token = token;
        }

        @Override
        public void onWebSocketOpen(Session session) {
            super.onWebSocketOpen(session);
            Session older = sockets.put(token, session);
            if (older != null) {
                older.close(4409, "Another computer connected with this token", Callback.NOOP);
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            sockets.remove(token, getSession());
        }
    }
}
