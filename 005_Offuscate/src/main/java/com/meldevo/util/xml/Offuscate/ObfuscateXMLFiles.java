package com.meldevo.util.xml.Offuscate;

import java.io.File;

/**
 * ObfuscateXMLFiles will encrypt all the xml files and place into the specified directory.
 * It also generates the info file to decrypt the XML files.
 * 
 */
public class ObfuscateXMLFiles {
  /**
   * Encrypts all the xml files present in the specified path
   * 
   * @param args Takes the following arguments
   *          args[0] the path containing the XML files to be encrypted
   *          args[1] the XML file the secret key is written to
   *          args[2] the properties file the secret key is written to
   *          args[3] Build Number
   *          args[4] SmartConnect Enroll Host
   *          args[5] SmartConnect Provision Host
   * 
   */
  public static void main(String[] args) {
    // Exactly six arguments are required; any other count prints the usage line and throws before
    // anything is read or written.
    if (args.length != 6) {
      System.err.println("Usage :");
      System.err
          .println(
              "java com.meldevo.util.xml.Offuscate.ObfuscateXMLFiles <Location of XML Files> <Secret key XML file> <Secret key properties file> <buildNumber> <enrollHost> <provisionHost>");
      throw new RuntimeException("Invalid Arguments");
    }

    String xmlFileDir = args[0];
    String secretKeyOutFile = args[1];
    String keyOutFile = args[2];
    String buildNumber = args[3];
    String enrollHost = args[4];
    String provisionHost = args[5];

    ObfuscateXMLFiles obp = new ObfuscateXMLFiles();
    // Encryption errors are printed to stderr and rethrown, so the tool ends with a failure
    // status.
    try {
      obp.encryptXMLFiles(xmlFileDir, secretKeyOutFile, keyOutFile, buildNumber, enrollHost,
          provisionHost);
    } catch (Exception e) {
      System.err.println("Error encrypting xml files " + e.getMessage());
      throw new RuntimeException("Error encrypting xml files", e);
    }
  }

  /**
   * Only existence and writability are checked here; XMLUtil does nothing at all if the path is
   * not a directory.
   */
  public void encryptXMLFiles(String xmlFilePath, String secretKeyOutFile, String keyOutFile,
      String buildNumber, String enrollHost, String provisionHost) throws Exception {
    File file = new File(xmlFilePath);
    if (!file.exists()) {
      System.out.println("The xml file path " + xmlFilePath + " is incorrect");
      throw new RuntimeException("The xml file path " + xmlFilePath + " is incorrect");

    } else if (!file.canWrite()) {
      System.out.println("The xml file path " + xmlFilePath + " is write protected");
      throw new RuntimeException("The xml file path " + xmlFilePath + " is write protected");

    }
    // The arguments are positional: secretKeyOutFile receives the XML key file and keyOutFile
    // receives the properties file.
    XMLUtil.encryptMicrolinkXMLFiles(xmlFilePath, secretKeyOutFile, keyOutFile, buildNumber,
        enrollHost, provisionHost);
  }

}
