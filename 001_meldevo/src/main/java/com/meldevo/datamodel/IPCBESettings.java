package com.meldevo.datamodel;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OctetString;

public interface IPCBESettings
{

    /**
     * Interface fields initialise in textual order. This logger must stay above
     * SMARTCONNECT_SENDDATA_DELAY_SECONDS, or an out-of-range warning during initialisation would
     * hit a null logger.
     */
    final Logger logger = LogManager.getLogger(IPCBESettings.class);
    /*
     * SettingsKey for PCBESettings
     */
    public static final String PCBE_SETTINGS_KEY = "pcbeSettings";

    /**
     * Enum defining the behavior of the power failure condition.
     */
    public enum PowerFailureCondition
    {
        IMMEDIATELY("immediately"),
        TIMED("timed"),
        RUNTIMELIMIT("run_limit"),
        NEVER("never"),
        INVALID("invalid");

        private String theName = "";

        PowerFailureCondition(String value)
        {
            theName = value;
        }

        /**
         * Returns the stored name, not the constant name; e.g. RUNTIMELIMIT prints "run_limit". So
         * valueOf(toString()) fails; use getByName.
         */
        @Override
        public String toString()
        {
            return theName;
        }

        /**
         * Never returns null: null or unmatched input gives INVALID. Matching is exact and
         * case-sensitive, so "Timed" gives INVALID.
         */
        public static PowerFailureCondition getByName(String powerFailCondition)
        {
            PowerFailureCondition pfc = PowerFailureCondition.INVALID;
            if (powerFailCondition == null)
            {
                return pfc;
            }
            for (PowerFailureCondition condition : PowerFailureCondition.values())
            {
                if (powerFailCondition.equals(condition.toString()))
                {
                    pfc = condition;
                    break;
                }
            }

            return pfc;
        }
    }

    /**
     * Pattern mirrors the java.util.Date.toString() layout. EEE, MMM and z depend on the
     * formatter's locale.
     */
    public static final String SCHEDULED_SHUTDOWN_DATE_FORMAT = "EEE MMM dd HH:mm:ss z yyyy";

    /**
     * Both write-timeout defaults, 2 and 10, lie inside the MIN..MAX range of 2..30.
     */
    public final static int MIN_WRITE_TIMEOUT = 2;
    public final static int MAX_WRITE_TIMEOUT = 30;

    public final static int NON_OEM_DEFAULT_WRITE_TIMEOUT = 2;
    public final static int OEM_DEFAULT_WRITE_TIMEOUT = 10;

    public final static int OEM_DEFAULT_COMMS_TIMEOUT = 30;
    /**
     * Calibration result codes start at 1; compare against these constants rather than literals.
     */
    int LAST_CALIBRATION_RESULT_UNKNOWN = 1;
    int LAST_CALIBRATION_RESULT_COMPLETED = 2;
    int LAST_CALIBRATION_RESULT_CANCELLED = 3;

    // String constants for ExtenedDC SelfTestResult value
    String GOOD_BATTERY = "OK";
    /**
     * Self-test results are compared as exact strings. The last two are longer words, not
     * two-letter codes.
     */
    String BATTERY_TEST_FAILED = "BT";
    String INVALID_TEST_DUE_TO_OVERLOAD = "NG";
    String NO_TEST_RESULT = "NO";
    String REFUSED_TEST = "NA";
    String TEST_IN_PROGRESS = "IN_PROGRESS";
    String ABORTED = "ABORTED";

    int SERVER_DESC_MAX_LENGTH = 127;
    
    String DEFAULT_SMARTCONNECT_ENROLL_HOST = "enroll.vendor.example";
    String DEFAULT_SMARTCONNECT_PROVISION_HOST = "provision.vendor.example";

    /**
     * The default of 10 lies inside the 5..30 range, so the fallback from
     * resolveFromJVMIntegerParameter is always valid.
     */
    int SMARTCONNECT_SENDDATA_DELAY_SECONDS_DEFAULT = 10;
    int SMARTCONNECT_SENDDATA_DELAY_SECONDS_MIN = 5;
    int SMARTCONNECT_SENDDATA_DELAY_SECONDS_MAX = 30;
    String SMARTCONNECT_SENDDATA_DELAY_SECONDS_JVM_PROPERTY = "smartconnect.senddata.delay.seconds";
    /**
     * Evaluated once, when the interface is initialised. Setting the system property after that
     * has no effect. E.g. -Dsmartconnect.senddata.delay.seconds=45 is out of range and logs a
     * warning, giving 10.
     */
    int SMARTCONNECT_SENDDATA_DELAY_SECONDS = resolveSendDataDelaySeconds();

    boolean setPowerFailureCondition(PowerFailureCondition aPowerFailureCondition);

    PowerFailureCondition getPowerFailureCondition();

