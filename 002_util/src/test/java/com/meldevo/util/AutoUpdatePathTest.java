/*
 * Tests AutoUpdatePath.main, which rewrites the auto-update entry of a configuration file that
 * holds one Java-serialized Map. writeCfg serializes a map into the temporary directory and
 * readCfg reads it back. Each test builds a file, runs main with a path and a target, and then
 * inspects the map that main wrote. A target is either a short environment name that becomes a
 * full URL, or a URL that is stored as given; either one removes both pending-update keys and
 * keeps the other entries. The error cases check the exception message and that the file bytes are
 * unchanged.
 */
package com.meldevo.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoUpdatePathTest {

    /**
     * JUnit creates a fresh directory for each test and removes it afterwards, so m11.cfg never
     * carries over from one test to another.
     */
    @TempDir
    Path dir;

    private File writeCfg(Map<String, Object> content) throws Exception {
        File cfg = dir.resolve("m11.cfg").toFile();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cfg))) {
            out.writeObject(content);
        }
        return cfg;
    }

    /**
     * Expects the file to hold a single serialized Map, as writeCfg produces.
     */
    private static Map<?, ?> readCfg(File cfg) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cfg))) {
            return (Map<?, ?>) in.readObject();
        }
    }

    @Test
    void rewritesTheUrlAndDropsThePendingUpdate() throws Exception {
        Map<String, Object> content = new HashMap<>();
        content.put(AutoUpdatePath.KEY, "https://old.example/check");
        content.put(AutoUpdatePath.KEY_UPDATE_ALREADY_AVAIL, "true");
        content.put(AutoUpdatePath.KEY_UPDATE_ALREADY_AVAIL2, "https://old.example/update.bin");
        content.put("Security.Salt", "0a1b");
        File cfg = writeCfg(content);

        // stage is a short name that main expands to the full URL asserted next.
        AutoUpdatePath.main(new String[] { cfg.getPath(), "stage" });
        Map<?, ?> result = readCfg(cfg);
        assertEquals("https://stage.updates.example/pcbe/autoupdate.cfm", result.get(AutoUpdatePath.KEY));
        assertFalse(result.containsKey(AutoUpdatePath.KEY_UPDATE_ALREADY_AVAIL));
        assertFalse(result.containsKey(AutoUpdatePath.KEY_UPDATE_ALREADY_AVAIL2));
        assertEquals("0a1b", result.get("Security.Salt"));

        // A full URL is stored unchanged; the map is left with only the URL and the salt, two
        // entries, because the pending-update keys were removed by the first run.
        AutoUpdatePath.main(new String[] { cfg.getPath(), "http://updates.test/check" });
        result = readCfg(cfg);
        assertEquals("http://updates.test/check", result.get(AutoUpdatePath.KEY));
        assertEquals(2, result.size());
    }

    @Test
    void errorPathsLeaveTheFileAlone() throws Exception {
        // Too few arguments only print the usage.
        AutoUpdatePath.main(new String[] { "m11.cfg" });

        // A path that does not exist raises a RuntimeException whose message ends with does not
        // exist.
        String missing = dir.resolve("missing.cfg").toString();
        assertTrue(assertThrows(RuntimeException.class, () -> AutoUpdatePath.main(new String[] { missing, "prod" }))
                .getMessage().endsWith("does not exist"));

        // A file whose map is empty is rejected with a message starting Can not read.
        File empty = writeCfg(new HashMap<>());
        assertTrue(assertThrows(RuntimeException.class, () -> AutoUpdatePath.main(new String[] { empty.getPath(), "prod" }))
                .getMessage().startsWith("Can not read"));

        Map<String, Object> content = new HashMap<>();
        content.put(AutoUpdatePath.KEY, "https://old.example/check");
        File cfg = writeCfg(content);
        // Saved so that the last assertion can show that neither the bad protocol nor the
        // read-only run changed the file.
        byte[] before = Files.readAllBytes(cfg.toPath());
        // ftp is refused, while the other test shows that http and https targets are accepted.
        assertTrue(assertThrows(RuntimeException.class, () -> AutoUpdatePath.main(new String[] { cfg.getPath(), "ftp://x" }))
                .getMessage().startsWith("Ilegal protocol"));

        // Clearing the write bit is enough unless the process can ignore file permissions.
        cfg.setWritable(false);
        if (cfg.canWrite()) {
            // root may write any file but an immutable one
            new ProcessBuilder("chattr", "+i", cfg.getPath()).start().waitFor();
        }
        try {
            // If neither step made the file read-only, the test is skipped rather than failed.
            assumeFalse(cfg.canWrite(), "no way to make the file read-only here");
            assertTrue(assertThrows(RuntimeException.class, () -> AutoUpdatePath.main(new String[] { cfg.getPath(), "dev" }))
                    .getMessage().endsWith("is not writeable, check permission !"));
        } finally {
            // Runs even when +i was never applied, so the temporary directory can still be deleted
            // after the test.
            new ProcessBuilder("chattr", "-i", cfg.getPath()).start().waitFor();
        }
        assertArrayEquals(before, Files.readAllBytes(cfg.toPath()));
    }
}
