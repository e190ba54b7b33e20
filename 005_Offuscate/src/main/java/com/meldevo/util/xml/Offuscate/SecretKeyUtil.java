/*
 * Generates an AES key, saves it Base64-encoded together with a build number and two host names in
 * both a Properties file and an XML Properties file, and reads such a key back either from the
 * platform's permanent storage or from a file holding a serialized map. The encrypting side calls
 * getSecretKey, uses the key, then calls saveSecretKey; the decrypting side calls a readSecretKey
 * overload with the same algorithm name, so the rebuilt SecretKeySpec carries that label. Every
 * entry name is a component id, a dot, then a key id.
 */
package com.meldevo.util.xml.Offuscate;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.util.SecurityProvider;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;
import com.meldevo.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecretKeyUtil {

  private static final Logger theLogger = LogManager.getLogger(SecretKeyUtil.class);

  private static final String COMPONENT_ID = "MicroLinkPowerSource";
  private static final String KEY_ID = "OutletNameKey";
  /**
   * Dotted name under which the encoded key is saved and looked up in a file map; permanent
   * storage is instead read with the two parts separately, COMPONENT_ID as the component and
   * KEY_ID as the key.
   */
  private static final String SECRETKEY_KEY = COMPONENT_ID + "." + KEY_ID;

  private static final String COMPONENT_ID_PICARD = "PicardComponent";

  private static final String KEY_ID_BUILD_NUMBER = "BuildNumber";
  private static final String BUILD_NUMBER_KEY = COMPONENT_ID_PICARD + "." + KEY_ID_BUILD_NUMBER;

  private static final String COMPONENT_ID_SMARTCONNECT = "SmartConnect";

  private static final String KEY_ID_SMARTCONNECT_ENROLL_HOST = "EnrollHost";
  /**
   * Public, unlike the other entry names, so the host entries can be addressed by the same dotted
   * name from outside this class.
   */
  public static final String SC_ENROLL_HOST_KEY =
      COMPONENT_ID_SMARTCONNECT + "." + KEY_ID_SMARTCONNECT_ENROLL_HOST;

  private static final String KEY_ID_SMARTCONNECT_PROVISION_HOST = "ProvisionHost";
  public static final String SC_PROVISION_HOST_KEY =
      COMPONENT_ID_SMARTCONNECT + "." + KEY_ID_SMARTCONNECT_PROVISION_HOST;

  /**
   * Key size and randomness come from SecurityProvider and Utils; an algorithm name the JVM has no
   * KeyGenerator for makes getInstance throw NoSuchAlgorithmException.
   */
  public static SecretKey getSecretKey(String keyGenAlgorithm) throws NoSuchAlgorithmException {
    KeyGenerator kgen = KeyGenerator.getInstance(keyGenAlgorithm);
    kgen.init(SecurityProvider.AES_KEY_SIZE, Utils.getSecureRandom());
    return kgen.generateKey();
  }

  public static void saveSecretKey(SecretKey secretKey, String secretKeyOutFile, String keyOutFile,
      String buildNumber, String enrollHost, String provisionHost) throws IOException {

    // Base64 text of the raw key bytes, so the key fits a plain string value; a 32-byte key
    // becomes 44 characters, since 32 bytes fill 11 groups of 3 and each group gives 4 characters.
    String encodedKey = Base64.getEncoder().encodeToString(secretKey.getEncoded());

    // Both files get the same four entries. An IOException in either writer is logged and thrown,
    // so the caller sees that the key was not saved.
    writeSecretKeyProperties(keyOutFile, encodedKey, buildNumber, enrollHost, provisionHost);
    writeSecretKey(secretKeyOutFile, encodedKey, buildNumber, enrollHost, provisionHost);
  }

  /**
   * Writes the same four entries as writeSecretKeyProperties, but in the XML properties format; an
   * existing file at outfile is overwritten.
   */
  private static void writeSecretKey(String outfile, String encodedKey, String buildNumber,
      String enrollHost, String provisionHost) throws IOException {
    Properties props = new Properties();

    // Properties rejects null values, so a null build number or host throws NullPointerException
    // here, before the output file is opened.
    props.setProperty(SECRETKEY_KEY, encodedKey);
    props.setProperty(BUILD_NUMBER_KEY, buildNumber);
    props.setProperty(SC_ENROLL_HOST_KEY, enrollHost);
    props.setProperty(SC_PROVISION_HOST_KEY, provisionHost);

    // try-with-resources closes the stream even when storing fails; the IOException is logged and
    // then rethrown unchanged.
    try (OutputStream out = new FileOutputStream(outfile)) {
      props.storeToXML(out, null);
    } catch (IOException e) {
      theLogger.error(e);
      throw e;
    }

  }

  private static void writeSecretKeyProperties(String outfile, String encodedKey,
      String buildNumber, String enrollHost, String provisionHost) throws IOException {
    Properties props = new Properties();

    props.setProperty(SECRETKEY_KEY, encodedKey);
    props.setProperty(BUILD_NUMBER_KEY, buildNumber);
    props.setProperty(SC_ENROLL_HOST_KEY, enrollHost);
    props.setProperty(SC_PROVISION_HOST_KEY, provisionHost);

    try (OutputStream out = new FileOutputStream(outfile)) {
      props.store(out, null);
    } catch (IOException e) {
      theLogger.error(e);
      throw e;
    }
  }


  /**
   * Returns null, after a warning, when storage holds no value, so callers must check the result;
   * text that is not valid Base64 makes decode throw IllegalArgumentException.
   */
  public static SecretKey readSecretKey(String keyGenAlgorithm) throws Exception {
    theLogger.debug("readSecretKey Permanent storage");
    SecretKeySpec secretKeySpec = null;

    IPermanentStorage pStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
    theLogger.debug("readSecretKey B");

    String encodedKey =
        (String) pStorage.readData(new ComponentID(COMPONENT_ID), KEY_ID);
    if (encodedKey != null) {
      byte[] decodedKey = Base64.getDecoder().decode(encodedKey);
      // The algorithm name is only a label on the spec; the decoded bytes are used as they are,
      // with no length check.
      secretKeySpec = new SecretKeySpec(decodedKey, 0, decodedKey.length, keyGenAlgorithm);

    } else {
      theLogger.warn("Unable to load Decryption Key");
    }

    return secretKeySpec;
  }

  /**
   * Reads the secret key from a serialized map stored in the given file.
   */
  @SuppressWarnings("unchecked")
  public static SecretKey readSecretKey(String keyFile, String keyGenAlgorithm) throws Exception {
    theLogger.debug("readSecretKey:" + keyFile);
    SecretKeySpec sks = null;
    File infoFile = new File(keyFile);
    FileInputStream fin = null;
    ObjectInputStream in = null;

    // A missing or unreadable file fails at once with a RuntimeException, unlike the storage
    // overload, which returns null.
    if (infoFile.exists() && infoFile.canRead()) {
      try {
        fin = new FileInputStream(infoFile);
        in = new ObjectInputStream(fin);
        // The file must hold a Java-serialized Map from String to String; a missing key entry
        // raises a RuntimeException instead of returning null.
        Map<String, String> secretKey = (Map<String, String>) in.readObject();
        String encodedKey = secretKey.get(SECRETKEY_KEY);
        if (encodedKey != null) {
          byte[] decodedKey = Base64.getDecoder().decode(encodedKey);
          sks = new SecretKeySpec(decodedKey, 0, decodedKey.length, keyGenAlgorithm);
        } else {
          throw new RuntimeException("Unable to load Decryption Key");
        }
      } finally {
        // Closing the ObjectInputStream also closes the FileInputStream beneath it, so fin is
        // closed directly only when the ObjectInputStream could not be built; errors while closing
        // are ignored.
        try {
          if (in != null)
            in.close();
          else if (fin != null)
            fin.close();
        } catch (IOException e) {

        }
      }
    } else {
      throw new RuntimeException("Cannot read the m11 config file " + keyFile
          + infoFile.getAbsolutePath());
    }

    return sks;
  }

  /**
   * Standalone round-trip check: a generated key is Base64-encoded, decoded into a SecretKeySpec
   * and compared by algorithm and key bytes, printing Success when they match.
   */
  public static void main(String[] args) {
    try {
      SecretKey key = KeyGenerator.getInstance("AES").generateKey();
      String encodedKey = Base64.getEncoder().encodeToString(key.getEncoded());
      byte[] decodedKey = Base64.getDecoder().decode(encodedKey);
      SecretKeySpec sks = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
      if (sks.equals(key)) {
        System.out.println("Success");
      } else {
        System.out.println("Failed");
      }
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

  }

}