    String getPowerFailureConditionString();

    String getServerName();

    /**
     * Method used to retrieve the OS Information
     * 
     * @return String representing OS of the Server
     */
    String getOSInfo();

    /**
     * Method for retrieving the Product Version of this installation of PowerChute Business Edition
     * 
     * @return String representing the Product Version of this installation
     */
    String getProductVersion();

    /**
     * Method for retrieving the Build Number of this installation of PowerChute Business Edition
     * 
     * @return String representing the Build Number of this installation
     */
    String getBuildNumber();

    String getApplicationDirectory();

    void setDataSource(IDataSource dataSource);

    String getUPSCommunicationPort();

    boolean isShowShutdownWizard();

    void setShowShutdownWizard();

    int getCommunicationType();

    boolean isSmartSignaling();

    boolean isShareUPSPresent();

    String getContactName();

    String getSystemLocation();

    Integer getProtocolId();

    void setProtocolId(int protocolId);

    boolean setScheduleShutdown(ScheduleShutdown aScheduleShutdown);

    ScheduleShutdown getScheduleShutdown() throws StorageEntryException;

    List<String> getAvailableJREUpdates();

    void applyJREUpdates(String version);
    
    /**
     * Public and mutable: an element written by any caller changes isLocaleSupported for everyone.
     */
    public static final Locale[] supportedLanguages = { 
            Locale.ENGLISH, 
            Locale.CHINA, 
            Locale.JAPANESE, 
            Locale.FRENCH, 
            Locale.GERMAN, 
            Locale.ITALIAN, 
            new Locale("es"), 
            new Locale("pt", "BR")
            };
    
    /**
     * Uses Locale.equals, so language and country must both match. CHINA is zh_CN, so zh_TW and
     * plain zh are rejected. ENGLISH has no country, so en_US is rejected. Only pt_BR is accepted,
     * not pt. A null locale returns false.
     */
    default boolean isLocaleSupported(Locale aLocale)
    {
        return Arrays.asList(supportedLanguages).contains(aLocale);
    }

    /**
     * Method used to retrieve the Locale for the current session.
     * 
     * @return A Locale object representing the Locale for the current session
     */
    Locale getLocale();

    /**
     * Sets the session's locale.
     * 
     * @param aLocale the locale to use
     */
    void setLocale(Locale aLocale);

    /**
     * Edition checks can throw DataModelException, so callers must handle it even for a simple
     * flag.
     */
    boolean isOEM() throws DataModelException;

    boolean isClubAPC() throws DataModelException;

    boolean isJPBackUPS() throws DataModelException;

    boolean isWW() throws DataModelException;

    void upgradeScheduleShutdown() throws StorageEntryException;

    /**
     * Utility method to read a value from the windows registry.
     * 
     * @param aKey {@link String} holding the key that is being queried.
     * @param aKeyValue {@link String} holding the name of the value that is being queried.
     * @return a {@link String} holding the registry value retrieved from windows.
     */
    String readWindowsRegistry(String aKey, String aKeyValue);

    /**
     * @return the UPS NMC Write Timeout
     */
    public int getWriteTimeout() throws StorageEntryException;

    /**
     * Returns the KS Credential to be used when creating a secure socket.
     * 
     * @return - a string representing the key used to load the keycert when creating a secure
     *         socket.
     */
    String getKSCredentialFromSecureStorage();

    /**
     * Returns the KS Credential to be used when creating a secure socket.
     */
    String getKSCredentialFromINI();

    /**
     * Persist the given keystore credential
     */
    boolean setKSCredentialToSecureStorage(String aKeystoreCredential);

    void deleteKSCredentialFromINI();

    /*****************************************************************************************************************************************************
     * SmartConnect
     ****************************************************************************************************************************************************/

    /**
     * @return SmartConnect Keystore credential or null if it has not been set
     */
    String getSmartConnectKSCredential();

    /**
     * @param aSmartConnectKSCredential smartconnect keystore credential to set
     * @return whether the keystore has been set
     */
    boolean setSmartConnectKSCredential(String aSmartConnectKSCredential);

    /**
     * @return SmartConnect enroll host url
     */
    String getSmartConnectEnrollHost();

    /**
     * @return SmartConnect provision host url
     */
    String getSmartConnectProvisionHost();
    
    /**
     * @return SmartConnect Device Id
     */
    String getSmartConnectDeviceId();

    /**
     * @param aSmartConnectDeviceId smartconnect device id
     */
    void setSmartConnectDeviceId(String aSmartConnectDeviceId);

    /**
     * @return SmartConnect IotHub connection string or null if it has not been set
     */
    String getSmartConnectIoTHubConnectionString();

