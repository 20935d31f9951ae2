/*
 * Feeds ManageReceiver a byte stream holding two management frames and checks that only the known
 * command reaches the bus as a ManageCommandEvent, with its data intact.
 */
package com.altenex.flowix.server.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.altenex.flowix.server.events.ManageCommandEvent;
import com.altenex.flowix.server.events.SyncEventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ManageReceiverTest {

    @Test
    void unknownCommandsAreSkippedWithTheirData() throws IOException {
        var frames = new ByteArrayOutputStream();
        var out = new DataOutputStream(frames);
        // The first character of each string is the command byte and the rest is the payload. X is
        // not a known command, so its length-prefixed data has to be skipped for the G frame to be
        // read from the right offset.
        for (String frame : List.of("Xabc", "G/tmp/gen.json")) {
            byte[] data = frame.substring(1).getBytes(StandardCharsets.UTF_8);
            // writeByte keeps only the low eight bits of the char, which is enough for these ASCII
            // letters.
            out.writeByte(frame.charAt(0));
            out.writeInt(data.length);
            out.write(data);
        }
        var eventBus = new SyncEventBus();
        List<String> received = new ArrayList<>();
        eventBus.subscribe(ManageCommandEvent.class,
                e -> received.add(e.manageCommand().getCommand() + ":" + e.manageCommand().getData()));

        new ManageReceiver(eventBus).receivedManageData(new ByteArrayInputStream(frames.toByteArray()));

        // Only G arrives, with its full path, which shows that the three bytes of abc were
        // consumed and not taken as the next frame.
        assertEquals(List.of("G:/tmp/gen.json"), received);
    }
}
