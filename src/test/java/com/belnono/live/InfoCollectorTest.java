/*
 * Checks how InfoCollector writes one record into its config, network and system sources, and how
 * collect picks a record back out. Each test gets a new collector, and store writes a record that
 * holds only a value through one source.
 */
package com.belnono.live;

import app.collect.ConfigSource;
import app.collect.InfoCollector;
import app.collect.InfoData;
import app.collect.InfoSource;
import app.collect.InfoUtil;
import app.collect.NetworkSource;
import app.collect.SystemSource;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InfoCollectorTest extends AppTest {

    private InfoCollector collector;

    @Before
    public void freshCollector() throws Exception {
        // Nulls the collector's static instance field before getInstance runs, so a test does not
        // start from an object that an earlier test left behind.
        Field instance = InfoCollector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        collector = InfoCollector.getInstance(context());
    }

    private static void store(InfoSource source, String value) {
        InfoData data = new InfoData();
        data.value = value;
        source.fill(data);
    }

    // collectInfo stores a fresh record with the device's ids in every source; collect returns it. A kept id stays.
    @Test
    public void collectInfoStoresTheRecordInEverySource() {
        // Taken before the call, so each stored timestamp must be no older than collectInfo
        // itself.
        long before = System.currentTimeMillis();
        collector.collectInfo("device-1");
        for (InfoSource source : new InfoSource[]{new ConfigSource(context()), new NetworkSource(context()), new SystemSource(context())}) {
            InfoData data = source.read();
            assertEquals("device-1", data.value);
            assertEquals(InfoUtil.getSecondaryId(context()), data.secondaryId);
            assertTrue(data.timestamp >= before);
        }
        assertEquals("device-1", collector.collect().value);

        // A secondaryId changed by hand and written only to the config source must turn up in the
        // system source after the next collectInfo, so an existing id is carried over rather than
        // computed again.
        InfoData kept = collector.collect();
        kept.secondaryId = "kept-id";
        new ConfigSource(context()).fill(kept);
        collector.collectInfo("device-2");
        assertEquals("kept-id", new SystemSource(context()).read().secondaryId);
    }

    // Rule: collect takes the config, network, then system record, skipping missing and blank ones.
    @Test
    public void collectFollowsPriorityAndSkipsInvalidRecords() {
        assertNull(collector.collect().value);
        store(new SystemSource(context()), "sys");
        assertEquals("sys", collector.collect().value);
        store(new NetworkSource(context()), "net");
        assertEquals("net", collector.collect().value);
        // A value of two spaces counts as blank. Config outranks network, yet "net" still wins
        // until config holds "cfg".
        store(new ConfigSource(context()), "  ");
        assertEquals("net", collector.collect().value);
        store(new ConfigSource(context()), "cfg");
        assertEquals("cfg", collector.collect().value);
    }
}
