/*
 * Decides, from the currently registered data models and from locales, whether SmartConnect
 * features may be used, without keeping any state between calls. Each public check delegates to
 * evaluateSmartConnectAccess with a locale and two flags that switch the communication gate and
 * the anonymous Back-UPS login gate on or off. shouldRedirectToSCPortal also requires a
 * cloud-enabled UPS. The rules run in a fixed order and the first one that fails returns false; a
 * missing data model or an unreadable build variant also gives false.
 */
package com.meldevo.util.smartconnect;

import com.meldevo.datamodel.ConnectionStatus;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IInternalNetwork;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.ISmartConnectManager;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;

import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Centralized business-rule provider for SmartConnect access gating.
 *
 * <p>This utility intentionally has no local state and only evaluates rules based on
 * current data model values and caller-provided locale.</p>
 */
public final class SmartConnectAccessControl
{
    private static final Logger LOGGER = LogManager.getLogger(SmartConnectAccessControl.class);

    private static final String CHINA_COUNTRY_CODE = "CN";
    /**
     * This is the language part of Locale.SIMPLIFIED_CHINESE, "zh", and it is paired with the
     * country code so that only zh_CN matches.
     */
    private static final String CHINESE_LANGUAGE_CODE = Locale.SIMPLIFIED_CHINESE.getLanguage();

    private SmartConnectAccessControl()
    {
        // utility class
    }

    /**
     * Returns whether SmartConnect screens/views should be displayed.
     */
    public static boolean isSmartConnectAllowedScreens(Locale locale)
    {
        // Screens apply every gate: the communication check and the Back-UPS login gate.
        return evaluateSmartConnectAccess(locale, true, true);
    }

    /**
     * Returns whether SmartConnect should be enabled for startup orchestration.
     */
    public static boolean isSmartConnectAllowedAtStartup()
    {
        // Startup passes no locale, so only the environment and JVM default locales are checked;
        // it skips the communication gate but keeps the login gate.
        return evaluateSmartConnectAccess(null, false, true);
    }

    /**
     * Returns whether SmartConnect menu/navigation content should be displayed.
     */
    public static boolean isSmartConnectMenuVisible(Locale locale)
    {
        // Menu visibility keeps the communication gate but drops the login gate, so an anonymous
        // Back-UPS user can see the menu while the screens stay denied.
        return evaluateSmartConnectAccess(locale, true, false);
    }

    /**
     * Returns whether Smart-UPS users should be redirected to the SmartConnect web portal.
     */
    public static boolean shouldRedirectToSCPortal(Locale locale)
    {
        boolean accessAllowed = evaluateSmartConnectAccess(locale, true, true);
        if (!accessAllowed)
        {
            return false;
        }

        IInternalNetwork internalNetwork = DataModelRegistry.getDataModel(IInternalNetwork.class);
        if(internalNetwork == null)
        {
            LOGGER.warn("Cannot evaluate SC redirect policy: InternalNetwork model is null.");
            return false;
        }

        // A redirect needs both full screen access and a cloud-enabled UPS, so a Back-UPS that
        // passes access without being cloud-enabled is not redirected.
        return internalNetwork.isCloudEnabledUPS();
    }

    private static boolean evaluateSmartConnectAccess(Locale locale,
                                                      boolean checkAlreadyProvisionedState,
                                                      boolean checkBackUPSLoginGate)
    {
        IUPSStatus upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
        IUPSCapabilities upsCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        IInternalNetwork internalNetwork = DataModelRegistry.getDataModel(IInternalNetwork.class);
        IPCBESettings pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
        ISmartConnectManager smartConnectManager = DataModelRegistry.getDataModel(ISmartConnectManager.class);

        // Any unregistered model makes the answer false instead of throwing.
        if(upsStatus == null || upsCapabilities == null || internalNetwork == null || pcbeSettings == null || smartConnectManager == null)
        {
            LOGGER.warn("Cannot evaluate SmartConnect access: one or more required data models are null.");
            return false;
        }

        ConnectionStatus connectionStatus = smartConnectManager.getConnectionStatus();
        boolean allowSearchAgain = (connectionStatus == ConnectionStatus.UNPROVISIONED
             || connectionStatus == ConnectionStatus.PROVISIONING_FAILURE
             || connectionStatus == ConnectionStatus.PROVISIONING_FAILURE_TIMESYNC);

        // Communication is required only while the connection status is unprovisioned or a
        // provisioning failure; with any other status, missing UPS communication does not deny
        // access.
        if(checkAlreadyProvisionedState && !upsStatus.isCommunicationEstablished() && allowSearchAgain)
        {
            LOGGER.debug("SmartConnect access denied: UPS communication is not established.");
            return false;
        }

        boolean backUPS = upsCapabilities.isBackUPS();
        boolean cloudEnabledUPS = internalNetwork.isCloudEnabledUPS();

        // The build variant is resolved before the device check, so its warnings can be logged
        // even when the device check then denies access.
        boolean excludedBuild = isExcludedBuild(pcbeSettings);
        if(!backUPS && !cloudEnabledUPS)
        {
            LOGGER.debug("SmartConnect access denied: UPS is neither Back-UPS nor SmartConnect-enabled Smart-UPS.");
            return false;
        }

        if(excludedBuild)
        {
            LOGGER.debug("SmartConnect access denied: build variant is excluded.");
            return false;
        }

        // The China check runs regardless of the flags; with a null locale only the environment
        // and JVM default locales count.
        if(isChinaLocale(locale))
        {
            return false;
        }

        if(checkBackUPSLoginGate && requiresLoginEnableFlow(backUPS, pcbeSettings))
        {
            LOGGER.debug("SmartConnect access denied: anonymous Back-UPS user requires account creation.");
            return false;
        }

        LOGGER.debug("SmartConnect access granted.");
        return true;
    }

