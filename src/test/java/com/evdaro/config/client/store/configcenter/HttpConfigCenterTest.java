/*
 * Runs MapConfig against the http config center, backed by a StandInConfigServer that serves files
 * from a temporary folder. Setup starts the server on a free port and points the client settings
 * at it. publish lays out one file per version. The tests check a first load, a newer version
 * reaching a listener, and passing over an address that refuses connections.
 */
package com.evdaro.config.client.store.configcenter;

import com.evdaro.config.client.ConfigResource;
import com.evdaro.config.client.StoreFiles;
import com.evdaro.config.client.conf.support.MapConfig;
import com.evdaro.config.server.StandInConfigServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HttpConfigCenterTest {

    private static Path root;

    private static StandInConfigServer server;

    private static String serverAddress;

    @BeforeClass
    public static void startServer() throws IOException {
        root = Files.createTempDirectory(Paths.get("target"), "config-server");
        // Port 0 lets the system pick a free port; start returns the port actually bound, which
        // goes into the address.
        server = new StandInConfigServer(new InetSocketAddress("127.0.0.1", 0), root);
        serverAddress = "http://127.0.0.1:" + server.start();
        ConfigResource.getInstance().getTarget().put("configcenter.service", "http");
        ConfigResource.getInstance().getTarget().put(ConfigResource.DEFAULT_SERVER_ADDRESSES_KEY, serverAddress);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void publish(String configName, long version, String data) throws IOException {
        // Published data goes to root/demo/dev/<config name>/<version>, one file per version.
        Path folder = Files.createDirectories(root.resolve("demo").resolve("dev").resolve(configName));
        Files.writeString(folder.resolve(Long.toString(version)), data);
    }

    @Test
    public void loadsVersionOneFromTheServer() throws Exception {
        publish("http.properties", 1, "k=v1\n");
        assertEquals(Map.of("k", "v1"), MapConfig.get("http.properties").asMap());
    }

    @Test
    public void newerVersionReachesListener() throws Exception {
        publish("http-change.properties", 1, "k=v1\n");
        MapConfig config = MapConfig.get("http-change.properties");
        AtomicReference<Map<String, String>> told = new AtomicReference<>();
        config.addListener((application, configName, map) -> told.set(map));
        assertEquals(Map.of("k", "v1"), told.get());

        publish("http-change.properties", 2, "k=v2\n");
        assertTrue(StoreFiles.await(() -> Map.of("k", "v2").equals(told.get())));
    }

    @Test
    public void serverThatDoesNotAnswerIsPassedOver() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a loopback port with nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // The dead address comes first in the comma-separated list, so the load succeeds only if
        // the client moves on to the live server.
        ConfigResource.getInstance().getTarget().put(ConfigResource.DEFAULT_SERVER_ADDRESSES_KEY,
                "http://127.0.0.1:" + closedPort + "," + serverAddress);
        publish("http-failover.properties", 1, "k=v1\n");
        assertEquals(Map.of("k", "v1"), MapConfig.get("http-failover.properties").asMap());
    }
}
