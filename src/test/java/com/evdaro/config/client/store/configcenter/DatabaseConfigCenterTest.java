/*
 * Runs MapConfig against the database config center. Setup switches the service to database,
 * builds a data source from the configured connection settings, runs the MariaDB schema script and
 * removes earlier demo rows. publish writes a data row and sets the version row. The tests check a
 * first load with its operate-log row, a newer version reaching a listener, and a config with no
 * version row.
 */
package com.evdaro.config.client.store.configcenter;

import com.evdaro.config.client.ConfigFeature;
import com.evdaro.config.client.ConfigResource;
import com.evdaro.config.client.StoreFiles;
import com.evdaro.config.client.conf.support.MapConfig;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DatabaseConfigCenterTest {

    private static JdbcTemplate jdbc;

    @BeforeClass
    public static void loadSchema() {
        ConfigResource settings = ConfigResource.getInstance();
        settings.getTarget().put("configcenter.service", "database");
        // The three connection settings come from ConfigResource, so the database must be
        // reachable with whatever the test settings name.
        DriverManagerDataSource dataSource = new DriverManagerDataSource(settings.getString("configcenter.datasource.url"),
                settings.getString("configcenter.datasource.username"), settings.getString("configcenter.datasource.password"));
        new ResourceDatabasePopulator(new ClassPathResource("sql/config-center-mariadb.sql")).execute(dataSource);
        jdbc = new JdbcTemplate(dataSource);
        // Deleting only the rows for application demo lets the tests run again without duplicate
        // data or a stale version.
        for (String table : new String[]{"config_store_version", "config_store_data", "config_store_operate_log"}) {
            jdbc.update("DELETE FROM " + table + " WHERE application = 'demo'");
        }
    }

    private static void publish(String configName, long version, String data) {
        jdbc.update("INSERT INTO config_store_data (application, config_name, profile, version, config_data) VALUES ('demo', ?, 'dev', ?, ?)",
                configName, version, data);
        // The upsert keeps one version row per config and raises it to each newly published
        // version; ON DUPLICATE KEY UPDATE is MariaDB and MySQL syntax, matching the schema
        // script.
        jdbc.update("INSERT INTO config_store_version (application, config_name, profile, version) VALUES ('demo', ?, 'dev', ?)"
                + " ON DUPLICATE KEY UPDATE version = VALUES(version)", configName, version);
    }

    @Test
    public void versionRowLoadsItsDataAndWritesTheOperateLog() {
        publish("db.properties", 1, "k = v1\n");
        assertEquals(Map.of("k", "v1"), MapConfig.get("db.properties").asMap());
        // The expected map uses Integer 1 for type and Long 1 for version, because Map.equals
        // compares the JDBC values by exact type.
        assertEquals(Map.of("type", 1, "version", 1L, "profile", "dev"), jdbc.queryForMap(
                "SELECT type, version, profile FROM config_store_operate_log WHERE application = 'demo' AND config_name = 'db.properties'"));
    }

    @Test
    public void newerVersionReachesListener() throws Exception {
        publish("db-change.properties", 1, "k=v1\n");
        MapConfig config = MapConfig.get("db-change.properties");
        AtomicReference<Map<String, String>> told = new AtomicReference<>();
        config.addListener((application, configName, map) -> told.set(map));
        assertEquals(Map.of("k", "v1"), told.get());

        publish("db-change.properties", 2, "k=v2\n");
        assertTrue(StoreFiles.await(() -> Map.of("k", "v2").equals(told.get())));
    }

    @Test
    public void noVersionRowIsAMissingFile() {
        // Without a version row the config counts as missing: it throws by default and reads as
        // empty when failOnNotExists is off.
        try {
            MapConfig.get("db-missing.properties").asMap();
            fail("a file without a version row must fail");
        } catch (RuntimeException expected) {
        }
        assertEquals(Map.of(), MapConfig.get("db-missing.properties", ConfigFeature.builder().setFailOnNotExists(false).build()).asMap());
    }
}
