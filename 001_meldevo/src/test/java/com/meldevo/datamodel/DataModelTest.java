/*
 * Unit tests for three data-model pieces: the class-keyed DataModelRegistry, FileLogAccessor's
 * two-way cursor over an ILogger, and the static and default rules of IPCBESettings. The registry
 * test leaves the registry empty when it ends. The settings test runs interface default methods
 * through a reflective proxy, and it leaves a system property set.
 */
package com.meldevo.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.datamodel.IPCBESettings.PowerFailureCondition;
import com.meldevo.m11.ds.services.dataLoggingGroup.FileLogAccessor;
import com.meldevo.m11.ds.services.dataLoggingGroup.ILogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class DataModelTest {

    @Test
    void registryKeysModelsByClass() {
        String model = "model";
        DataModelRegistry.addDataModel(model);
        assertSame(model, DataModelRegistry.getDataModel(String.class));
        // registered under its runtime class only
        assertNull(DataModelRegistry.getDataModel(CharSequence.class));
        // The two-argument form keys the same object under an explicit class, here an interface
        // that String implements.
        DataModelRegistry.addDataModel(CharSequence.class, model);
        assertTrue(DataModelRegistry.containsClass(CharSequence.class));
        // Clearing removes every key, including the String entry made by the one-argument form.
        DataModelRegistry.clearDataModels();
        assertFalse(DataModelRegistry.containsClass(String.class));
    }

    @Test
    void logAccessorReadsBothWays() throws Exception {
        List<String> records = List.of("r0", "r1", "r2");
        // An in-memory ILogger over three records, index 0 being the oldest.
        FileLogAccessor accessor = new FileLogAccessor(new ILogger() {
            public int size() {
                return records.size();
            }

            public Object getElementAt(int index) {
                return records.get(index);
            }
        });
        assertEquals(records, accessor.getAll());
        // from the start, the reverse order begins with the newest record
        accessor.reverseOrder();
        assertEquals("r2", accessor.getNext());
        assertEquals("r1", accessor.getNext());
        // turning round goes on past the record just read, without repeating it
        accessor.reverseOrder();
        assertEquals("r2", accessor.getNext());
        // r2 is the last record, so the forward cursor is used up and getNext throws rather than
        // returning null.
        assertFalse(accessor.hasMoreElements());
        assertThrows(NoSuchElementException.class, accessor::getNext);
        accessor.goTop();
        assertEquals("r0", accessor.getNext());
        // After goTop and one read the cursor is past r0; turning backward finds nothing before
        // r0, so getNext throws.
        accessor.reverseOrder();
        assertThrows(NoSuchElementException.class, accessor::getNext);
    }

    @Test
    void settingsRules() {
        // A matching name maps to its constant; an unmatched name, here "Timed", or a null name
        // gives INVALID rather than an exception.
        assertEquals(PowerFailureCondition.RUNTIMELIMIT, PowerFailureCondition.getByName("run_limit"));
        assertEquals(PowerFailureCondition.INVALID, PowerFailureCondition.getByName("Timed"));
        assertEquals(PowerFailureCondition.INVALID, PowerFailureCondition.getByName(null));

        // The handler calls each default method of the interface, so the defaults of IPCBESettings
        // run with no implementing class.
        InvocationHandler defaults = (proxy, method, args) -> InvocationHandler.invokeDefault(proxy, method, args);
        IPCBESettings settings = (IPCBESettings) Proxy.newProxyInstance(IPCBESettings.class.getClassLoader(),
                new Class<?>[] { IPCBESettings.class }, defaults);
        // Expected results: pt_BR is supported, while bare pt, US English and null are not.
        assertTrue(settings.isLocaleSupported(new Locale("pt", "BR")));
        assertFalse(settings.isLocaleSupported(new Locale("pt")));
        assertFalse(settings.isLocaleSupported(Locale.US));
        assertFalse(settings.isLocaleSupported(null));

        String key = "test.delay";
        // The arguments act as lower bound 5, upper bound 30 and default 10; with the property
        // unset, the default comes back.
        assertEquals(10, IPCBESettings.resolveFromJVMIntegerParameter(key, 5, 30, 10));
        System.setProperty(key, "30");
        // The upper bound itself is accepted, so the range includes 30.
        assertEquals(30, IPCBESettings.resolveFromJVMIntegerParameter(key, 5, 30, 10));
        System.setProperty(key, "0x10");
        // A hex prefix is decoded: 0x10 gives 16, which is inside the range.
        assertEquals(16, IPCBESettings.resolveFromJVMIntegerParameter(key, 5, 30, 10));
        System.setProperty(key, "45");
        // A value above the range falls back to the default rather than being clamped to 30; text
        // that is not a number does the same.
        assertEquals(10, IPCBESettings.resolveFromJVMIntegerParameter(key, 5, 30, 10));
        System.setProperty(key, "ten");
        assertEquals(10, IPCBESettings.resolveFromJVMIntegerParameter(key, 5, 30, 10));
    }
}
