package com.meldevo.util;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.util.configservice.ConfigurationService;
import com.meldevo.util.configservice.ConversionException;
import com.meldevo.util.configservice.configurationmanagers.ConfigurationManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Provides secure encrypt and decrypt methods to store data securely in m11.cfg
 *
 */
public class SecurityProvider {

    public static final String COMPONENT = "Security";
    public static final ComponentID COMPONENT_ID = new ComponentID(COMPONENT);
    public static final String UL_PS_COMPONENT = "MicroLinkPowerSource";
    private static final ComponentID UL_PS_COMPONENT_ID = new ComponentID(UL_PS_COMPONENT);
    public static final String SECTION_CREDENTIALS = "Credentials";
    public static final String KEY_KS = "KS_Access_Data";
    public static final String KEY_SC_KS = "SC_KS_Access_Data";
    public static final String KEY_SC_IOT_HUB = "SC_IoTHub_Connection_String";
    public static final String KEY_SECURITY_PWORDS = "SecurityPasswords";
    public static final String KEY_SECURITY_RESOURCE_LISTS = "SecurityResourceLists";
    public static final String KEY_RANDOM = "OutletNameRdm";
    private static final String KEY_SALT = "Salt";
    public static final String DEFAULT_ALG = "AES";
    private static final String DEFAULT_CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    public static final int AES_KEY_SIZE = 128;
    public static final String DEPRECATED_ALG = "DES";
    private static ReentrantLock lock = new ReentrantLock();
    private static final String oldKey = "OLD_AES_KEY_PLACEHOLDER";
    private static String sKey = oldKey;

    private static String newKey = null;
    private static byte [] desKeyData = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    private static String theSalt = null;
    private static final String DEFAULT_STORAGE_FILE = "m11.cfg";
    private static final String BACKUP_STORAGE_FILE = "m11.bak";
    private static ISecureStorageLogger logger = new SecureStorageEmptyLogger();

    /**
     * Method to set encryption key
     * @param key - encryption key
     */
    public static void setRandom(String key) {
        sKey = key;
    }

    /**
     * Method to initialize the salt and sKey from the cfg file
     * @param storage the permanent storage
     * @return true (success) or false (failure)
     */
    public static boolean init(IPermanentStorage storage)
    {
        logger.logDebug("Entry");

        boolean isSuccess = true;

        try {
            lock.lock();

            if (storage != null) {
                logger.logDebug("Checking if salt in cfg");
                Object saltObj = null;
                Object rdmObj = null;

                try {
                    saltObj = storage.readData(COMPONENT_ID, KEY_SALT);
                }catch (StorageEntryException ex) {
                    // do nothing
                }
                if(null == saltObj) {
                    theSalt = getSaltString();

                    storage.writeData(COMPONENT_ID, KEY_SALT, theSalt);
                }else {
                    theSalt = (String)saltObj;
                }

                logger.logDebug("Checking if rdm in cfg");

                try {
                    rdmObj = storage.readData(UL_PS_COMPONENT_ID, KEY_RANDOM);
                }catch (StorageEntryException ex) {
                    // do nothing
                }

                if(null == rdmObj) {
                    logger.logDebug("Unable to get rdm from cfg, generate new rdm");

                    newKey = getRandomNumber();

                    storage.writeData(UL_PS_COMPONENT_ID, KEY_RANDOM, newKey);

                    isSuccess = upgradeStorage(storage);

                    logger.logDebug("Wrote rdm: " + isSuccess);
                } else {
                    logger.logDebug("Got rdm from cfg");
                    newKey = (String)rdmObj;
                }

                sKey = newKey;
            }
        } catch (StorageEntryException ex) {
            logger.logError("Unable to write: " + ex.getMessage());
            isSuccess = false;
        } finally {
            lock.unlock();
        }

        logger.logInfo("isSuccess: " + isSuccess);

        return isSuccess;
    }

