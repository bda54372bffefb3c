/*
 * Talks to one or more config servers with plain HTTP GET requests. checkUpdate asks each key's
 * /version endpoint and parses the body as a long, and loadData fetches the /data body for a given
 * version. Both go through request, which tries the comma-separated servers from the default
 * server addresses setting in the order listed. The first server to answer 200 supplies the body,
 * and each failure is logged before the next server is tried. Only when every server fails does an
 * UncheckedIOException escape. Long polling does no waiting here: it is an immediate checkUpdate.
 */
package com.evdaro.config.client.store.support.configcenter;

import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.config.client.ConfigResource;
import com.evdaro.config.client.store.ConfigCenterService;
import com.evdaro.config.client.store.ConfigOperatorType;
import com.evdaro.config.client.store.StoreKey;
import com.evdaro.config.client.store.StoreVersion;
import com.evdaro.config.client.store.support.DefaultStoreVersion;
import com.evdaro.framework.core.common.utils.Safes;
import com.evdaro.framework.core.common.utils.Splitters;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoService(spi = ConfigCenterService.class, name = "http")
public class HttpConfigCenterService implements ConfigCenterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpConfigCenterService.class);

    @Override
    public Map<StoreKey, StoreVersion> checkUpdate(Map<StoreKey, StoreVersion> configStores) {
        Map<StoreKey, StoreVersion> updated = new HashMap<>();
        for (Map.Entry<StoreKey, StoreVersion> entry : configStores.entrySet()) {
            String profile = entry.getValue().getProfile();
            // The profile from the caller's entry is sent to the server and carried into the
            // result, while the caller's version number is not sent at all.
            String version = request("/version", entry.getKey(), profile, "");
            // The body must be a bare number, though surrounding whitespace is allowed; "12"
            // followed by a newline becomes version 12, anything else throws NumberFormatException
            // and ends the whole check.
            updated.put(entry.getKey(), new DefaultStoreVersion(Long.parseLong(version.trim()), profile));
        }
        return updated;
    }

    @Override
    public Map<StoreKey, StoreVersion> longPolling(Map<StoreKey, StoreVersion> configStores) {
        return checkUpdate(configStores);
    }

    @Override
    public String loadData(StoreKey key, StoreVersion version) {
        // The suffix starts with '&' because request appends it directly after the profile
        // parameter; e.g. version 7 adds &version=7 unencoded.
        return request("/data", key, version.getProfile(), "&version=" + version.getVersion());
    }

    /**
     * GET path?application=..&configName=..&profile=..(query) of the first config server in default.servers that answers
     */
    private String request(String path, StoreKey key, String profile, String query) {
        String servers = Safes.of(ConfigResource.getInstance().getString(ConfigResource.DEFAULT_SERVER_ADDRESSES_KEY));
        String parameters = "?application=" + encode(key.getApplication()) + "&configName=" + encode(key.getConfigName())
                + "&profile=" + encode(profile) + query;
        IOException failure = null;
        // Servers are tried in listed order; e.g. with two servers where the first answers 503, a
        // warning is logged and the second server's 200 body is returned.
        for (String server : Splitters.SPLITTER_COMMA.split(servers)) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(server + path + parameters).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(10000);
                // A non-200 status is turned into an IOException so it takes the same
                // log-and-try-next path as connection errors and timeouts (3 s to connect, 10 s to
                // read).
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(server + " answered " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                LOGGER.warn("config server {} failed, trying the next. key: {}, error: {}", server, key, e.toString());
                // Only the most recent failure is kept, and it becomes the cause of the final
                // exception.
                failure = e;
            }
        }
        // Reached only when no server returned a body; if the address list yielded no server at
        // all, the exception carries no cause.
        throw new UncheckedIOException(new IOException("no config server answered: " + servers, failure));
    }

    /**
     * Encodes as form data in UTF-8, so a space becomes '+'.
     */
    private static String encode(String value) {
        return URLEncoder.encode(Safes.of(value), StandardCharsets.UTF_8);
    }

    @Override
    public void recordOperateLog(ConfigOperatorType type, StoreKey key, StoreVersion version, Throwable e) {
        // Only logs; with three placeholders and four arguments, SLF4J treats the trailing
        // Throwable as the exception to print with its stack trace.
        LOGGER.info("HttpConfigCenterService#recordOperateLog type :{}, key :{}, version:{}", type, key, version, e);
    }

}
