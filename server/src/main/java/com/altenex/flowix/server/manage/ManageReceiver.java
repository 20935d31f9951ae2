/*
 * Reads management frames from a stream until end of stream and publishes each known command as an
 * event. Each frame is a 5-byte header followed by that many payload bytes: one command character,
 * then a 4-byte length decoded by ByteConverter.int4. The payload, if any, is attached to the
 * shared enum constant before publishing. Any exception ends the loop after it is logged, so one
 * bad read stops all further processing of the stream.
 */
package com.altenex.flowix.server.manage;

import com.altenex.flowix.server.events.EventBus;
import com.altenex.flowix.server.events.ManageCommandEvent;
import com.altenex.flowix.server.postgresql.ByteConverter;

import java.io.InputStream;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class ManageReceiver {
    private static final Logger LOGGER = Logger.getLogger(ManageReceiver.class.getName());

    private final EventBus eventBus;

    public void receivedManageData(InputStream inputStream) {
        byte[] header = new byte[5];
        int bytesToRead = 5;
        int bytesReadPosition = 0;
        int bytesRead;
        int cmdDataLength;
        try {
            // A return of -1 ends the loop normally, which is how a closed connection ends this
            // method.
            while ((bytesRead = inputStream.read(header, bytesReadPosition, bytesToRead)) != -1) {
                // header arrived only partially, keep reading the rest of it
                if (bytesRead < bytesToRead) {
                    bytesReadPosition += bytesRead;
                    bytesToRead -= bytesRead;
                    continue;
                }
                // Resets the header counters so that the next iteration reads a fresh header from
                // offset 0.
                bytesReadPosition = 0;
                bytesToRead = 5;
                char cmd = (char) header[0];
                cmdDataLength = ByteConverter.int4(header, 1);
                LOGGER.finest(() -> "<-- ");
                if (LOGGER.isLoggable(Level.FINEST)) {
                    LOGGER.finest(String.format("header received cmd: %s, length: %d", cmd, cmdDataLength));
                }
                final ManageCommand manageCommand = ManageCommand.fromCommand(cmd);
                if (manageCommand == null) {
                    LOGGER.severe(String.format("command %s not allowed, skipped", cmd));
                    // Consuming the unknown command's payload keeps the stream aligned on the next
                    // header.
                    inputStream.skipNBytes(cmdDataLength);
                    continue;
                }
                String data = null;
                if (cmdDataLength > 0) {
                    // Near the end of the stream readNBytes can return fewer bytes than requested;
                    // the following header read then gets -1 and exits.
                    byte[] dataBytes = inputStream.readNBytes(cmdDataLength);
                    // Decodes with the platform default charset.
                    data = new String(dataBytes, 0, dataBytes.length);
                }

                // The data is set to null for an empty payload, so the constant does not keep the
                // data from an earlier frame of the same command.
                manageCommand.setData(data);
                eventBus.publish(new ManageCommandEvent(manageCommand));
            }
        } catch (SocketException e) {
            LOGGER.severe(e.getMessage());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }
}
