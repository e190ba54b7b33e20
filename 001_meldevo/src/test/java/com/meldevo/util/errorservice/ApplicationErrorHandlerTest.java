/*
 * Checks that configuration errors reported to the application error handler are held back while
 * the handler is paused, then written into an Errors section of the INI once it is unpaused. The
 * test writes the default and backup INI files and registers a proxy IEventGenerator that counts
 * logConfigFileInvalid calls. It then reads a missing key twice through the ConfigurationManager
 * and checks the Errors section. After unpausing, it polls that counter against a ten-second
 * deadline, because the counter is the only signal that an entry has been written.
 */
package com.meldevo.util.errorservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.util.configservice.ConfigurationService;
import com.meldevo.util.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.util.configservice.validation.IntRangeSetValidator;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ApplicationErrorHandlerTest {

    @Test
    void writesReportedErrorsIntoTheIniOnceUnpaused() throws Exception {
        // Both files hold only Net.port, so Net.retries is absent from either file.
        Files.writeString(Path.of(ConfigurationManager.DEFAULT_INI_FILE), "[Net]\nport = 8080\n");
        Files.writeString(Path.of(ConfigurationManager.BACKUP_INI_FILE), "[Net]\nport = 8080\n");
        AtomicInteger invalidConfigEvents = new AtomicInteger();
        // The proxy counts only logConfigFileInvalid; every other IEventGenerator method does
        // nothing and returns null.
        DataModelRegistry.addDataModel(IEventGenerator.class, Proxy.newProxyInstance(
                IEventGenerator.class.getClassLoader(), new Class<?>[] { IEventGenerator.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("logConfigFileInvalid")) {
                        invalidConfigEvents.incrementAndGet();
                    }
                    return null;
                }));
        ConfigurationManager config = ConfigurationService.getInstance().getConfigurationManager();
        ApplicationErrorHandler handler = config.getApplicationErrorHandler();

        // missing from both files: reported twice, while the handler is still paused
        config.getInt("Net", "retries", new IntRangeSetValidator());
        config.getInt("Net", "retries", new IntRangeSetValidator());
        // The pause gives a pending write time to happen, so the zero count below shows that the
        // pause held the entry back, not that nothing had run yet.
        Thread.sleep(300);
        assertTrue(handler.isPaused());
        assertEquals(0, config.keyCount("Errors", "Net_key_missing"));

        handler.setPaused(false);
        // A single ten-second deadline serves both waiting loops, so the whole wait is bounded
        // even if no event ever comes.
        long deadline = System.currentTimeMillis() + 10_000;
        while (invalidConfigEvents.get() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Two reports of the same missing key led to one event and one entry, so the duplicate was
        // merged.
        assertEquals(1, invalidConfigEvents.get());
        assertEquals(1, config.keyCount("Errors", "Net_key_missing"));
        // The entry name joins the section and the message key with an underscore, dots included:
        // Net plus key.missing gives Net_key_missing.
        assertEquals("The key retries is missing from section Net.", config.getString("Errors", "Net_key_missing"));

        // another message under the same key is added beside the first
        handler.put("Net", "key.missing", new Object[] { "Net", "timeout" });
        // Waits for a second event, which signals that the new message has been written.
        while (invalidConfigEvents.get() == 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // The same key with different arguments adds a second value rather than replacing the
        // first.
        assertEquals(2, config.keyCount("Errors", "Net_key_missing"));
        // an unknown message key is written as it is
        assertEquals("no.such.message", handler.formatMessage("no.such.message", new Object[] { 1 }));
    }
}