    /**
     * Method which takes a sealed object and returns the decoded String.
     * @param encryptedString object to be decoded.
     * @return Decoded String.
     */
    public static String decodeSealedString(SealedObject encryptedString){
        if(encryptedString == null) return null;

        String decodedString = null;
        String theAlgorithm = encryptedString.getAlgorithm();

        logger.logInfo("decodeSealedString - detected algoritmh = " + theAlgorithm);

        // decode string
        try {
            SecretKey secretKey = new SecretKeySpec(sKey.getBytes(StandardCharsets.UTF_8), DEFAULT_ALG);

            // Objects sealed with the deprecated algorithm use the legacy key.
            if (theAlgorithm.equals(DEPRECATED_ALG)) {
                secretKey = new SecretKeySpec(desKeyData, theAlgorithm);
            }

            decodedString =  ( String ) encryptedString.getObject(secretKey);
        } catch (Exception ex) {
            logger.logError("Unable to Decode String: " + ex.getMessage());
        }
        return decodedString;
    }

    /**
     * Method which takes String object and returns encoded String.
     * @param decodedString String to be encoded.
     * @return object encoded
     */
    public static SealedObject encodeSealedString(String decodedString){
        if(decodedString == null) return null;

        SealedObject encodedStringObj = null;

        // encode data
        try {
            SecretKey secretKey = new SecretKeySpec(sKey.getBytes(StandardCharsets.UTF_8), DEFAULT_ALG);

            Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_TRANSFORMATION);

            cipher.init (Cipher.ENCRYPT_MODE, secretKey);

            encodedStringObj = new SealedObject(decodedString, cipher);

        } catch (Exception ex) {
            logger.logError("Error Occurred Encoding String: " + ex.getMessage());
        }
        return encodedStringObj;
    }

    /**
     * Method to retrieve m11 key.
     *
     * @param key the key
     * @return hash code of the key
     */
    public static String getPermStorageKey( String key )
    {
        return Integer.toString( key.hashCode() );
    }

    /**
     * Method to get random number
     * @return random number
     */
    public static String getRandomNumber() {
        String randomNumber = "";

        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(DEFAULT_ALG);

            keyGen.init(AES_KEY_SIZE, getSecureRandom());

            SecretKey key = keyGen.generateKey();

            randomNumber = Hex.encodeHexString(key.getEncoded());
        } catch (NoSuchAlgorithmException ex) {
            logger.logError("Error Occurred generating random number: " + ex.getMessage());
        }

        return randomNumber;
    }

    /**
     * Utility method to access the sealed hashtable object from secure storage for a sealed object (accounts)
     * @param securedStorage the secured storage
     * @param key the key
     * @param hashkey the hashkey
     * @return the decoded string
     */
    public static String getSealedHashsetString (IPermanentStorage securedStorage, String key, String hashkey) {

        String result = null;

        try {
            //get the hashtable from secure storage with the key
            Hashtable<String,SealedObject> table = (Hashtable<String,SealedObject>)securedStorage.readData(COMPONENT_ID, key);
            SealedObject value = table.get(hashkey);

            assert(value != null);

            result = decodeSealedString(value);
        }catch (StorageEntryException ex)
        {
            logger.logError("Data not in secure storage: " + ex.getMessage());
        }

        return result;
    }

    /**
     * Gets a sealed value, given a ComponentID and key.
     *
     * @param securedStorage - storage
     * @param component - the component
     * @param key - the key
     * @param createHashKey - whether or not to create hash key
     * @return the value
     */
    public static String getSealedString( IPermanentStorage securedStorage, ComponentID component, String key, boolean createHashKey )
    {
        String result = null;

        try {
            // read data from the cfg
            if(createHashKey)
                key = getPermStorageKey(key);

            lock.lock();
            SealedObject value = (SealedObject)securedStorage.readData(component, key);

            result = decodeSealedString(value);

        } catch (StorageEntryException ex) {
            logger.logDebug("Data not in secure storage: " + ex.getMessage());
        } finally {
            lock.unlock();
        }

        return result;
    }

    /**
     * Gets a sealed value, given a section and key.
     *
     * @param securedStorage - storage
     * @param section - the section
     * @param key - the key
     * @return the decoded string (currently stored value or null)
     */
    public static String getSealedString( IPermanentStorage securedStorage, String section, String key )
    {
        return getSealedString( securedStorage, COMPONENT_ID, section + key, true);
    }

    /**
     * This method is responsible to get the value from ini file based on Section and key.
     *
     * @param storage - the permanent storage
     * @param section - the section
     * @param key - the key
     * @return the decoded string (currently stored value or null)
     */
    public static String getStringAndMoveFromIni( IPermanentStorage storage, String section, String key )
    {
        try {
            lock.lock();
            String iniValue = null;
            String storageValue = getSealedString(storage, section, key);
            if (storageValue != null) {
                storageValue = storageValue.trim();
            }

            ConfigurationManager configManager = ConfigurationService.getInstance().getConfigurationManager();

            // If the user still has this value defined in the INI file then lets move it into the m11.cfg
            if(configManager.containsKey(section,key)) {
                logger.logDebug("Value key contained in INI.");
                boolean moved = false;
                try {
                    // Remove the value from the INI and add it to the m11.cfg file
                    iniValue = configManager.getString(section, key);
                    moved = true;

                    if(isNotEmpty(iniValue)) {
                        // Write encoded to m11.cfg
                        logger.logDebug("sealing and writing value to m11.cfg");
                        moved = setSealedString(storage, section, key, iniValue.trim());
                    }
                } catch (ConversionException e) {
                    logger.logError(e.toString());
                } finally {
                    // Remove unencoded value in INI, once m11.cfg holds it
                    if (moved) {
                        configManager.clearProperty(section, key);
                    }
                }
            }

            // If the INI value is empty it means the cfg value is valid
            if(isEmpty(iniValue)) {
                logger.logDebug("Failed to find Encrypt Value in INI, looking in m11.cfg");
                iniValue = storageValue;
            }

            return ( isNotEmpty(iniValue) ? iniValue : storageValue );
        } finally{
            lock.unlock();
        }
    }

    /**
     * Sets the file permissions and creates a backup of m11.cfg if none exists.
     * @throws IOException Error change file permission
     */
    public static void setLinuxPermissions() throws IOException {
        String config = "chmod 0660 ./*.ini; chmod 0660 ./*.m11; chmod 0660 ./m11.*; chmod 0750 ./config.sh";

        logger.logInfo("About to change perms");
        Process chmod = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", config});
        try {
            chmod.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        logger.logInfo("Perms changed, checking backup m11");

        Path theFile = Paths.get(DEFAULT_STORAGE_FILE);
        Path theBackupFile = Paths.get(BACKUP_STORAGE_FILE);

        if( theBackupFile.toFile().exists() ){
            logger.logDebug("Backup m11 exists, do nothing");
        } else{
            Files.copy(theFile, theBackupFile, StandardCopyOption.COPY_ATTRIBUTES);

            logger.logDebug("Backup m11 doesn't exist, Copied file");
        }
    }

    /**
     * Sets the logger
     *
     * @param logger the logger
     */
    public static void setLogger(ISecureStorageLogger logger) {
        SecurityProvider.logger = logger;
    }

    /**
     * Sets the value in the permanent storage.
     *
     * The key name is a concatenated version of the section and key.
     *
     * @param securedStorage - storage
     * @param section - the section
     * @param key - the key
     * @param value - the value to encrypt and set in storage under key name
     * @return true if success, false if fail
     */
    public static boolean setSealedString(IPermanentStorage securedStorage, String section, String key, String value)
    {
        return setSealedString(securedStorage, COMPONENT_ID, section + key, value, true);
    }

    /**
     * Sets the value in the permanent storage.
     *
     * The key name is a ComponentID and key.
     *
     * @param securedStorage - storage
     * @param component - the component
     * @param key - the key
     * @param value - the value to encrypt and set in storage under key name
     * @param createHashKey - whether or not to create hash key
     * @return true if success, false if fail
     */
    public static boolean setSealedString(IPermanentStorage securedStorage, ComponentID component, String key, String value, boolean createHashKey)
    {
        boolean success = false;

        try {

            if(createHashKey) {
                key = getPermStorageKey(key);
            }

            lock.lock();

            SealedObject sealedValue = encodeSealedString(value);

            // write data to the cfg, unless a value could not be sealed
            if (sealedValue != null || value == null) {
                securedStorage.writeData(component, key, sealedValue);

                success = true;
            }

        } catch (StorageEntryException ex) {
            logger.logError("Problem setting value to m11.cfg: " + ex.getMessage());
        } finally {
            lock.unlock();
        }

        return success;
    }

    /**
     * Sets the credentials
     *
     * @param securedStorage - storage
     * @param username the username
     * @param password the password
     * @throws StorageEntryException the StorageEntryException
     * @throws NoSuchAlgorithmException the NoSuchAlgorithmException
     * @throws InvalidKeySpecException the InvalidKeySpecException
     * @throws DecoderException the DecoderException
     */
    public static void setCredentials(ISecureStorage securedStorage, String username, String password) throws StorageEntryException, NoSuchAlgorithmException, InvalidKeySpecException, DecoderException {
        logger.logDebug("Entry");
        try{
            lock.lock();

            Hashtable<String,SealedObject> table = new Hashtable<>();

            //converts the password to a hash value. The hash includes the stored (or newly generated) salt
            initializeSecrets(securedStorage);
            String hashedPassword = getHashString(password);

            SealedObject sealed = SecurityProvider.encodeSealedString(hashedPassword);
            if (null == sealed) {
                logger.logError("null sealed");
                throw new StorageEntryException("Unable to seal the password", null);
            }
            table.put(username, sealed);

            logger.logDebug("write users");

            securedStorage.writeData(COMPONENT, KEY_SECURITY_PWORDS, table);

            Vector<String> resourceList = new Vector<>();
            resourceList.add("picard");

            Hashtable<String, Vector<String>> table2 = new Hashtable<>();
            table2.put(username,resourceList);

            logger.logDebug("write rsrc");

            securedStorage.writeData(COMPONENT, KEY_SECURITY_RESOURCE_LISTS, table2);
        }finally {
            lock.unlock();
        }
    }

    /**
     * Method to retrieve passwords.
     * @param storage the secure storage
     * @return Vector of username and password
     */
    public static Vector<String> getCredentials(ISecureStorage storage)
    {
        String userName = "";
        String password = "";
        Vector<String> credentialResults = new Vector<>();

        logger.logDebug("Entry");
        Hashtable<String, SealedObject> account_table = (Hashtable<String,SealedObject>)storage.readData(COMPONENT, KEY_SECURITY_PWORDS);

        logger.logDebug( "Got account_table: " + account_table );

        // Retrieve and decrypt the encoded u/p.
        if (account_table != null) {
            Enumeration<String> key_list = account_table.keys();

            logger.logDebug( "Got key_list: " + key_list );

            // As we support only one user, break out after getting the first one.
            while (key_list.hasMoreElements()) {
                userName = key_list.nextElement().toString();
                break;
            }

            try {
                lock.lock();
                Object obj = storage.readData(UL_PS_COMPONENT, KEY_RANDOM);
                if( obj instanceof String ) {
                    //use the stored random key for decryption
                    String rdm = obj.toString();
                    setRandom(rdm);
                }

                password = decodeSealedString(account_table.get(userName));
            } finally {
                lock.unlock();
            }

            credentialResults.add(userName);
            credentialResults.add(password);
        } // if != null

        return credentialResults;
    }

    /**
     * Converts a String password into a salted hash value
     * @param password the password
     * @return salted hexed string
     * @throws NoSuchAlgorithmException the NoSuchAlgorithmException
     * @throws InvalidKeySpecException the InvalidKeySpecException
     * @throws DecoderException the DecoderException
     */
    public static String getHashString(String password) throws NoSuchAlgorithmException,
            InvalidKeySpecException, DecoderException {
        int iterationCount = 65536;
        int derivedKeyLength = 256;

        //use PBKDF2 to provide a computationally demanding hash function
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Hex.decodeHex(theSalt.toCharArray()), iterationCount, derivedKeyLength);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        byte[] hash = skf.generateSecret(spec).getEncoded();

        //return the hash as a hex string
        return Hex.encodeHexString(hash);
    }

    /**
     * Converts a String password into a salted hash value. Also prepopulates the salt and random key.
     *
     * @param password the password
     * @param storage the secure storage
     * @return salted hexed string
     * @throws NoSuchAlgorithmException the NoSuchAlgorithmException
     * @throws InvalidKeySpecException the InvalidKeySpecException
     * @throws DecoderException the DecoderException
     */
    public static String getHashString(String password, ISecureStorage storage) throws NoSuchAlgorithmException,
            InvalidKeySpecException, DecoderException {
        initializeSecrets(storage);
        return getHashString(password);
    }

    /**
     * Generates a random salt hex string
     * @return salt
     */
    private static String getSaltString () {
        SecureRandom sr = getSecureRandom();

        //a salt with 16 bytes = 128 bits is often used
        byte[] salt = new byte[16];
        sr.nextBytes(salt);

        //return a hex string representation
        return Hex.encodeHexString(salt);
    }

    /**
     * Reads the secrets contained in the storage (creates them if necessary)
     * @param securedStorage the secure storage
     */
    private static void initializeSecrets(ISecureStorage securedStorage) {
        try {
            lock.lock();

            Object saltObj = null;
            Object rdmObj = null;

            if (null == theSalt) {
                saltObj = securedStorage.readData(COMPONENT, KEY_SALT);

                if(null == saltObj) {
                    logger.logDebug("Unable to get salt from cfg, generate new salt");

                    theSalt = getSaltString();

                    securedStorage.writeData(COMPONENT, KEY_SALT, theSalt);
                }else {
                    logger.logDebug("Got salt from cfg");
                    theSalt = (String) saltObj;
                }
            }

            if (null == newKey) {
                rdmObj = securedStorage.readData(UL_PS_COMPONENT, KEY_RANDOM);

                if (null == rdmObj) {
                    logger.logDebug("Unable to get rdm from cfg, generate new rdm");

                    // The random number needs to be a hex string
                    newKey = getRandomNumber();

                    securedStorage.writeData(UL_PS_COMPONENT, KEY_RANDOM, newKey);

                } else {
                    logger.logDebug("Got rdm from cfg");
                    newKey = (String) rdmObj;
                }

                sKey = newKey;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Utility method to check if a string is empty or not.
     * @param strVal the value
     * @return true if empty false otherwise
     */
    private static boolean isEmpty(String strVal) {
        return (strVal == null || strVal.equals(""));
    }

    /**
     * Utility method to check if a string is not empty not.
     * @param strVal the value
     * @return true if not empty false otherwise
     */
    private static boolean isNotEmpty(String strVal) {
        return (strVal != null && !strVal.equals(""));
    }

    /**
     * Converts SNMP, SMTP credentials to new crypt
     * @param storage the permanent storage
     * @return true success, false fail
     */
    private static boolean upgradeStorage(IPermanentStorage storage) {
        logger.logDebug("Upgrading encrypted values");

        boolean success = true;
        String config = null;
        String retVal = null;
        int v3_prof_i = 1;

        try{
            lock.lock();

            //encrypt snmp v3 authentication passphrases
            for(v3_prof_i = 1 ; v3_prof_i <= IPCBEConstants.MAX_SNMP_USERS; v3_prof_i++) {
                sKey = oldKey;

                config = "SNMPv3_AUTH_PASSPHRASE_Profile_" + v3_prof_i;

                retVal = getSealedString(storage, "SNMP", config);

                logger.logDebug("upgrading ConfigurationKeys.SNMPv3_AUTH_PPHRASE_PROFILE_" + v3_prof_i);

                if(retVal != null && !retVal.isEmpty()) {
                    sKey = newKey;
                    //Write new crypt.
                    success = setSealedString(storage, "SNMP", config, retVal);

                    if(success) {
                        logger.logDebug("upgraded value");
                    } else {
                        return success;
                    }
                }
            }

            //encrypt smtp password
            sKey = oldKey;

            ComponentID smtpID = new ComponentID(IPCBEConstants.SMTP_MAILER_COMPONENT);

            retVal = getSealedString( storage, smtpID, "SmtpServerPassword", false);

            if(retVal != null && !retVal.isEmpty()) {
                logger.logDebug("upgrading SMTP creds");

                sKey = newKey;

                success = setSealedString( storage, smtpID, "SmtpServerPassword", retVal, false);

                if(success) {
                    logger.logDebug("upgraded value");
                } else {
                    return success;
                }
            }

            success = upgradeCredentials(storage);

        } finally {
            lock.unlock();
            sKey = newKey;
        }

        logger.logDebug("Upgrade complete: " + success);

        return success;
    }

    /**
     * Method to upgrade credentials from old encrpt to new.
     * @param securedStorage   the permanent storage
     * @return true if OK else false
     */
    private static boolean upgradeCredentials(IPermanentStorage securedStorage) {
        logger.logDebug("Checking credentials for upgrade");

        Hashtable<String,SealedObject> table = new Hashtable<>();
        Object securityPasswordsObj = null;

        try {
            lock.lock();

            try {
                securityPasswordsObj = securedStorage.readData(COMPONENT_ID, KEY_SECURITY_PWORDS);
            }catch (StorageEntryException ex) {

                logger.logInfo("No credentials found in secure storage");

                //return as if success, so that upgradeStorage will continue
                return true;
            }

            if(securityPasswordsObj != null) {
                Hashtable<String,SealedObject> securityPasswords = (Hashtable<String,SealedObject>)securityPasswordsObj;

                logger.logDebug( "Values size: " + securityPasswords.size());

                //if credentials were present, they will be converted to the new password sealing method
                Set<String> usernames = securityPasswords.keySet();

                for (String theKey: usernames) {
                    //only the value (password) needs to be converted
                    sKey = oldKey;

                    //decrypt old password
                    String decodedString = getSealedHashsetString(securedStorage, KEY_SECURITY_PWORDS, theKey);

                    if(null == decodedString) {
                        logger.logError("could not decode string");
                        return false;
                    }

                    sKey = newKey;

                    //encrypt as new password
                    SealedObject encodedString = SecurityProvider.encodeSealedString(decodedString);

                    if(null == encodedString) {
                        logger.logError("null sealed pword");

                        return false;
                    }

                    //store the newly sealed value under the same user name
                    table.put(theKey, encodedString);
                }

                if(table.size() > 0) {
                    //write the complete hashtable to secure storage
                    logger.logDebug("Value converted, writing to secure storage");
                    securedStorage.writeData(COMPONENT_ID, KEY_SECURITY_PWORDS, table);
                }
            }
        }catch(Exception e) {
            logger.logError("Error upgrading creds");
            return false;
        } finally {
            lock.unlock();
        }

        return true;
    }

    /**
     * Utility method to get a secure random feature
     * @return a secure random
     */
    static SecureRandom getSecureRandom() {
        SecureRandom sr;

        try {
            sr = SecureRandom.getInstance("DRBG");
        } catch (NoSuchAlgorithmException e) {
            logger.logError("getSecureRandom - DRBG algorithm not supported; using default algorithm");

            logger.logDebug("getSecureRandom - DRBG algorithm not supported: " + e);

            sr = new SecureRandom();
        }

        return sr;
    }
}
