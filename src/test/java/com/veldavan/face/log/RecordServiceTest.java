/*
 * Checks the native message channel entry points of Astro and the CSV layout of RecordService
 * records, where the event name sits at field 15 and its parameters at field 16.
 */
package com.veldavan.face.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldavan.zoloz.toyger.algorithm.Astro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {

    @Test
    public void astroOpensTheChannelThroughTheNativeLibrary() {
        assertTrue(Astro.sub_message_channel_init());
        Astro.sub_message_channel_ack(new byte[]{1, 2}, 7L);
    }

    @Test
    public void recordsCarryTheEventNameAtIndex15() {
        RecordService service = RecordService.getInstance();
        // Drains whatever earlier code recorded so that exactly the two records below are counted.
        service.takeRecords();
        service.recordEvent(2, "loadingBegin", "zimId", "a,b");
        service.recordException(new IllegalStateException("x"));
        List<String> records = service.takeRecords();
        assertEquals(2, records.size());
        assertEquals("loadingBegin", records.get(0).split(",")[15]);
        // The comma inside "a,b" is written as ";" so the value cannot shift the comma-separated
        // fields.
        assertEquals("zimId=a;b", records.get(0).split(",")[16]);
        assertEquals("exception", records.get(1).split(",")[15]);
    }
}
