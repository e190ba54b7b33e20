/*
 * Declares one call per loggable event. The events cover administrative and OS shutdown steps,
 * outlet-group commands, battery-life conditions, runtime, configuration files, login and lockout,
 * alarms, and SmartConnect connection changes. There is also a free-text entry point.
 * Implementations decide how each event is recorded. Callers only pick the method that matches
 * what happened and supply the listed details.
 */
package com.meldevo.datamodel;

public interface IEventGenerator
{

    void logAdministrativeShutdown(boolean commandStatus);

    /**
     * This overload takes three arguments, which tells it apart from the two-argument
     * logAdminShutdownCancelled declared further down. Callers pick the form that matches the
     * flags they have.
     */
    void logAdminShutdownCancelled(long totalSeconds, boolean outletGroupName, boolean serverName);

    void logAdminShutdownStarted(long seconds, boolean serverName);

    void logAdminShutdownPending(long totalseconds, boolean deviceName);

    void logAdminShutdownPendingCancelled();

    void logShutdownStarting();

    void logAdminShutdownCancelled(long totalSeconds, boolean deviceName);

    void logShutdownInProgress(String userName, String origin, long delayseconds);

    void logOSPowerSuspend(boolean flag);

    void logShutdownInProgressCancelled();

    void logOSShutdownStarted();

    void logFinalShutdown();

    void logPCBETurningOff();

    /**
     * The command and group types are nested in ISwitchedOutletGroup, so the caller reports which
     * outlet group received which command.
     */
    void logOutletGroupCommanded(ISwitchedOutletGroup.OutletGroupCommand command,
            ISwitchedOutletGroup.OutletGroup groupName);

    void logDeviceVerifiedShutdown();

    void logPcbeOutletGroupToffDelayAdjusted(ISwitchedOutletGroup previousGroup, int previousDelay,
            int delaySeconds);

    /**
     * The battery-life events come in Raise and Clear pairs. A condition logged with Raise is
     * expected to be ended later with the matching Clear call.
     */
    void logBatteryLifeOkRaise();

    void logBatteryLifeOkClear();

    void logBatteryLifeNearEndRaise();

    void logBatteryLifeNearEndClear();

    void logExecutionDelayChangedEvent();

    void logBatteryLifeExceededRaise();

    void logBatteryLifeExceededClear();

    void logBatteryLifeNearEndAckRaise();

    void logBatteryLifeNearEndAckClear();

    void logBatteryLifeExceededAckRaise();

    void logBatteryLifeExceededAckClear();

    void logInsufficientRuntimeEvent();

    void logSufficientRuntimeEvent();

    void logLowRuntimeEvent();

    void logMonitoringStarted();

    void logCommunicationNotEstablished();

    /**
     * Takes the event text together with an argument array, so the details that vary travel apart
     * from the text itself.
     */
    void logText(String eventText, Object[] args);

    void logConfigFileInvalid();

    void logConfigFileChanged();

    void logBatteryNeedsReplacement(boolean summary);

    void logBatteryReplaced(boolean flag);

    void logAddressLockedOut(String fromAddress);

    void logInvalidLogin();

    void logUserLoggedOff();

    void logUserLoggedIn();

    void logAddressUnlocked(String fromAddress);

    void logSendTestEmail();

    void logSendAudibleAlarmEnabled();

    void logSendAudibleAlarmDisabled();

    /**
     * Most of these SmartConnect calls share names with ConnectionStatus values (ACTIVE,
     * DISCONNECTED, CONNECTION_FAILURE, CERTIFICATE_FAILURE, PROVISIONING_FAILURE,
     * PROVISIONING_FAILURE_TIMESYNC). A status change can therefore be logged with the method of
     * the same name.
     */
    void logSmartConnectActive();

    void logSmartConnectDisconnected();

    void logSmartConnectDeleted();

    void logSmartConnectConnectionFailure();

    void logSmartConnectCertificateFailure();

    void logSmartConnectProvisioningFailure();

    void logSmartConnectProvisioningFailureTimeSync();
}
