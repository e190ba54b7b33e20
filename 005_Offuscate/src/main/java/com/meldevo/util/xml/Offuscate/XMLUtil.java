/*
 * Encrypts every .xml file in a directory with one fresh AES key, writing each result as a
 * Java-serialized DOM Document to a sibling .enc file, and turns such files back into a jDOM
 * Document. encryptMicrolinkXMLFiles drives the encrypting side: it parses each file with
 * getDocument, passes it through encryptDocument, serializes it, and saves the key through
 * SecretKeyUtil only after the loop. decryptMicrolinkFile gets the key, from permanent storage
 * unless one is passed in, deserializes the .enc resource from the classpath and hands it to
 * decryptDocument.
 */
package com.meldevo.util.xml.Offuscate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.crypto.SecretKey;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.utils.EncryptionConstants;
import org.jdom.input.DOMBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLUtil {

  static {
    // The XML security library must be initialized before XMLCipher is used; this static block
    // does it once, when the class loads.
    Init.init();
  }

  private static final Logger theLogger = LogManager.getLogger(XMLUtil.class);

  private static final String XMLFILEEXT = ".xml";
  private static final String ENCFILEEXT = ".enc";

  private static final String KEYGEN_ALGO = "AES";

  public static Document getDocument(String fName) throws Exception {

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Empty allowed-protocol lists stop the parser from fetching external DTDs or schemas while
    // reading a file.
    dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    DocumentBuilder db = dbf.newDocumentBuilder();
    return db.parse(fName);
  }

  /**
   * The first output file gets the XML properties form and the second the plain properties form,
   * in saveSecretKey's order. A missing path or a non-directory is skipped without error, and a
   * directory with no matching files writes no key files.
   */
  public static void encryptMicrolinkXMLFiles(String xmlDir, String keyGenOutputFile,
      String secretKeyOutFile, String buildNumber, String enrollHost, String provisionHost)
      throws Exception {
    File srcDir = new File(xmlDir);
    Document doc = null;
    if (srcDir.exists() && srcDir.isDirectory()) {
      File[] files = srcDir.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          // Only names whose last extension is exactly .xml, case-sensitive, pass: in config.xml
          // the last dot is at index 6, so it is accepted; config.xml.enc ends in .enc, so a rerun
          // does not pick up earlier output; and .xml, whose only dot is at index 0, is excluded.
          if (name.lastIndexOf('.') > 0) {
            String ext = name.substring(name.lastIndexOf('.'));
            if (ext.equals(XMLFILEEXT)) {
              return true;
            }
          }
          return false;
        }
      });
      int numXmlFiles = files == null ? 0 : files.length;
      if (numXmlFiles > 0) {
        // One key covers every file in this run, so the .enc files of a run decrypt only with the
        // key saved by that same run.
        SecretKey key = SecretKeyUtil.getSecretKey(KEYGEN_ALGO);
        if (key == null) {
          throw new RuntimeException("Secret Key generation Failed");
        }

        for (int ii = 0; ii < numXmlFiles; ii++) {
          File aXmlFile = files[ii];
          String fname = aXmlFile.getName();
          doc = getDocument(aXmlFile.toString());

          doc = encryptDocument(doc, key, EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES256);
          // For a.xml the output is a.xml.enc in the same directory, overwriting any earlier one;
          // decryption later asks for the base name a.xml and appends .enc.
          File encFile = new File(xmlDir + File.separator + fname + XMLUtil.ENCFILEEXT);

          FileOutputStream fout = null;
          ObjectOutputStream oout = null;
          try {
            fout = new FileOutputStream(encFile);
            oout = new ObjectOutputStream(fout);
            // The whole DOM Document is Java-serialized instead of being written as XML text;
            // decryptMicrolinkFile reverses this with readObject.
            oout.writeObject(doc);
            oout.flush();
          } finally {
            try {
              if (oout != null) {
                oout.close();
              }
            } catch (IOException io) {

            }
            try {
              if (fout != null) {
                fout.close();
              }
            } catch (IOException io) {

            }
          }

        }
        // The key is saved last, so a parse or encryption failure writes no key files for this
        // run, although .enc files already written stay in place.
        SecretKeyUtil.saveSecretKey(key, keyGenOutputFile, secretKeyOutFile, buildNumber, enrollHost,
            provisionHost);
      }
    }
  }

  /**
   * Encrypts in place and returns the same Document; the root element stays as plain markup, and
   * its children are replaced by one EncryptedData element.
   */
  public static Document encryptDocument(Document doc, SecretKey key, String aesKeyIdentifier)
      throws Exception {
    // root element of the document to encrypt
    Element rootElement = doc.getDocumentElement();
    // get cipher instance to encrypt
    XMLCipher xmlCipher = XMLCipher.getInstance(aesKeyIdentifier);
    // initialize using the encrypt key
    xmlCipher.init(XMLCipher.ENCRYPT_MODE, key);
    // encrypt only the content of the root element, in place
    xmlCipher.doFinal(doc, rootElement, true);

    return doc;

  }

  /**
   * Reads the secret key from permanent storage and decrypts the file, returning a jDOM document
   */
  public static org.jdom.Document decryptMicrolinkFile(String basefilename) throws Exception {
    theLogger.debug("decryptMicrolinkFile");
    org.jdom.Document jdoc = null;

    // When storage holds no key, this is null, and the method returns null without opening any
    // file.
    SecretKey key = SecretKeyUtil.readSecretKey(KEYGEN_ALGO);

    if (key != null) {
      jdoc = decryptMicrolinkFile(basefilename, key);
    }
    theLogger.traceExit();
    return jdoc;
  }

  public static org.jdom.Document decryptMicrolinkFile(String basefilename, SecretKey key)
      throws Exception {
    theLogger.debug("decryptMicrolinkFile(name, key)");
    // An empty base name gives null; a null one throws NullPointerException.
    if (basefilename.isEmpty()) {
      return null;
    }

    String enc_filename = basefilename + XMLUtil.ENCFILEEXT;

    InputStream encIS = null;
    Document doc = null;

    theLogger.debug("openFile");
    try {
      // The .enc file is looked up as a system classpath resource, not as a file path; when it is
      // not found, the method logs this and returns null.
      encIS = ClassLoader.getSystemResourceAsStream(enc_filename);
      if (encIS != null) {
        ObjectInputStream oin = new ObjectInputStream(encIS);
        doc = (Document) oin.readObject();

      } else {
        theLogger.debug("unable to find file:" + enc_filename);
      }

    } finally {
      try {
        if (encIS != null) {
          encIS.close();
        }
      } catch (IOException io) {

      }

    }
    theLogger.debug("openFile done");
    // should now have an encrypted document that I can decrypt then convert back to jDOM

    org.jdom.Document jdoc = null;

    if (doc != null) {
      jdoc = decryptDocument(doc, key, EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES256);
    } else {
      theLogger.debug("no Document to decrypt");
    }

    theLogger.debug("decrypt Done");
    return jdoc;

  }

  public static org.jdom.Document decryptDocument(Document doc, SecretKey key,
      String aesKeyIdentifier) throws Exception {
    theLogger.debug("decryptDocument");
    // Only the first EncryptedData element in the XML Encryption namespace is decrypted, which
    // covers the single element encryptDocument produces per file.
    Element encryptedDataElement = (Element) doc
        .getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS, EncryptionConstants._TAG_ENCRYPTEDDATA)
        .item(0);
    theLogger.debug("get Cipher");
    XMLCipher xmlCipher = XMLCipher.getInstance();
    theLogger.debug("init Cipher");
    xmlCipher.init(XMLCipher.DECRYPT_MODE, key);
    theLogger.debug("do final Cipher");
    xmlCipher.doFinal(doc, encryptedDataElement);
    theLogger.debug("make builder");
    // After decryption the DOM holds the original root content again, and DOMBuilder copies it
    // into a jDOM Document for the caller.
    DOMBuilder builder = new DOMBuilder();
    theLogger.debug("do Build");
    org.jdom.Document jdoc = builder.build(doc);
    theLogger.traceExit();
    return jdoc;
  }
}
