/*
 * Exercises the static decisions of SmartConnectAccessControl against data models that the test
 * registers in DataModelRegistry. Each model interface is backed by a proxy that looks up the
 * called method's name in one shared answers map, so a single put changes what every model
 * reports. An Exception stored as an answer is thrown to the caller instead of returned. Setup
 * clears the registry and describes a cloud-enabled, communicating, unprovisioned UPS for which
 * all four checks grant access. Each test then flips single answers and checks which decisions
 * change.
 */
package com.meldevo.util.smartconnect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.datamodel.ConnectionStatus;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IInternalNetwork;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.ISmartConnectManager;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The models are proxies answering from one map of method name to value (or exception to throw).
 */
class SmartConnectAccessControlTest {

    /**
     * Shared by every proxy and refilled before each test; a method with no entry gets null from
     * its proxy.
     */
    private final Map<String, Object> answers = new HashMap<>();

    /**
     * Answers are looked up at call time, not at registration, so puts made after register still
     * change what the model reports.
     */
    private <T> void register(Class<T> type) {
        DataModelRegistry.addDataModel(type, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> {
                    Object answer = answers.get(method.getName());
                    if (answer instanceof Exception) {
                        // Lets a test make a model call fail, as the DataModelException answer
                        // does further down.
                        throw (Exception) answer;
                    }
                    return answer;
                }));
    }

    @BeforeEach
    void registerAGrantingSmartUps() {
        // Clearing first stops a model registered by an earlier test from being found when a test
        // leaves that model out on purpose.
        DataModelRegistry.clearDataModels();
        answers.put("isCommunicationEstablished", true);
        answers.put("isBackUPS", false);
        answers.put("isCloudEnabledUPS", true);
        answers.put("isOEM", false);
        answers.put("isClubAPC", false);
        answers.put("isAnonymousUser", false);
        // UNPROVISIONED is the status under which losing communication closes the screens.
        answers.put("getConnectionStatus", ConnectionStatus.UNPROVISIONED);
        register(IUPSStatus.class);
        register(IUPSCapabilities.class);
        register(IInternalNetwork.class);
        register(IPCBESettings.class);
        register(ISmartConnectManager.class);
    }

    @Test
    void grantsACloudEnabledSmartUps() {
        assertTrue(SmartConnectAccessControl.isSmartConnectAllowedScreens(Locale.ENGLISH));
        assertTrue(SmartConnectAccessControl.isSmartConnectAllowedAtStartup());
        assertTrue(SmartConnectAccessControl.isSmartConnectMenuVisible(Locale.ENGLISH));
        assertTrue(SmartConnectAccessControl.shouldRedirectToSCPortal(Locale.ENGLISH));
    }

    @Test
    void deniesWithoutCommunicationOnlyWhileUnprovisioned() {
        answers.put("isCommunicationEstablished", false);
        // While unprovisioned and without communication the screens are refused, yet startup is
        // still allowed in this case.
        assertFalse(SmartConnectAccessControl.isSmartConnectAllowedScreens(Locale.ENGLISH));
        assertTrue(SmartConnectAccessControl.isSmartConnectAllowedAtStartup());
        // Once the status is ACTIVE the menu stays visible although communication is still down.
        answers.put("getConnectionStatus", ConnectionStatus.ACTIVE);
        assertTrue(SmartConnectAccessControl.isSmartConnectMenuVisible(Locale.ENGLISH));
    }

    @Test
    void deniesUpsModelsAndBuildsThatAreExcluded() {
        answers.put("isCloudEnabledUPS", false);
        // A UPS that is not cloud-enabled is refused at startup.
        assertFalse(SmartConnectAccessControl.isSmartConnectAllowedAtStartup());

        answers.put("isBackUPS", true);
        // When isBackUPS answers true, the screens stay allowed even though isCloudEnabledUPS is
        // still false.
        assertTrue(SmartConnectAccessControl.isSmartConnectAllowedScreens(Locale.ENGLISH));
        // a Back-UPS is never sent to the portal
        assertFalse(SmartConnectAccessControl.shouldRedirectToSCPortal(Locale.ENGLISH));
        // an anonymous Back-UPS user sees the menu but not the screens
        answers.put("isAnonymousUser", true);
        assertFalse(SmartConnectAccessControl.isSmartConnectAllowedScreens(Locale.ENGLISH));
        assertTrue(SmartConnectAccessControl.isSmartConnectMenuVisible(Locale.ENGLISH));

        // Setting the build flag hides the menu.
        answers.put("isClubAPC", true);
        assertFalse(SmartConnectAccessControl.isSmartConnectMenuVisible(Locale.ENGLISH));
        // An exception from the same build query also hides the menu rather than reaching the
        // caller.
        answers.put("isClubAPC", new DataModelException("unknown build"));
        assertFalse(SmartConnectAccessControl.isSmartConnectMenuVisible(Locale.ENGLISH));
    }

    @Test
    void deniesChinaAndMissingModels() {
        // Both locales have the language zh; only the simplified one is refused, so the country
        // part of the locale matters too.
        assertFalse(SmartConnectAccessControl.isSmartConnectAllowedScreens(Locale.SIMPLIFIED_CHINESE));
        assertTrue(SmartConnectAccessControl.isSmartConnectAllowedScreens(Locale.TRADITIONAL_CHINESE));

        // Every model except IInternalNetwork is registered again; without that one model, the
        // startup and portal checks answer false instead of throwing.
        DataModelRegistry.clearDataModels();
        register(IUPSStatus.class);
        register(IUPSCapabilities.class);
        register(IPCBESettings.class);
        register(ISmartConnectManager.class);
        assertFalse(SmartConnectAccessControl.isSmartConnectAllowedAtStartup());
        assertFalse(SmartConnectAccessControl.shouldRedirectToSCPortal(Locale.ENGLISH));
    }
}
