package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import java.io.InputStream;
import java.net.BindException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Starts the server stand-ins on this machine (the hosts file, stubs/servers/hosts, points the app's host names
 * here): each one unless its port is taken already, so that a second start of the app uses the running ones.
 */
public final class StandIns {
    private static boolean started;

    /** The stand-ins alone, without the app (java -Djdk.net.hosts.file=... -cp ... standin.StandIns). */
    public static void main(String[] args) throws InterruptedException {
        startIfNeeded();
        Thread.currentThread().join();
    }

    public static synchronized void startIfNeeded() {
        if (started) return;
        started = true;
        try {
            Rest.start(https());
        } catch (BindException e) {
            System.out.println("[stand-ins] port 443 is taken: using the REST stand-in that runs there");
            return;
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
        // Only beside the REST stand-in: the meeting servers share its state (its meetings' logins and locks).
        meetingServers();
    }

    /** The meeting server, the Janus gateway and the stats socket, started together (their ports taken: all run). */
    private static void meetingServers() {
        try {
            NodeServer node = NodeServer.start();
            SSLContext tls = https().getSSLContext();
            JanusServer.start(node, tls);
            StatsServer.start(tls);
        } catch (Exception e) {
            if (!(e instanceof BindException)) throw new IllegalStateException("meeting stand-ins did not start", e);
            System.out.println("[stand-ins] the meeting server's port is taken: using the meeting stand-ins that run there");
        }
    }

    /** HTTPS with the stand-ins' certificate (stubs/servers/standins.p12: meetings.example and *.meetings.example). */
    public static HttpsConfigurator https() throws Exception {
        char[] password = "standins".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(World.dir().resolve("standins.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(factory.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the JVM's security providers; the JDK's TLS sets up its named
        // groups once, and fails on Conscrypt's EC parameters: it does so here without Conscrypt.
        List<Provider> all = List.of(Security.getProviders());
        for (Provider provider : all) {
            if (provider.getName().startsWith("Conscrypt")) Security.removeProvider(provider.getName());
        }
        try {
            SSLEngine engine = context.createSSLEngine();
            engine.setUseClientMode(false);
            engine.beginHandshake();
        } finally {
            for (int at = 0; at < all.size(); at++) {
                if (all.get(at).getName().startsWith("Conscrypt")) Security.insertProviderAt(all.get(at), at + 1);
            }
        }
        return new HttpsConfigurator(context);
    }
}
