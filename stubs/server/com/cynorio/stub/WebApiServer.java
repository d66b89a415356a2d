// Stand-in for the web API (HTTPS, /api/v1/...) and, on the same server, for the routing
// server (OSRM, /route/v1/driving/...) and the static-map service (/staticmap/...).
// It serves every URL that the app's requests in com.cynorio.http.request build, from the
// data file stubs/server/webapi.json, over HTTPS on localhost with a self-signed certificate
// that keytool makes at start (target/stub-server.jks, password changeit); runs and tests
// trust it through -Djavax.net.ssl.trustStore=target/stub-server.jks
// -Djavax.net.ssl.trustStorePassword=changeit, or by calling ensureKeyStore() first.
package com.cynorio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebApiServer {

    /** The port the app's resources name (api_host, osrm_internal_url, staticmap_url). */
    public static final int DEFAULT_PORT = 8443;
    /** The dispatch server stand-in's default port. */
    public static final int DEFAULT_DISPATCH_PORT = DispatchServer.DEFAULT_PORT;

    public static final String KEYSTORE = "target/stub-server.jks";
    public static final String KEYSTORE_PASSWORD = "changeit";
    private static final String KEY_ALIAS = "stub-server";

    private final int requestedPort;
    private final WebApiHandler apiHandler;
    private final OsrmRouteHandler routeHandler = new OsrmRouteHandler();
    private HttpsServer server;
    private ExecutorService executor;

    public WebApiServer(int port, int dispatchPort) throws IOException {
        this(port, dispatchPort, null);
    }

    /**
     * @param port         the port to listen on (0 = ephemeral)
     * @param dispatchPort the port of the dispatch server that the app config points at
     * @param dataFile     the data file, or null for stubs/server/webapi.json
     */
    public WebApiServer(int port, int dispatchPort, String dataFile) throws IOException {
        this.requestedPort = port;
        this.apiHandler = new WebApiHandler(WebApiData.load(dataFile), dispatchPort);
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        SSLContext sslContext = createSslContext(ensureKeyStore());

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/api/v1/", apiHandler);
        server.createContext(OsrmRouteHandler.PATH, routeHandler);
        server.createContext("/staticmap/", new StaticMapHandler());
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "web-api-stub");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.start();
        apiHandler.setWebServer("localhost:" + getPort());
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /**
     * Makes the keystore with a self-signed certificate for localhost (CN=localhost,
     * SAN dns:localhost, ip:127.0.0.1) by running keytool, unless it is there, and, unless
     * javax.net.ssl.trustStore is already set, makes this process trust it. Call it before
     * anything in the process opens an SSL connection: the JDK's default SSL context reads
     * the trust store properties once.
     */
    public static synchronized File ensureKeyStore() throws IOException {
        File keyStore = new File(KEYSTORE).getAbsoluteFile();
        if (!keyStore.isFile()) {
            File dir = keyStore.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot make " + dir);
            }
            String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
            List<String> command = Arrays.asList(keytool, "-genkeypair",
                    "-alias", KEY_ALIAS,
                    "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650",
                    "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "JKS",
                    "-keystore", keyStore.getPath(),
                    "-storepass", KEYSTORE_PASSWORD,
                    "-keypass", KEYSTORE_PASSWORD);
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = readFully(process.getInputStream());
            int exit;
            try {
                exit = process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while running keytool", e);
            }
            if (exit != 0 || !keyStore.isFile()) {
                throw new IOException("keytool failed (" + exit + "): " + output);
            }
        }
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        }
        return keyStore;
    }

    private static SSLContext createSslContext(File keyStoreFile) throws IOException {
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            return sslContext;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot load " + keyStoreFile, e);
        }
    }

    private static String readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** /staticmap/<map name>?point0=lng,lat&width=..&height=..: a plain picture with a pin in the middle. */
    private static class StaticMapHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                Map<String, String> query = WebApiHandler.parseQuery(exchange.getRequestURI().getRawQuery());
                // Only width and height are read from the query, and the map name in the path and
                // point0 are never used, so this stub draws the same grid with the pin at the
                // centre for every point, unlike a static-map service, which renders the map
                // around the given coordinates. The sizes are passed 300 and 200 as parseInt's
                // defaults and are clamped to 1..1024 pixels, so width=5000 gives a
                // 1024-pixel-wide picture.
                int width = clamp(WebApiHandler.parseInt(query.get("width"), 300));
                int height = clamp(WebApiHandler.parseInt(query.get("height"), 200));

                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(new Color(0xEE, 0xEB, 0xE3));
                g.fillRect(0, 0, width, height);
                g.setColor(Color.WHITE);
                for (int x = width % 40; x < width; x += 40) {
                    g.fillRect(x, 0, 4, height);
                }
                for (int y = height % 40; y < height; y += 40) {
                    g.fillRect(0, y, width, 4);
                }
                int r = Math.max(3, Math.min(width, height) / 20);
                g.setColor(new Color(0xE5, 0x39, 0x35));
                g.fillOval(width / 2 - r, height / 2 - r, 2 * r, 2 * r);
                g.dispose();

                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } catch (RuntimeException e) {
                sendJson(exchange, 500, "{\"error\":\"" + e + "\"}");
            }
        }

        private static int clamp(int size) {
            return Math.max(1, Math.min(1024, size));
        }
    }

    /**
     * Args: [port (default 8443)] [dispatch server port (default 7700)] [data file].
     * Runs until the process ends.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int dispatchPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_DISPATCH_PORT;
        String dataFile = args.length > 2 ? args[2] : null;

        final WebApiServer server = new WebApiServer(port, dispatchPort, dataFile);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        System.out.println("Web API stand-in on https://localhost:" + server.getPort() + "/ (dispatch server port "
                + dispatchPort + ", key store " + new File(KEYSTORE).getAbsolutePath() + ")");
        Thread.currentThread().join();
    }
}
