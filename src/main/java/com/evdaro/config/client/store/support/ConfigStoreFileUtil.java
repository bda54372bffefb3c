/*
 * Maps each StoreKey and StoreVersion to files in one local home directory and reads and writes
 * them. These are versioned snapshots under application/v1, a reference file holding the chosen
 * version as "version,profile", an override file, and a classpath test file. Override and test
 * files are fallbacks for getOverrideSnapshot. Snapshots are written to a temporary file and then
 * moved into place, and purgeSnapshots trims old snapshot files of one name and profile. Snapshot,
 * reference, override and purge operations resolve against CONFIG_STORE_HOME, which is built on
 * first use.
 */
package com.evdaro.config.client.store.support;

import com.google.common.base.Charsets;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.io.Files;
import com.evdaro.config.client.ConfigResource;
import com.evdaro.config.client.store.StoreKey;
import com.evdaro.config.client.store.StoreSnapshot;
import com.evdaro.config.client.store.StoreVersion;
import com.evdaro.framework.core.common.utils.EnvUtils;
import com.evdaro.framework.core.common.utils.Safes;
import com.evdaro.framework.core.common.utils.Splitters;
import com.evdaro.framework.core.service.resource.EnvironmentResource;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class ConfigStoreFileUtil {


    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigStoreFileUtil.class);

    /**
     * 引用文件后缀
     */
    private static final String VERSION_EXT = ".ver1";

    /**
     * 快照文件目录
     */
    private static final String SNAPSHOT_DIR = "/v1";

    /**
     * 本地存储格式(无版本)
     */
    private static final String LOCAL_FORMAT = "%s/%s";
    /**
     * 历史快照版本缓存格式
     */
    private static final String SNAPSHOT_FORMAT = "%s" + SNAPSHOT_DIR + "/%s.%s.%s";
    /**
     * 覆盖快照文件路径格式 (override/application/config_name)
     */
    private static final String OVERRIDE_FORMAT = "override/%s/%s";

    /**
     * 测试快照文件路径格式 (config_test/application/config_name)
     */
    private static final String LOCAL_TEST_FORMAT = "config_test/%s/%s";
    /**
     * Joins application, config name and VERSION_EXT, e.g. order/db.properties.ver1 for
     * application order and config db.properties.
     */
    private static final String REFERENCE_FORMAT = "%s/%s%s";

    /**
     * 历史版本文件清理 从服务器同步时最多保留最近的3个版本
     */
    private static final int MAX_RETAIN_VERSION = 3;

    //######################################### 文件读取 #########################################

    public static StoreVersion readVersion(File file) {
        // Expects a first line "version,profile" as storeReference writes it, so "12,prod" gives
        // version 12 and profile prod. A missing file, a missing second part, a non-numeric
        // version or a read error all yield ABSENT.
        try {
            if (file.canRead()) {
                String line = Files.asCharSource(file, Charsets.UTF_8).readFirstLine();
                Iterable<String> strs = Splitters.SPLITTER_COMMA.split(Safes.of(line));
                Iterator<String> iterator = strs.iterator();
                long version = Long.parseLong(iterator.next());
                String profile = iterator.next();
                return new DefaultStoreVersion(version, profile);
            }
        } catch (Exception e) {
            LOGGER.warn("读取引用文件失败 {}", file);
        }
        return DefaultStoreVersion.ABSENT;
    }

    //######################################## 路径创建 ########################################

    public static File createLocalFile(StoreKey key, StoreVersion version) {
        return createLocalFile(CONFIG_STORE_HOME.get(), key, version);
    }

    public static File createLocalFile(File home, StoreKey key, StoreVersion version) {
        // The path holds only application and config name, e.g. order/db.properties.
        String snapshot = String.format(LOCAL_FORMAT, key.getApplication(), key.getConfigName());
        return new File(home, snapshot);
    }

    /**
     * @param home    配置存储目录
     * @param key     key
     * @param version 版本
     * @return file
     */
    public static File createSnapshotFile(File home, StoreKey key, StoreVersion version) {
        // Application order, config db.properties, version 12 and profile prod give
        // order/v1/db.properties.12.prod; purgeSnapshots parses this name.version.profile layout
        // back apart.
        String snapshot = String.format(SNAPSHOT_FORMAT, key.getApplication(), key.getConfigName(), version.getVersion(), version.getProfile());
        return new File(home, snapshot);
    }

    /**
     * @param home 配置存储目录
     * @param key  key
     * @return file
     */
    public static File createReferenceFile(File home, StoreKey key) {
        String reference = String.format(REFERENCE_FORMAT, key.getApplication(), key.getConfigName(), VERSION_EXT);
        return new File(home, reference);
    }

    /**
     * @param home 配置存储目录
     * @param key  key
     * @return file
     */
    public static File createOverrideFile(File home, StoreKey key) {
        String override = String.format(OVERRIDE_FORMAT, key.getApplication(), key.getConfigName());
        return new File(home, override);
    }

    /**
     * @param key key
     * @return file
     */
    public static File createLocalTestFile(StoreKey key) throws URISyntaxException {
        String localTest = String.format(LOCAL_TEST_FORMAT, key.getApplication(), key.getConfigName());
        // Looked up through the context class loader; returns null when no config_test resource
        // exists for this key.
        URL url = Thread.currentThread().getContextClassLoader().getResource(localTest);
        if (url == null) {
            return null;
        }
        return new File(url.toURI());
    }


    //######################################### 快照相关 #########################################

    public static boolean hasSnapshot(StoreKey key, StoreVersion version) {
        return createSnapshotFile(CONFIG_STORE_HOME.get(), key, version).exists();
    }

    public static void storeSnapshot(StoreKey key, StoreSnapshot<String> snapshot) throws IOException {
        // Parent directories are created here because neither the rename nor the copy below
        // creates them.
        File snapshotFile = createSnapshotFile(CONFIG_STORE_HOME.get(), key, snapshot.getVersion()); // 落地文件
        snapshotFile.getParentFile().mkdirs();

        // If a snapshot of this version already exists it is kept as is, and the new temp file is
        // only removed in the finally block.
        File file = null;
        try {
            // Content is written to a temp file first, so when the rename succeeds the snapshot
            // path appears in one step with its full content.
            file = File.createTempFile("config", ".tmp"); // 临时文件
            Files.asCharSink(file, Charsets.UTF_8).write(snapshot.getContent());

            // 将临时文件重命名为快照文件
            if (snapshotFile.exists() || file.renameTo(snapshotFile)) {
                // 成功, 不用任何操作
            } else { // 重命名失败时复制
                // renameTo can fail, for example across file systems. The copy then runs under a
                // class-wide lock with a second existence check, so two threads in this JVM don't
                // both copy into the file.
                synchronized (V1ConfigStore.class) { // synchronized
                    if (!snapshotFile.exists()) {
                        Files.copy(file, snapshotFile);
                    }
                }
            }
            // Clearing read for everyone and then granting it to the owner leaves the file
            // readable only by its owner, where the file system supports these flags.
            snapshotFile.setReadable(false, false); // 删掉其它
            snapshotFile.setReadable(true, true); // 仅设置自己可读
        } finally {
            // The temp file remains after a copy or when the snapshot already existed; a failed
            // delete is only logged.
            if (file != null && file.exists()) {
                if (!file.delete()) {
                    LOGGER.warn("删除临时文件失败. key: {}, snapshot: {}, file: {}", key, snapshot, file);
                }
            }
        }
    }

    public static void storeReference(StoreKey key, StoreVersion version) throws IOException {
        // Writes one line, e.g. 12,prod, that readVersion parses back; no directories are created,
        // so the application directory must already exist.
        File reference = getReferenceFile(key); // 引用文件
        Files.asCharSink(reference, Charsets.UTF_8).write(Long.toString(version.getVersion(), 10) + "," + version.getProfile());
    }

    public static File getReferenceFile(StoreKey key) {
        return createReferenceFile(CONFIG_STORE_HOME.get(), key);
    }

    /**
     * @param key     key
     * @param version 版本
     * @return StoreSnapshot
     */
    public static StoreSnapshot<String> getLocalSnapshot(StoreKey key, StoreVersion version) throws IOException {
        // The returned snapshot carries the version passed in, not one read from the file; a
        // missing file surfaces as IOException.
        File localFile = createLocalFile(CONFIG_STORE_HOME.get(), key, version);
        return new DefaultStoreSnapshot(version, Files.asCharSource(localFile, Charsets.UTF_8).read());
    }

    /**
     * @param key     key
     * @param version 版本
     * @return StoreSnapshot
     */
    public static StoreSnapshot<String> getSnapshot(StoreKey key, StoreVersion version) throws IOException {
        File snapshot = createSnapshotFile(CONFIG_STORE_HOME.get(), key, version);
        return new DefaultStoreSnapshot(version, Files.asCharSource(snapshot, Charsets.UTF_8).read());
    }

    /**
     * 返回覆盖文件快照 或 测试快照
     *
     * @param key 覆盖文件key
     * @return 覆盖文件
     */
    public static StoreSnapshot<String> getOverrideSnapshot(StoreKey key) {
        // The override file is tried first. Its version number is its last-modified time in
        // milliseconds and its profile the current ConfigResource profile, so editing the file
        // changes the version. The test snapshot gets its version the same way.
        File overrideFile = createOverrideFile(CONFIG_STORE_HOME.get(), key);
        try {
            if (overrideFile.exists()) {
                if (overrideFile.canRead()) {
                    String content = Files.asCharSource(overrideFile, Charsets.UTF_8).read();
                    StoreVersion version = new DefaultStoreVersion(overrideFile.lastModified(), ConfigResource.getInstance().getProfile());
                    return new DefaultStoreSnapshot(version, content);
                } else {
                    // An override file that exists but cannot be read falls through to the test
                    // snapshot, as a read error does.
                    LOGGER.warn("容灾快照文件已找到，但无法读取. key: {}, overrideFile: {}", key, overrideFile);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("容灾快照文件已找到，但读取失败. key: {}, overrideFile: {}", key, overrideFile, e);
        }
        // 如果没有容灾文件或者容灾文件不可读，取测试文件；
        return getLocalTestSnapshot(key);
    }

    /**
     * 获取本地测试文件快照
     *
     * @param key key
     * @return StoreSnapshot
     */
    private static StoreSnapshot<String> getLocalTestSnapshot(StoreKey key) {
        File localTestFile = null;
        try {
            localTestFile = createLocalTestFile(key);
        } catch (URISyntaxException e) {
            LOGGER.warn("查找测试快照文件失败. key: {}, localTestFile: {}", key, localTestFile, e);
            return null;
        }
        // localTestFile有可能为null，需要额外处理
        if (localTestFile != null) {
            try {
                if (!localTestFile.exists()) {
                    return null;
                }
                // Unreadable is only logged; the read is still attempted, and any failure returns
                // null through the catch.
                if (!localTestFile.canRead()) {
                    LOGGER.warn("测试快照文件已找到，但无法读取. key: {}, localTestFile: {}", key, localTestFile);
                }
                String content = Files.asCharSource(localTestFile, Charsets.UTF_8).read();
                StoreVersion version = new DefaultStoreVersion(localTestFile.lastModified(), ConfigResource.getInstance().getProfile());
                return new DefaultStoreSnapshot(version, content);
            } catch (Exception e) {
                LOGGER.warn("测试快照文件已找到，但读取失败. key: {}, localTestFile: {}", key, localTestFile, e);
                return null;
            }
        }
        return null;
    }

    /**
     * 在配置中心有变更时, 清理老版本快照文件.<br>
     * 仅清理配置中心版本
     */
    public static void purgeSnapshots(StoreKey key, StoreVersion version) {
        // Versions up to MAX_RETAIN_VERSION never purge: version 3 gives 0 and returns, while
        // version 10 gives a cutoff of 7.
        long maxPurgeVersion = version.getVersion() - MAX_RETAIN_VERSION;
        if (maxPurgeVersion <= 0) {
            return;
        }
        String snapshotPath = key.getApplication() + SNAPSHOT_DIR;
        File snapshotHome = new File(CONFIG_STORE_HOME.get(), snapshotPath);
        try {
            // Only files with this config name and this version's profile are listed, so snapshots
            // of other profiles are kept.
            File[] sameNameFiles = snapshotHome.listFiles(sameNameAndProfileFilter(key.getConfigName(), version.getProfile()));
            // With three or fewer matching files nothing is deleted, even if some are below the
            // cutoff.
            if (sameNameFiles == null || sameNameFiles.length <= MAX_RETAIN_VERSION) {
                return; // 找不到或历史版本文件还没超限
            }
            for (File file : sameNameFiles) {
                FileWrapper wrapper = new FileWrapper(file);
                // For version 10 this deletes files numbered below 7 or above 10, keeping 7
                // through 10.
                if (wrapper.check(version.getVersion())) {
                    LOGGER.info("开始清理历史版本快照文件. key: {}, version: {}, file: {}", key, version, wrapper);
                    wrapper.delete();
                }
            }
        } catch (Exception e) {
            // A matching name whose version part is not a number makes FileWrapper throw; the
            // catch logs it and ends the pass, so later files in the array are left.
            LOGGER.error("清理历史版本快照文件出现错误. key: {}, version: {}", key, version, e);
        }
    }

    private static FilenameFilter sameNameAndProfileFilter(String configName, String profile) {
        return (dir, name) -> {
            // Parses from the right so dots inside the config name survive: db.properties.12.prod
            // yields profile prod, version 12 and name db.properties. The profile compares
            // case-sensitively, the name ignoring case.
            int profilePosition = name.lastIndexOf('.');
            if (profilePosition < 0) {
                return false;
            }
            String fileProfile = name.substring(profilePosition + 1);
            if (!fileProfile.equals(profile)) {
                return false;
            }
            name = name.substring(0, profilePosition);
            int versionPosition = name.lastIndexOf('.');
            // A name with one dot, such as db.prod, has no version segment and is rejected.
            if (versionPosition < 0) {
                return false;
            }
            String actual = name.substring(0, versionPosition).toLowerCase();
            return configName.toLowerCase().equals(actual);
        };
    }

    /**
     * 根据文件名拆分
     */
    private static class FileWrapper {

        private final File file;

        private final String name;

        private final String profile;

        private final long version;

        /**
         * Splits the name as the filter does: last segment profile, then a segment that must parse
         * as a long, then the lower-cased config name.
         */
        public FileWrapper(File file) {
            Assert.notNull(file, "File must not be null");
            this.file = file;
            String name = file.getName();
            int profilePosition = name.lastIndexOf('.');
            this.profile = name.substring(profilePosition + 1);
            name = name.substring(0, profilePosition);
            int versionPosition = name.lastIndexOf('.');
            this.version = Long.parseLong(name.substring(versionPosition + 1));
            this.name = name.substring(0, versionPosition).toLowerCase();
        }

        public boolean check(long version) {
            return this.version > version || this.version < (version - MAX_RETAIN_VERSION);
        }

        public void delete() {
            // The delete result is ignored, so a file that stays is considered again if
            // purgeSnapshots runs again.
            file.delete();
        }

        @Override
        public String toString() {
            return "{" +
                    "file=" + file +
                    ", name='" + name + '\'' +
                    ", profile='" + profile + '\'' +
                    ", version=" + version +
                    '}';
        }
    }

    /**
     * 配置文件存储的root目录
     */
    private static final Supplier<File> CONFIG_STORE_HOME = Suppliers.memoize(ConfigStoreFileUtil::createHome);

    /**
     * 确保目录存在
     *
     * @return home
     */
    private static File createHome() {
        // Layout is the common store directory plus config, plus the active profile when it has
        // text, e.g. <common>/config/prod.
        EnvironmentResource env = EnvUtils.getEnvironmentResource();
        File home = EnvUtils.getCommonStore();
        String profile = env.getActiveProfile();
        home = new File(home, "config");
        if (StringUtils.hasText(profile)) {
            home = new File(home, profile);
        }
        try {
            if (!home.exists()) {
                home.mkdirs();
            }
            // mkdirs is not checked directly; a path that still isn't a directory fails here.
            if (!home.isDirectory()) {
                throw new IllegalStateException(home.getAbsolutePath() + "必须是目录");
            }
            home.setReadable(false, false); // 删掉其它
            home.setReadable(true, true); // 仅设置自己可读
            return home;
        } catch (Throwable e) {
            // Any failure, including the check above, is rethrown as IllegalStateException naming
            // the path to the caller of CONFIG_STORE_HOME.get().
            throw new IllegalStateException("初始化配置中心本地目录失败" + home.getAbsolutePath(), e);
        }
    }

}
