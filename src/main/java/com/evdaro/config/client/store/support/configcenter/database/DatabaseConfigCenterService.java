/*
 * Reads versions and content from relational tables through Spring's JdbcTemplate, using a Druid
 * connection pool built in the constructor from the configcenter.datasource settings. checkUpdate
 * looks up each key's row in config_store_version and reports that version with the caller's
 * profile. loadData then fetches the matching config_store_data row for that exact version and
 * profile. Neither query sees rows whose deleted column is not 0. recordOperateLog writes each
 * operation into config_store_operate_log, and long polling is an immediate checkUpdate.
 */
package com.evdaro.config.client.store.support.configcenter.database;

import com.alibaba.druid.pool.DruidDataSource;
import com.evdaro.common.converter.util.JsonObject;
import com.evdaro.common.microkernel.auto.AutoService;
import com.evdaro.config.client.ConfigResource;
import com.evdaro.config.client.store.ConfigCenterService;
import com.evdaro.config.client.store.ConfigOperatorType;
import com.evdaro.config.client.store.StoreKey;
import com.evdaro.config.client.store.StoreVersion;
import com.evdaro.config.client.store.support.DefaultStoreVersion;
import com.evdaro.framework.core.common.utils.Safes;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

@AutoService(spi = ConfigCenterService.class, name = "database")
public class DatabaseConfigCenterService implements ConfigCenterService {

    private JdbcTemplate jdbcTemplate;

    public DatabaseConfigCenterService() {
        // The pool is built during construction, so the datasource settings must be present before
        // this service is created.
        jdbcTemplate = new JdbcTemplate(initDataSource());
    }

    private DataSource initDataSource() {
        ConfigResource instance = ConfigResource.getInstance();
        String url = instance.getString("configcenter.datasource.url");
        String username = instance.getString("configcenter.datasource.username");
        String password = instance.getString("configcenter.datasource.password");
        String driverClassName = instance.getString("configcenter.datasource.driverClassName");

        // Only these four settings are applied; every other pool option keeps Druid's defaults.
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setUrl(url);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        dataSource.setDriverClassName(driverClassName);
        return dataSource;
    }

    @Override
    public Map<StoreKey, StoreVersion> checkUpdate(Map<StoreKey, StoreVersion> configStores) {
        Set<StoreKey> storeKeys = configStores.keySet();
        Map<StoreKey, StoreVersion> updated = new HashMap<>();
        for (StoreKey storeKey : storeKeys) {
            StoreVersion localVersion = configStores.get(storeKey);
            updated.put(storeKey,
                    new DefaultStoreVersion(checkConfigVersion(storeKey, localVersion), localVersion.getProfile()));
        }
        return updated;
    }

    private long checkConfigVersion(StoreKey storeKey, StoreVersion localVersion) {
        // Only the first matching row counts, in whatever order the database returns rows; the
        // caller's own version number plays no part in the query.
        final Map<String, Object> first = Safes.first(jdbcTemplate.queryForList("select version from config_store_version where application = ? and config_name = ? and profile = ? and deleted = 0",
                storeKey.getApplication(), storeKey.getConfigName(), localVersion.getProfile()));
        // No active row gives version 0, e.g. for a key that is not configured or has only deleted
        // rows.
        if (first == null) {
            return 0;
        }
        final JsonObject storeVersion = JsonObject.toJsonObject(first);
        // The second argument, 0, is the fallback when the row's map yields no version value.
        return storeVersion.getLongValue("version", 0);
    }

    @Override
    public Map<StoreKey, StoreVersion> longPolling(Map<StoreKey, StoreVersion> configStores) {
        return checkUpdate(configStores);
    }

    @Override
    public String loadData(StoreKey key, StoreVersion version) {
        // Version and profile together pick one stored snapshot; e.g. version 7 of profile dev
        // reads the row with version = 7 and profile = 'dev'.
        final Map<String, Object> value = Safes.first(jdbcTemplate.queryForList(
                "select `config_data` from config_store_data where application = ? and config_name = ? and version = ? and profile = ? and deleted = 0",
                key.getApplication(), key.getConfigName(), version.getVersion(), version.getProfile()));
        // A missing row returns empty content instead of failing.
        if (value == null) {
            return "";
        }
        final JsonObject storeData = JsonObject.toJsonObject(value);
        return storeData.getString("config_data");
    }

    @Override
    public void recordOperateLog(ConfigOperatorType type, StoreKey key, StoreVersion version, Throwable e) {
        String sql = "INSERT INTO config_store_operate_log (type, application, config_name, version, profile, msg) VALUES (?, ?, ?, ?, ?, ?)";
        // With no exception the message column gets an empty string, while an exception without a
        // message stores its null message.
        String msg = e == null ? "" : e.getMessage();
        // Arguments follow the placeholder order above: the type's code, application, config name,
        // version, profile and message. Any database error from the insert propagates to the
        // caller as Spring's unchecked data access exception.
        jdbcTemplate.update(sql, type.getCode(), key.getApplication(), key.getConfigName(), version.getVersion(), version.getProfile(), msg);
    }

}
