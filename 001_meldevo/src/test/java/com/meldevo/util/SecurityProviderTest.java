/*
 * Tests SecurityProvider over the shared storage that UpslinkAdapterPermanentStorageFactory hands
 * out, m11.cfg in the working directory, and over the INI files opened by the ConfigurationService
 * singleton. Setup wipes the storage, writes an SNMP section holding two entries, and runs init
 * once. The tests then share that file and that singleton: covered are the creation of the salt
 * and key, sealing values and credentials, moving an INI entry into storage, and the behaviour
 * with an unreadable storage file.
 */
package com.meldevo.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.util.configservice.ConfigurationService;
import com.meldevo.util.configservice.configurationmanagers.ConfigurationManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.crypto.SealedObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SecurityProvider over m11.cfg in the working directory (the module's target/).
 */
class SecurityProviderTest {

    /**
     * The component under which SecurityProvider keeps its random key; the salt and sealed values
     * sit under COMPONENT_ID instead.
     */
    private static final ComponentID PS = new ComponentID(SecurityProvider.UL_PS_COMPONENT);
    private static UpslinkAdapterPermanentStorage storage;

    @BeforeAll
    static void initialiseStorage() throws Exception {
        // Deleting the storage file and its .bak copy makes init start from empty storage, so the
        // salt and key checked below are the ones it creates.
        Files.deleteIfExists(Path.of("m11.cfg"));
        Files.deleteIfExists(Path.of("m11.bak"));
        // One value carries a trailing space, and the move test expects it back trimmed.
        Files.writeString(Path.of(ConfigurationManager.DEFAULT_INI_FILE), "[SNMP]\ncommunity = s3cret \ntrap = tr4p\n");
        // The backup holds the SNMP section but none of its keys.
        Files.writeString(Path.of(ConfigurationManager.BACKUP_INI_FILE), "[SNMP]\n");
        storage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
        assertTrue(SecurityProvider.init(storage));
    }

    @Test
    void initCreatesTheSaltAndTheKeyOnce() throws Exception {
        Object salt = storage.readData(SecurityProvider.COMPONENT_ID, "Salt");
        Object key = storage.readData(PS, SecurityProvider.KEY_RANDOM);
        // Both are expected as 32 lower-case hex characters, that is 16 bytes each.
        assertTrue(((String) salt).matches("[0-9a-f]{32}"), salt.toString());
        assertTrue(((String) key).matches("[0-9a-f]{32}"), key.toString());
        // A second init must keep the existing salt and key rather than generating new ones.
        assertTrue(SecurityProvider.init(storage));
        assertEquals(salt, storage.readData(SecurityProvider.COMPONENT_ID, "Salt"));
        assertEquals(key, storage.readData(PS, SecurityProvider.KEY_RANDOM));
    }

    @Test
    void sealsValuesAndCredentials() throws Exception {
        assertTrue(SecurityProvider.setSealedString(storage, "SMTP", "password", "pa55"));
        assertEquals("pa55", SecurityProvider.getSealedString(storage, "SMTP", "password"));
        // The raw entry sits under the key getPermStorageKey derives from the section and name
        // joined, and it is a SealedObject, not the plain string.
        Object stored = storage.readData(SecurityProvider.COMPONENT_ID, SecurityProvider.getPermStorageKey("SMTPpassword"));
        assertTrue(stored instanceof SealedObject);
        // An entry that was never sealed reads back as null, not as an exception.
        assertNull(SecurityProvider.getSealedString(storage, "SMTP", "user"));

        SecurityProvider.setCredentials(storage, "admin", "Secret#1");
        List<String> credentials = SecurityProvider.getCredentials(storage);
        assertEquals("admin", credentials.get(0));
        // getCredentials returns the user name, then the password hash: 64 hex characters (32
        // bytes), which differs for a different password.
        assertEquals(SecurityProvider.getHashString("Secret#1"), credentials.get(1));
        assertTrue(credentials.get(1).matches("[0-9a-f]{64}"));
        assertFalse(credentials.get(1).equals(SecurityProvider.getHashString("Secret#2")));
    }

    @Test
    void movesASecretFromTheIniIntoStorage() throws Exception {
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        // The first call reads the INI value, removes the key from the INI and seals the value
        // into storage.
        assertEquals("s3cret", SecurityProvider.getStringAndMoveFromIni(storage, "SNMP", "community"));
        assertFalse(config.containsKey("SNMP", "community"));
        assertEquals("s3cret", SecurityProvider.getSealedString(storage, "SNMP", "community"));
        // once moved, it is read from storage
        assertEquals("s3cret", SecurityProvider.getStringAndMoveFromIni(storage, "SNMP", "community"));
        // A key found in neither the INI nor storage gives null.
        assertNull(SecurityProvider.getStringAndMoveFromIni(storage, "SNMP", "missing"));

        // After setLinuxPermissions, m11.bak is expected to equal m11.cfg byte for byte.
        SecurityProvider.setLinuxPermissions();
        assertArrayEquals(Files.readAllBytes(Path.of("m11.cfg")), Files.readAllBytes(Path.of("m11.bak")));
    }

    @Test
    void anUnreadableStorageFileIsAStorageEntryException() throws Exception {
        // Plain text is not a serialized map, so loading fails; writeData fails too, because it
        // loads the map before putting the entry.
        File corrupt = new File("corrupt.cfg");
        Files.writeString(corrupt.toPath(), "not a serialized map");
        UpslinkAdapterPermanentStorage broken = new UpslinkAdapterPermanentStorage(corrupt);
        assertThrows(StorageEntryException.class, () -> broken.readData(PS, "any"));
        assertThrows(StorageEntryException.class, () -> broken.writeData(PS, "any", "value"));
        // a secret stays in the INI file until storage holds it
        assertEquals("tr4p", SecurityProvider.getStringAndMoveFromIni(broken, "SNMP", "trap"));
        // The trap entry is still in the INI, because storing it failed.
        assertTrue(ConfigurationService.getInstance().getConfigurationManager().containsKey("SNMP", "trap"));
        // A file that does not exist reads as empty storage, so any key gives null.
        assertNull(new UpslinkAdapterPermanentStorage(new File("absent.cfg")).readData(PS, "any"));
    }
}
