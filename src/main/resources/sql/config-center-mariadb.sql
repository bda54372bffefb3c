-- Tables of the database config center (configcenter.service=database), for MariaDB.

-- The latest version of each application's config file, per profile.
CREATE TABLE IF NOT EXISTS config_store_version (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    application VARCHAR(128) NOT NULL,
    config_name VARCHAR(255) NOT NULL,
    profile     VARCHAR(64)  NOT NULL,
    version     BIGINT       NOT NULL,
    deleted     TINYINT      NOT NULL DEFAULT 0,
    UNIQUE KEY uk_config_store_version (application, config_name, profile)
);

-- The text of each version of a config file.
CREATE TABLE IF NOT EXISTS config_store_data (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    application VARCHAR(128) NOT NULL,
    config_name VARCHAR(255) NOT NULL,
    profile     VARCHAR(64)  NOT NULL,
    version     BIGINT       NOT NULL,
    config_data MEDIUMTEXT   NOT NULL,
    deleted     TINYINT      NOT NULL DEFAULT 0,
    UNIQUE KEY uk_config_store_data (application, config_name, profile, version)
);

-- Which version each client loaded, and how (type: 1 from the config center, 2 from its stored snapshot).
CREATE TABLE IF NOT EXISTS config_store_operate_log (
    id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    type        INT          NOT NULL,
    application VARCHAR(128) NOT NULL,
    config_name VARCHAR(255) NOT NULL,
    version     BIGINT       NOT NULL,
    profile     VARCHAR(64),
    msg         TEXT,
    create_time TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP
);