    /**
     * @param aSmartConnectIoTHubConnectionString smartconnect iot hub connect string to set
     */
    void setSmartConnectIoTHubConnectionString(String aSmartConnectIoTHubConnectionString);

    /**
     * @return SmartConnect last notification time
     */
    Long getSmartConnectLastNotificationTime();

    /**
     * @param aSmartConnectLastNotificationTime last notification time
     */
    void setSmartConnectLastNotificationTime(long aSmartConnectLastNotificationTime);

    /**
     * @return SmartConnect transaction Id
     */
    int getSmartConnectTransactionId();

    /**
     * @param aSmartConnectTransaction smartconnect transaction Id
     */
    void setSmartConnectTransactionId(int aSmartConnectTransaction);

    /**
     * Delete SmartConnect provisioning data from the application storage.
     */
    void deleteSmartConnectProvisioningData();
    
    /**
     * Gets the status of SmartConnect's connection
     */
    ConnectionStatus getSmartConnectConnectionStatus();

    /**
     * Sets the status of SmartConnect's connection
     * 
     * @param aSmartConnectConnectionStatus
     */
    void setSmartConnectConnectionStatus(ConnectionStatus aSmartConnectConnectionStatus);
    
    /**
     * Retrieve the octet string for the SNMP engineID.
     * 
     * @return An OctetString holding the engineId value.
     */
    OctetString getSNMPEngineId();

    boolean setSNMPEngineId(OctetString anOctetString);

    /**
     * Method for accessing the IPermanentStorage object.
     * 
     * @return an IPermanentStorage object.
     */
    IPermanentStorage getPermanentStorage();

    /**
     * Same lookup as containsKeyUsingString, but the source is identified by ComponentID instead
     * of a name string.
     */
    boolean containsKey(ComponentID sourceID, String sectionName, String key);

    boolean containsKeyUsingString(String name, String sectionName, String key);

    void clearProperty(ComponentID sourceID, String sectionName, String keyName);

    void clearPropertyUsingString(String name, String sectionName, String keyName);
    
    /**
     * Return a unique ID for this server.
     */
    String getServerID();

    boolean isShowCEIPPage();

    boolean isCEIPEnabled();

    void setCEIPEnabled(boolean value);

    boolean isAutoUpdateConfigured();

    boolean isAutoUpdateEnabled();

    void setAutoUpdateEnabled(boolean autoUpdateEnabled);

    boolean isAutoUpdateSupported();

    boolean isJapaneseBuild() throws DataModelException;
    
    boolean isAnonymousUser();

    /**
     * Invalidate the anonymous user cache & ensure that the next call to 'isAnonymousUser' will 
     * perform the logic to determine if the Anonymous User is enabled or not.
     */
    void invalidateAnonymousUserCache();

    String getServerDescription();

    void setServerDescription(String string);

    /**
     * Retrieve the specified SNMP passphrase, moving it from the ini file into secure storage if
     * it is still held there.
     * 
     * @param secretKeyPrefix String defining the passphrase to retrieve.
     * 
     * @return The specified passphrase.
     */
    String getSNMPPassphraseAndMoveFromINI(String secretKeyPrefix);

    void setSNMPPassphrase(String anAuthProtocol, String aQSCryptKey);

    /**
     * Resolve the {@link #SMARTCONNECT_SENDDATA_DELAY_SECONDS_JVM_PROPERTY} value from the system
     * properties (if supplied), otherwise provide the default value.
     *
     * @return the configured or default value within the min..max range
     */
    static int resolveSendDataDelaySeconds()
    {
        return resolveFromJVMIntegerParameter(SMARTCONNECT_SENDDATA_DELAY_SECONDS_JVM_PROPERTY,
                SMARTCONNECT_SENDDATA_DELAY_SECONDS_MIN, SMARTCONNECT_SENDDATA_DELAY_SECONDS_MAX,
                SMARTCONNECT_SENDDATA_DELAY_SECONDS_DEFAULT);
    }

    /**
     * Both bounds are inclusive. The default itself is not range-checked, so callers must pass one
     * inside minimum..maximum.
     */
    static int resolveFromJVMIntegerParameter(String jvmParameterKey, int minimum, int maximum, int defaultValue)
    {
        // Integer.getInteger decodes with Integer.decode, so hex and octal are accepted: "0x10"
        // gives 16 and "010" gives 8, both in range. An unparseable value yields null and falls
        // back to the default without a warning.
        Integer resolvedValue = Integer.getInteger(jvmParameterKey, null);
        if (resolvedValue == null)
        {
            return defaultValue;
        } else if (resolvedValue < minimum || resolvedValue > maximum)
        {
            logger.warn("System property {}={} is out of range [{}, {}]; using default of {}",
                    jvmParameterKey, resolvedValue, minimum, maximum, defaultValue);
            return defaultValue;
        }
        return resolvedValue;
    }
}
