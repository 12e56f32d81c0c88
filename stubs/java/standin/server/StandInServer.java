/*
 * Stand-in for every server the app talks to, on this machine (127.0.0.1):
 * - on http (ralnevan.assets.port, default 8080): the game server (its API and its pages), the
 *   assets host (the images that the answers name) and the analytics host;
 * - on https (ralnevan.server.port, default 8443): the platform's social API and bank API
 *   (/1/<appKey>/...) and the SDK's web pages (/webview/...).
 * It keeps its state in memory (State, started from data.json beside it) and computes every answer
 * from that state and the request. The https key pair is target/standin.jks, which the build makes
 * with keytool; the same file is the JVM's trust store (javax.net.ssl.trustStore and
 * javax.net.ssl.trustStorePassword).
 *
 * Each area of the servers is one class that adds its routes to the router of its port.
 */
package standin.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private static final String HOST = "127.0.0.1";
    /** Name of the thread that keeps a server running; interrupting it stops that server. */
    private static final String KEEPER = "standin-server";

    private static StandInServer running;

    private final State state;
    private final Thread keeper;

    private StandInServer(int httpPort, int httpsPort) throws Exception {
        state = new State("http://" + HOST + ":" + httpPort);
        Router http = new Router(state);
        Router https = new Router(state);
        new Game(state).addTo(http);
        new Assets(state).addTo(http);
        new Platform(state).addTo(https);
        new Push(state).addTo(http);
        new Analytics(state).addTo(http);
        new BankCredit(state).addTo(https);
        new BankDebit(state).addTo(https);
        new Purchases(state).addTo(http);
        new Social(state).addTo(https);
        new Community(state).addTo(https);
        new BankScreen(state).addTo(https);

        ExecutorService workers = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin-worker");
            thread.setDaemon(true);
            return thread;
        });
        SSLContext tls = sslContext();
        final HttpServer httpServer = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        httpServer.createContext("/", http);
        httpServer.setExecutor(workers);
        final HttpsServer httpsServer;
        try {
            httpsServer = HttpsServer.create(new InetSocketAddress(HOST, httpsPort), 0);
        } catch (IOException e) {
            httpServer.stop(0);
            throw e;
        }
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        httpsServer.createContext("/", https);
        httpsServer.setExecutor(workers);
        httpServer.start();
        httpsServer.start();

        keeper = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                // Asked to stop.
            } finally {
                httpServer.stop(0);
                httpsServer.stop(0);
            }
        }, KEEPER);
        keeper.setDaemon(true);
        keeper.start();
    }

    /**
     * Starts the servers once per JVM, on the ports of the system properties; later calls return the
     * running one. A server that another class loader started (an earlier Robolectric sandbox) is
     * stopped first, so the ports serve this loader's state.
     */
    public static synchronized StandInServer start() {
        return start(Integer.parseInt(System.getProperty("ralnevan.assets.port", "8080")),
            Integer.parseInt(System.getProperty("ralnevan.server.port", "8443")));
    }

    private static synchronized StandInServer start(int httpPort, int httpsPort) {
        if (running != null && running.keeper.isAlive()) {
            return running;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (KEEPER.equals(thread.getName())) {
                thread.interrupt();
                join(thread);
            }
        }
        try {
            running = new StandInServer(httpPort, httpsPort);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return running;
    }

    /**
     * Runs the servers alone. Arguments: the http port and the https port.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Stand-in server on http://" + HOST + ":" + args[0] + " and https://" + HOST + ":" + args[1]);
        server.keeper.join();
    }

    /**
     * The servers' memory, for tests to read.
     */
    public State state() {
        return state;
    }

    public void stop() {
        keeper.interrupt();
        join(keeper);
    }

    private static void join(Thread thread) {
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * TLS from the key pair in the trust store file (JDK providers, whatever the JVM's default).
     */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/standin.jks"));
        try {
            keys.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}
