/*
 * Setup writes two XML files and one text file under test-classes/encrypted, then runs the tool's
 * main on that directory to encrypt them and write both key files. It then reads the AES key back
 * from key.properties into the static field that the tests share. The tests check the shape of the
 * encrypted output, the contents of both key files, and that bad arguments write nothing. They
 * also check that XMLUtil decrypts with the key passed in or with the key stored in m11.cfg, and
 * that SecretKeyUtil reads the key only from a file that holds it.
 */
package com.meldevo.util.xml.Offuscate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.utils.EncryptionConstants;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Encrypts into test-classes/encrypted, which is on the class path where decryption looks.
 */
class ObfuscateXMLFilesTest {

    private static final String OUTLETS = "<outlets version=\"2\"><outlet id=\"1\">Server A</outlet><outlet id=\"2\">Router</outlet></outlets>";
    private static final Path DIR = Path.of("test-classes", "encrypted");
    private static SecretKey key;

    @BeforeAll
    static void encrypt() throws Exception {
        Files.createDirectories(DIR);
        Files.writeString(DIR.resolve("outlets.xml"), "<?xml version=\"1.0\"?>\n" + OUTLETS);
        Files.writeString(DIR.resolve("groups.xml"), "<groups><group name=\"a\"/></groups>");
        Files.writeString(DIR.resolve("readme.txt"), "not xml");
        Files.deleteIfExists(Path.of("key.xml"));
        ObfuscateXMLFiles.main(new String[] { DIR.toString(), "key.xml", "key.properties", "1042", "enroll.test", "provision.test" });
        Properties properties = new Properties();
        properties.load(new FileInputStream("key.properties"));
        // The key is stored in Base64 under MicroLinkPowerSource.OutletNameKey and rebuilt here as
        // an AES SecretKeySpec.
        key = new SecretKeySpec(Base64.getDecoder().decode(properties.getProperty("MicroLinkPowerSource.OutletNameKey")), "AES");
    }

    @Test
    void encryptsEveryXmlFileAndWritesTheKeyFiles() throws Exception {
        assertTrue(Files.exists(DIR.resolve("groups.xml.enc")));
        assertFalse(Files.exists(DIR.resolve("readme.txt.enc")));
        Document encrypted;
        // Each .enc file holds a Java-serialized DOM Document.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(DIR.resolve("outlets.xml.enc").toFile()))) {
            encrypted = (Document) in.readObject();
        }
        Element root = encrypted.getDocumentElement();
        assertEquals("outlets", root.getTagName());
        assertEquals("2", root.getAttribute("version"));
        // The root keeps its name and attributes, but its children are replaced by a single
        // EncryptedData element.
        assertEquals(1, root.getChildNodes().getLength());
        assertEquals(EncryptionConstants._TAG_ENCRYPTEDDATA, root.getFirstChild().getLocalName());
        // ISO-8859-1 maps every byte to one character, so this check scans the raw file bytes for
        // plaintext.
        assertFalse(Files.readString(DIR.resolve("outlets.xml.enc"), java.nio.charset.StandardCharsets.ISO_8859_1).contains("Router"));

        // Both key files must hold the same properties, and the .xml one is read with loadFromXML.
        for (String file : new String[] { "key.xml", "key.properties" }) {
            Properties written = new Properties();
            try (FileInputStream in = new FileInputStream(file)) {
                if (file.endsWith(".xml")) {
                    written.loadFromXML(in);
                } else {
                    written.load(in);
                }
            }
            assertEquals("1042", written.getProperty("PicardComponent.BuildNumber"));
            assertEquals("enroll.test", written.getProperty(SecretKeyUtil.SC_ENROLL_HOST_KEY));
            assertEquals("provision.test", written.getProperty(SecretKeyUtil.SC_PROVISION_HOST_KEY));
            assertEquals(Base64.getEncoder().encodeToString(key.getEncoded()), written.getProperty("MicroLinkPowerSource.OutletNameKey"));
        }
    }

    @Test
    void badArgumentsWriteNothing() throws Exception {
        // A single argument, or a directory that does not exist, makes the run fail, and neither
        // key file appears.
        assertThrows(RuntimeException.class, () -> ObfuscateXMLFiles.main(new String[] { DIR.toString() }));
        assertThrows(RuntimeException.class, () -> ObfuscateXMLFiles.main(new String[] { "no-such-dir", "other.xml", "other.properties", "1", "e", "p" }));
        assertFalse(new File("other.xml").exists());
        assertFalse(new File("other.properties").exists());
        // a key that cannot be saved fails the run
        Path unsaved = Files.createDirectories(Path.of("unsaved"));
        Files.writeString(unsaved.resolve("a.xml"), "<a/>");
        // The properties path points into a directory that does not exist, so saving the key
        // fails.
        assertThrows(RuntimeException.class, () -> ObfuscateXMLFiles.main(new String[] { unsaved.toString(), "unsaved.xml", "no-such-dir/unsaved.properties", "1", "e", "p" }));
    }

    @Test
    void decryptsWithTheGivenKey() throws Exception {
        assertEquals(OUTLETS, new XMLOutputter().outputString(XMLUtil.decryptMicrolinkFile("encrypted/outlets.xml", key).getRootElement()));
        // A resource that is missing gives null rather than an exception.
        assertNull(XMLUtil.decryptMicrolinkFile("encrypted/missing.xml", key));
    }

    @Test
    void decryptsWithTheKeyInM11Cfg() throws Exception {
        Files.deleteIfExists(Path.of("m11.cfg"));
        // With no m11.cfg there is no stored key, so decryption without a key gives null.
        assertNull(XMLUtil.decryptMicrolinkFile("encrypted/outlets.xml"));
        UpslinkAdapterPermanentStorageFactory.INSTANCE.get().writeData(new ComponentID("MicroLinkPowerSource"),
                "OutletNameKey", Base64.getEncoder().encodeToString(key.getEncoded()));
        assertEquals(OUTLETS, new XMLOutputter().outputString(XMLUtil.decryptMicrolinkFile("encrypted/outlets.xml").getRootElement()));

        // Reading m11.cfg yields the same key, which shows that the storage write landed in that
        // file; SecretKeySpec equality compares the algorithm and the bytes.
        assertEquals(key, SecretKeyUtil.readSecretKey("m11.cfg", "AES"));
    }

    @Test
    void readsTheKeyOnlyFromAFileThatHoldsIt() throws Exception {
        Map<String, String> other = new HashMap<>();
        other.put("AutoUpdate.ServerUpdateCheckPath", "https://updates.test");
        // A serialized map without the key entry makes readSecretKey throw, and so does a file
        // that does not exist.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("nokey.cfg"))) {
            out.writeObject(other);
        }
        assertThrows(RuntimeException.class, () -> SecretKeyUtil.readSecretKey("nokey.cfg", "AES"));
        assertThrows(RuntimeException.class, () -> SecretKeyUtil.readSecretKey("missing.cfg", "AES"));

        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture what main prints, and the finally restores it even if
        // main throws.
        System.setOut(new PrintStream(printed));
        try {
            SecretKeyUtil.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        assertEquals("Success", printed.toString().trim());
    }
}