    private static boolean isAnonymousUser(IPCBESettings pcbeSettings)
    {
        // A null settings model counts as anonymous, which makes the login gate deny a Back-UPS.
        if(pcbeSettings == null)
        {
            LOGGER.warn("SmartConnect access denied: PCBE settings model is null.");
            return true;
        }

        return pcbeSettings.isAnonymousUser();
    }

    private static boolean requiresLoginEnableFlow(boolean backUps, IPCBESettings pcbeSettings)
    {
        return (backUps && isAnonymousUser(pcbeSettings));
    }

    private static boolean isExcludedBuild(IPCBESettings pcbeSettings)
    {
        if(pcbeSettings == null)
        {
            LOGGER.warn("SmartConnect access denied: PCBE settings model is null.");
            return true;
        }

        try
        {
            // OEM and ClubAPC builds are excluded, and a variant that cannot be read is treated as
            // excluded, so access is denied.
            return pcbeSettings.isOEM() || pcbeSettings.isClubAPC();
        }
        catch(DataModelException dataModelException)
        {
            LOGGER.warn("SmartConnect access denied: unable to resolve build variant from PCBE settings.", dataModelException);
            return true;
        }
    }

    private static boolean isChinaLocale(Locale locale)
    {
        // Sources are checked in order: environment variables, then the JVM default, then the
        // caller's locale. A zh_CN match in any of them denies access, so the caller's locale
        // cannot override a match in the environment or the JVM default.
        Locale environmentLocale = detectLocaleFromEnvironment();
        if(environmentLocale != null && isChineseLocale(environmentLocale))
        {
            LOGGER.debug("SmartConnect access denied: OS environment locale is zh_CN.");
            return true;
        }

        Locale jvmDefaultLocale = Locale.getDefault();
        if(isChineseLocale(jvmDefaultLocale))
        {
            LOGGER.debug("SmartConnect access denied: JVM default locale is zh_CN.");
            return true;
        }

        if(locale == null)
        {
            return false;
        }

        if(isChineseLocale(locale))
        {
            LOGGER.debug("SmartConnect access denied: user-selected locale is zh_CN.");
            return true;
        }

        return false;
    }

    private static Locale detectLocaleFromEnvironment()
    {
        Map<String, String> env = System.getenv();
        LOGGER.debug("Locale environment variables detected for SmartConnect locale gating");

        // The first variable that is set wins, in the order LANG, LC_ALL, LC_MESSAGES, USERLANG; a
        // LANG that is set but empty stops the search and yields null.
        String rawLocale = env.get("LANG");
        if(rawLocale == null)
        {
            rawLocale = env.get("LC_ALL");
        }
        if(rawLocale == null)
        {
            rawLocale = env.get("LC_MESSAGES");
        }
        if(rawLocale == null)
        {
            rawLocale = env.get("USERLANG");
        }

        if(rawLocale == null || rawLocale.isEmpty())
        {
            return null;
        }

        // Example: "zh_CN.UTF-8" drops everything from the first dot to give "zh_CN", which
        // becomes the language tag "zh-CN" and parses as language zh, country CN.
        String normalizedLocale = rawLocale.split("\\.")[0].replace('_', '-');

        try
        {
            Locale parsedLocale = Locale.forLanguageTag(normalizedLocale);
            // A value that yields no language is treated as if no environment locale were set.
            if(parsedLocale.getLanguage().isEmpty())
            {
                return null;
            }

            return parsedLocale;
        }
        catch(Exception parseException)
        {
            LOGGER.debug("Could not parse locale from environment variable value", parseException);
            return null;
        }
    }

    private static boolean isChineseLocale(Locale locale)
    {
        // Both parts must match, ignoring case, so zh_TW or a bare zh does not count.
        return CHINESE_LANGUAGE_CODE.equalsIgnoreCase(locale.getLanguage()) && CHINA_COUNTRY_CODE.equalsIgnoreCase(locale.getCountry());
    }
}
