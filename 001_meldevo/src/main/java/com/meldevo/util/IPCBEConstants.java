package com.meldevo.util;

/**
 * Contains constants that are used within the IPCBE application.
 * <p>
 * Some of these values are used by component only. They appear here for two reasons:
 * </p>
 * <ul>
 * <li>Centralize and consolidate all of the constants thereby not duplicating constants across files or classes
 *     or having to know in which file a particular constant may be located
 * <li>This consolidated location allows <b>non</b> component code to reference component constants if necessary
 * </ul>
 *
 */
public interface IPCBEConstants
{
    /**
     * SNMPV3 parameters
     */
    int MAX_SNMP_USERS = 5;

    int CONVERT_MINUTES_TO_SECONDS = 60;

    String URL_PREFIX_HTTPS = "https://";

    /**
     * Email constants
     */
    String SMTP_MAILER_COMPONENT = "SMTPMailer";

    /**
     * Maximum payload size for SmartConnect
     */
    int MAX_SMARTCONNECT_PAYLOAD_BYTES = 4096;
}
