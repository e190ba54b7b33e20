/*
 * Integration tests of the configuration layer against real INI files in the working directory.
 * They cover the lookup order (main INI, then backup, then the validator default, each fallback
 * written back), date parsing, error reports, change events heard on another thread, saving to
 * both files, reloading, and starting from absent files. A proxy error handler on the main manager
 * records section_key for each put. The first two tests share the ConfigurationService singleton
 * and its files, so values one test writes stay for later tests; the last two build their own
 * managers over other files.
 */
package com.meldevo.util.configservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.util.configservice.configurationmanagers.BackupConfigurationManager;
import com.meldevo.util.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.util.configservice.configurationmanagers.ConfigurationManagerImpl;
import com.meldevo.util.configservice.validation.IntRangeSetValidator;
import com.meldevo.util.errorservice.ApplicationErrorHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.reloading.ReloadingController;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reads and writes settings through ConfigurationService, which opens pcssconfig.ini and
 * pcssconfig_backup.ini in the working directory (the module's target/).
 */
class ConfigurationServiceTest {

    private static ConfigurationManager config;
    /** the keys of the errors reported to the error handler */
    private static final List<String> reported = new ArrayList<>();

    @BeforeAll
    static void writeIniFiles() throws Exception {
        // In the main INI, port is valid, bad is above 65535, text is not a number, and end is not
        // a real calendar day.
        Files.writeString(Path.of(ConfigurationManager.DEFAULT_INI_FILE),
                "[Net]\nport = 8080\nbad = 99999\ntext = abc\n\n"
                        + "[Schedule]\nstart = 2026-01-15\nend = 2026-02-31\n");
        // The backup supplies a valid value for each entry that is wrong in the main file, and
        // nothing for the keys later read as missing.
        Files.writeString(Path.of(ConfigurationManager.BACKUP_INI_FILE),
                "[Net]\nbad = 3052\ntext = 161\n\n[Schedule]\nend = 2026-03-01\n");
        config = ConfigurationService.getInstance().getConfigurationManager();
        // Only put is recorded, as section and key joined by an underscore; every other call is
        // ignored and returns null.
        config.setApplicationErrorHandler((ApplicationErrorHandler) Proxy.newProxyInstance(
                ApplicationErrorHandler.class.getClassLoader(), new Class<?>[] { ApplicationErrorHandler.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("put")) {
                        reported.add(args[0] + "_" + args[1]);
                    }
                    return null;
                }));
    }

    /**
     * Accepts the range 1 to 65535; a null default means there is none.
     */
    private static IntRangeSetValidator ports(Integer defaultValue) {
        IntRangeSetValidator validator = new IntRangeSetValidator(defaultValue);
        validator.add(1, 65535);
        return validator;
    }

    @Test
    void readsFromTheIniThenTheBackupThenTheDefault() throws Exception {
        // A valid value from the main file comes back unchanged.
        assertEquals(8080, config.getInt("Net", "port", ports(null)));
        // out of range and not a number: the backup's values, written back
        assertEquals(3052, config.getInt("Net", "bad", ports(null)));
        assertEquals(161, config.getInt("Net", "text", ports(null)));
        // missing from both files: the validator's default, written back
        assertEquals(42, config.getInt("Net", "timeout", ports(42)));
        // save writes the values taken from the backup and from the default into the main INI,
        // which the next lines check.
        config.save();
        String saved = Files.readString(Path.of(ConfigurationManager.DEFAULT_INI_FILE));
        assertTrue(saved.contains("bad = 3052") && saved.contains("text = 161") && saved.contains("timeout = 42"), saved);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // A well-formed date parses to the same Date the format gives.
        assertEquals(format.parse("2026-01-15"), config.getDate("Schedule", "start", format));
        // 31 February is rejected, not rolled over into March
        assertEquals(format.parse("2026-03-01"), config.getDate("Schedule", "end", format));
        // getString now returns the backup's date, so it replaced the invalid one in the main
        // configuration.
        assertEquals("2026-03-01", config.getString("Schedule", "end"));
        // Falling back to the backup or to a default is not reported as an error, so nothing has
        // been reported yet.
        assertTrue(reported.isEmpty(), reported.toString());

        // With no value in either file and no default, the result is null and a key.missing report
        // is made under the section.
        assertNull(config.getInt("Net", "retries", ports(null)));
        assertNull(config.getDate("Schedule", "stop", format));
        assertEquals(List.of("Net_key.missing", "Schedule_key.missing"), reported);
        // a string that may be absent is not an error
        assertNull(config.getString("Net", "name"));
        assertEquals(2, reported.size());
    }

    @Test
    void writesSettingsAndTellsTheListeners() throws Exception {
        LinkedBlockingQueue<ConfigurationEvent> events = new LinkedBlockingQueue<>();
        // Events arrive on another thread, so the listener puts them on a queue and each check
        // waits with a timeout.
        config.addConfigurationListener(events::add);

        config.setProperty("Users", "name", "ops");
        assertEquals("ops", config.getString("Users", "name"));
        // The event's property name may carry a section prefix, so it is stripped before
        // comparing.
        assertEquals("name", events.poll(5, TimeUnit.SECONDS).getPropertyName().replace("Users.", ""));
        // addProperty adds a second value under an existing key rather than replacing it, so
        // keyCount becomes 2.
        config.addProperty("Users", "name", "admin");
        assertEquals(2, config.keyCount("Users", "name"));
        config.addProperty("Users", "user_1", "a");
        config.addProperty("Users", "user_3", "b");
        // getEntryIndices collects the numeric suffixes of the indexed keys, 1 and 3 here.
        assertEquals(Set.of(1, 3), config.getEntryIndices("Users"));
        assertEquals(Set.of("name", "user_1", "user_3"), config.getSectionKeys("Users"));

        config.clearProperty("Users", "name");
        assertFalse(config.containsKey("Users", "name"));
        // clearProperties removes every key starting with the prefix, here user_1 and user_3,
        // which leaves the section empty.
        config.clearProperties("Users", "user_");
        assertTrue(config.getSectionKeys("Users").isEmpty());
        config.setProperty("Legacy", "flag", true);
        // clearSection drops the whole section, so containsSection is false and the saved file has
        // no Legacy.
        config.clearSection("Legacy");
        assertFalse(config.containsSection("Legacy"));
        // one event for each of the seven changes after the first, heard aside
        for (int i = 0; i < 7; i++) {
            assertNotNull(events.poll(5, TimeUnit.SECONDS), "change " + i + " was not heard");
        }

        config.setProperty("Users", "admin", "root");
        config.save();
        Path ini = Path.of(ConfigurationManager.DEFAULT_INI_FILE);
        String saved = Files.readString(ini);
        assertTrue(saved.contains("[Users]") && saved.contains("admin = root") && !saved.contains("Legacy"), saved);
        // the backup file gets every change too
        assertTrue(Files.readString(Path.of(ConfigurationManager.BACKUP_INI_FILE)).contains("admin = root"));

        // Editing the file directly and moving its modification time 10 seconds ahead makes the
        // edit newer than the last load.
        Files.writeString(ini, saved.replace("admin = root", "admin = operator"));
        ini.toFile().setLastModified(System.currentTimeMillis() + 10_000);
        Path backup = Path.of(ConfigurationManager.BACKUP_INI_FILE);
        // A section added only to the backup checks that reload rereads the delegate too.
        Files.writeString(backup, Files.readString(backup) + "\n[Site]\nname = lab\n");
        config.reload();
        assertEquals("operator", config.getString("Users", "admin"));
        assertEquals("lab", config.getString("Site", "name"));
    }

    @Test
    void theReloadingTriggerReadsTheChangedFile() throws Exception {
        Path ini = Path.of("watched.ini");
        Files.writeString(ini, "[Net]\nport = 1\n");
        // A manager of its own, with no delegate, over a file of its own.
        ConfigurationManagerImpl watched = new ConfigurationManagerImpl(ini.toString());
        assertEquals("1", watched.getString("Net", "port"));
        Files.writeString(ini, "[Net]\nport = 2\n");
        ini.toFile().setLastModified(System.currentTimeMillis() + 10_000);
        // what the periodic trigger calls
        Field controller = ConfigurationManagerImpl.class.getDeclaredField("reloadingController");
        controller.setAccessible(true);
        assertTrue(((ReloadingController) controller.get(watched)).checkForReloading(null));
        assertEquals("2", watched.getString("Net", "port"));
    }

    @Test
    void missingIniFilesStartEmptyAndAreWrittenOnSave() throws Exception {
        // Removing files left by earlier runs makes both files really absent.
        Files.deleteIfExists(Path.of("absent.ini"));
        Files.deleteIfExists(Path.of("absent_backup.ini"));
        ConfigurationManager backup = new BackupConfigurationManager("absent_backup.ini");
        ConfigurationManager main = new ConfigurationManagerImpl("absent.ini");
        main.setDelegate(backup);
        // An absent file acts as an empty configuration rather than an error, and the delegate
        // lacks the key too, so null comes back.
        assertNull(main.getString("Net", "name"));
        main.setProperty("Net", "name", "ups1");
        main.save();
        assertTrue(Files.readString(Path.of("absent.ini")).contains("name = ups1"));
        // save also writes the delegate's file, creating it.
        assertTrue(Files.readString(Path.of("absent_backup.ini")).contains("name = ups1"));
        // a backup with a delegate lists the keys of a section that only the delegate has
        ConfigurationManager outer = new BackupConfigurationManager("absent_outer.ini");
        outer.setDelegate(backup);
        assertEquals(Set.of("name"), outer.getSectionKeys("Net"));
    }
}
