package com.altenex.flowix.server.postgresql.forward;

import com.altenex.flowix.server.data.CsvRow;
import com.altenex.flowix.server.data.MockError;
import com.altenex.flowix.server.data.MockField;
import com.altenex.flowix.server.data.MockRule;
import com.altenex.flowix.server.postgresql.ByteConverter;
import com.altenex.flowix.server.postgresql.Message;
import com.altenex.flowix.server.postgresql.PgSessionContext;
import com.altenex.flowix.server.postgresql.PgTextValueNormalizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Base class for forwarding handlers.
 * <p>
 * Contains common logic for sending query results.
 * </p>
 */
public abstract class BaseForwardHandler implements ForwardHandler {

    private static final Logger LOGGER = Logger.getLogger(BaseForwardHandler.class.getName());
    protected final PgSessionContext sessionContext;

    protected BaseForwardHandler() {
        this(new PgSessionContext());
    }

    protected BaseForwardHandler(PgSessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }


    /**
     * Sends the full query result to the output stream.
     * <p>
     * Sequence of messages:<br>
     * [PARSE_COMPLETE -> BIND_COMPLETE -> COMMAND_COMPLETE "BEGIN" (only if hasBegin)] ->
     * [PARSE_COMPLETE -> BIND_COMPLETE (only if extendedProtocol)] ->
     * [ROW_DESCRIPTION -> DATA_ROW (for selects) or NO_DATA] -> [COMMAND_COMPLETE] -> [READY_FOR_QUERY]
     * </p>
     * <p>
     * If the mock transaction state is 'E', an ERROR_RESPONSE followed by READY_FOR_QUERY is sent instead.
     * If the mock has an error, that ERROR_RESPONSE followed by READY_FOR_QUERY (with the mock's transaction
     * state) is sent instead, before the 'E' check.
     * </p>
     */
    protected final void sendFullQueryResult(OutputStream output,
            MockRule mockRule,
            boolean hasBegin,
            boolean extendedProtocol) throws IOException {
        // A rule with an error answers with that error and the rule's transaction state only.
        if (mockRule.getError() != null) {
            errorResponse(mockRule.getError(), output);
            readyForQuery(output, mockRule.getTransactionState());
            return;
        }
        // An 'E' rule skips everything else: no BEGIN, rows or command tag are sent, and the
        // client is told the session is idle ('I'). A null transaction state throws here.
        if (mockRule.getTransactionState().equals("E")) {
            LOGGER.finest(mockRule.toString());
            LOGGER.info("Transaction state indicator is 'E' (error). Sending error...");
            errorResponse("08000", "This exception was triggered by a mock", output);
            readyForQuery(output, "I");
            return;

        }
        if (hasBegin) {
            parseComplete(output);
            bindComplete(output);
            commandComplete(output, "BEGIN");
        }
        if (extendedProtocol) {
            parseComplete(output);
            bindComplete(output);
        }

        // (if there are rows) the status take by number of rows
        String status = (mockRule.getRows() == null || mockRule.getRows().isEmpty()) ?
                mockRule.getStatus() :
                mockRule.getStatus().replaceFirst("\\s\\d*$", " " + mockRule.getRows().size());
        // The tag's trailing count is replaced by the real row count, e.g. "SELECT 5" with 3 rows
        // becomes "SELECT 3", and so does "SELECT " (the plugin leaves the count empty). A tag without
        // a trailing space, or a rule without rows, keeps its text. The rule itself is updated, so
        // later reads of getStatus see the rewritten tag.
        mockRule.setStatus(status);

        // Selects always get a ROW_DESCRIPTION, even with zero rows. Non-selects get NO_DATA and
        // never rows.
        if (mockRule.isSelect()) {
            rowDescription(output, mockRule);
            if (mockRule.notEmptyResult()) {
                dataRow(output, mockRule);
            }
        } else {
            noData(output);
        }

        // Generate completion message and readiness
        commandComplete(output, status);
        readyForQuery(output, mockRule.getTransactionState());
    }


    /***********************************************************/
    /**************************Messages*************************/
    /***********************************************************/

    /**
     * If extended query protocol was used, PARSE_COMPLETE must be sent before ROW_DESCRIPTION or DATA_ROW
     */
    @Override
    public final void parseComplete(OutputStream output) throws IOException {
        // Type byte '1' followed by a length of 4 that counts only the length field itself, with
        // no body.
        byte[] parseCompleteBytes = {49, 0, 0, 0, 4};
        output.write(parseCompleteBytes);

        char msgType = (char) parseCompleteBytes[0];
        LOGGER.finest(() -> String.format("          msg mock %s (%s) backwarded", msgType, Message.getBackendMessageName(msgType)));
        output.flush();
    }

    /**
     * If extended query protocol was used, BIND_COMPLETE must be sent before ROW_DESCRIPTION or DATA_ROW
     */
    @Override
    public final void bindComplete(OutputStream output) throws IOException {
        // Same layout as ParseComplete, with type byte '2'.
        byte[] bindCompleteBytes = {50, 0, 0, 0, 4};
        output.write(bindCompleteBytes);

        char msgType = (char) bindCompleteBytes[0];
        LOGGER.finest(() -> String.format("           msg mock %s (%s) backwarded", msgType, Message.getBackendMessageName(msgType)));
        output.flush();
    }

    /**
     * After successfully sending data rows, the server sends the message COMMAND_COMPLETE with information about the completion
     *
     * @param status the status of the configured command from the mock
     */
    @Override
    public final void commandComplete(OutputStream output, String status) throws IOException {
        // The tag is encoded in the client charset, so the length below is in bytes, not
        // characters.
        byte[] statusBytes = status.getBytes(sessionContext.getClientCharset());

        // Type byte, length, tag and a terminating zero. The last byte stays 0 from array
        // initialisation. For "SELECT 3": 1 + 4 + 8 + 1 = 14 bytes, with a length field of 13.
        byte[] commandCompleteBytes = new byte[1 + 4 + statusBytes.length + 1];
        commandCompleteBytes[0] = 67;
        byte[] messageLengthBytes = new byte[4];
        // The length excludes the type byte but includes itself.
        int messageLength = 4 + statusBytes.length + 1;
        ByteConverter.int4(messageLengthBytes, 0, messageLength);
        System.arraycopy(messageLengthBytes, 0, commandCompleteBytes, 1, 4);
        System.arraycopy(statusBytes, 0, commandCompleteBytes, 5, statusBytes.length);

        output.write(commandCompleteBytes);

        char msgType = (char) commandCompleteBytes[0];
        LOGGER.finest(() -> String.format("        msg mock %s (%s) backwarded", msgType, Message.getBackendMessageName(msgType)));

        output.flush();
    }

    /**
     * Always the final message
     */
    @Override
    public final void readyForQuery(OutputStream output, String transactionStatus) throws IOException {
        // Type 'Z', length 5: the length field plus one status byte.
        byte[] readyForQueryBytes = {90, 0, 0, 0, 5, 0};
        // Only the first byte of the status string is sent. An empty string throws
        // ArrayIndexOutOfBoundsException.
        readyForQueryBytes[5] = transactionStatus.getBytes()[0];
        output.write(readyForQueryBytes);

        char msgType = (char) readyForQueryBytes[0];
        LOGGER.finest(() -> String.format("          msg mock %s (%s) backwarded", msgType, Message.getBackendMessageName(msgType)));

        output.flush();
    }

    @Override
    public final void noData(OutputStream output) throws IOException {
        // Type 'n' with no body.
        byte[] noDataBytes = {110, 0, 0, 0, 4};
        output.write(noDataBytes);

        char msgType = (char) noDataBytes[0];
        LOGGER.finest(() -> String.format("         msg mock %s (%s) backwarded", msgType, Message.getBackendMessageName(msgType)));
        output.flush();
    }


    /**
     *
     * @param output    the output stream to write to
     * @param mockRule  the mock rule containing the fields to be described
     * @throws IOException if an I/O error occurs
     */
    @Override
    public final void rowDescription(OutputStream output, MockRule mockRule) throws IOException {
        final byte msgType = 84;
        List<byte[]> fieldsBytes = new ArrayList<>();

        AtomicInteger messageSize = new AtomicInteger();

        // Descriptors are written in position order, whatever their order in the rule.
        mockRule.getFields().stream()
                .sorted(Comparator.comparingInt(MockField::position))
                .forEach(mf ->
                {
                    byte[] fb = mf.toByteArray(sessionContext.getClientCharset());
                    fieldsBytes.add(fb);
                    messageSize.addAndGet(fb.length);
                }
                );
        // The length covers the length field, the 2-byte count and all descriptor bytes, but not
        // the type byte. Two 25-byte descriptors give 4 + 2 + 50 = 56 and a 57-byte message.
        messageSize.addAndGet(4 + 2); // size of length field + size of fields count

        byte[] msgSize = new byte[4];
        byte[] fldsSize = new byte[2];
        byte[] bytes = new byte[1 + messageSize.get()];
        bytes[0] = msgType;
        int position = 1;
        ByteConverter.int4(msgSize, 0, messageSize.get());
        ByteConverter.int2(fldsSize, 0, mockRule.getFields().size());

        System.arraycopy(msgSize, 0, bytes, position, msgSize.length);
        position += msgSize.length;
        System.arraycopy(fldsSize, 0, bytes, position, fldsSize.length);
        position += fldsSize.length;
        for (byte[] f : fieldsBytes) {
            System.arraycopy(f, 0, bytes, position, f.length);
            position += f.length;
        }
        output.write(bytes);

        char messageType = (char) bytes[0];
        LOGGER.finest(() -> String.format("         msg mock %s (%s) backwarded, description bytes: %s",
                messageType,
                Message.getBackendMessageName(messageType),
                fieldsBytes.stream().map(arr -> IntStream.range(0, arr.length)
                                .mapToObj(i -> String.format("%02X", arr[i]))
                                .collect(Collectors.joining(" ", "[", "]")))
                        .collect(Collectors.joining(", ", "[", "]"))));
        output.flush();
    }

    /**
     * @param output    the output stream to write to
     * @param mockRule  the mock rule containing the data to be sent
     * @throws IOException if an I/O error occurs
     */
    @Override
    public final void dataRow(OutputStream output, MockRule mockRule) throws IOException {
        final byte msgType = 68;

        LOGGER.finest(() -> "Data from the mock: " + mockRule.getRows().stream().map(CsvRow::asString).collect(Collectors.joining("\n")));
        List<List<byte[]>> data = new ArrayList<>();
        List<MockField> fields = mockRule.getFields().stream()
                .sorted(Comparator.comparingInt(MockField::position))
                .toList();
        for (CsvRow mockDataRow : mockRule.getRows()) {
            List<byte[]> dataRow = new ArrayList<>();
            for (MockField field : fields) {
                // The CSV column comes from the field's index in the rule's unsorted list. Cells
                // are read in the original order but written in position order.
                String cell = mockDataRow.getValue(mockRule.getFields().indexOf(field));
                // A missing cell is sent as SQL NULL, not as an empty string.
                if (cell != null) {
                    String normalized = PgTextValueNormalizer.normalize(field, cell, sessionContext);
                    dataRow.add(normalized.getBytes(sessionContext.getClientCharset()));
                } else
                    dataRow.add(null);
            }
            data.add(dataRow);
        }
        LOGGER.finest(() -> String.format("                msg mock %s (DataRow size: %d backwarded", (char) msgType, data.size()));

        sendData(output, data);
    }


    private void sendData(OutputStream output, List<List<byte[]>> rowData) throws IOException {
        for (List<byte[]> row : rowData) {
            // The row length counts itself and the 2-byte column count. Each cell adds a 4-byte
            // length prefix plus its bytes, and a null cell adds only the prefix. Cells "ab" and
            // null give 6 + 6 + 4 = 16.
            int rowSize = 6; // fields count bytes (2) + length itself (4)
            byte[] rowSizeBytes = new byte[4];
            byte[] fieldCountSize = new byte[2];
            byte[] cellSizeBytes = new byte[4];
            for (byte[] cell : row) {
                if (cell != null) {
                    rowSize += cell.length;
                }
                rowSize += 4;
            }
            ByteConverter.int4(rowSizeBytes, 0, rowSize);
            ByteConverter.int2(fieldCountSize, 0, row.size());
            byte[] header = new byte[1 + rowSizeBytes.length + fieldCountSize.length];
            header[0] = 68;
            System.arraycopy(rowSizeBytes, 0, header, 1, rowSizeBytes.length);
            System.arraycopy(fieldCountSize, 0, header, 1 + rowSizeBytes.length, fieldCountSize.length);
            // The header is written before the cells, so the length computed above must match
            // exactly what the loop below writes.
            output.write(header);
            for (byte[] cell : row) {
                if (cell != null) {
                    ByteConverter.int4(cellSizeBytes, 0, cell.length);
                    output.write(cellSizeBytes);
                    output.write(cell);
                } else {
                    // A length of -1 with no following bytes marks NULL in the protocol.
                    ByteConverter.int4(cellSizeBytes, 0, -1);
                    output.write(cellSizeBytes);
                }
                output.flush();
            }
        }

    }

    /**
     * Generates and sends an ErrorResponse to the provided output stream.
     *
     * @param sqlState The 5-character PostgreSQL SQLSTATE error code (e.g., "54001").
     * @param message The detailed error message.
     * @param output The OutputStream to write the error response to.
     * @throws IOException If an I/O error occurs during writing.
     */
    @Override
    public final void errorResponse(String sqlState, String message, OutputStream output) throws IOException {
        // The body is built first because the length prefix depends on its final size.
        ByteArrayOutputStream body = new ByteArrayOutputStream();

        // Each field is a one-byte code, its text and a zero terminator. The position, file, line
        // and routine fields are fixed, whatever the error.
        writeField(body, 'S', "ERROR");
        writeField(body, 'V', "ERROR");
        writeField(body, 'C', sqlState);
        writeField(body, 'M', message);
        writeField(body, 'P', "1");
        writeField(body, 'F', "parse_relation.c");
        writeField(body, 'L', "1392");
        writeField(body, 'R', "parserOpenTable");

        // An extra zero after the last field ends the field list.
        body.write(0);
        byte[] bodyBytes = body.toByteArray();

        // Prepare header: [Type Byte] [Length (4 bytes)]
        byte[] length = ByteBuffer.allocate(4).putInt(bodyBytes.length + 4).array();

        // The length counts itself and the body but not the type byte 'E', hence the extra 1 in
        // the array size.
        byte[] errorResponse = new byte[length.length + bodyBytes.length + 1];
        errorResponse[0] = 69;
        System.arraycopy(length, 0, errorResponse, 1, length.length);
        System.arraycopy(bodyBytes, 0, errorResponse, 1 + length.length, bodyBytes.length);

        output.write(errorResponse);
        output.flush();
    }

    @Override
    public final void errorResponse(MockError error, OutputStream output) throws IOException {
        errorResponse(error.sqlState().code(), error.text(), output);
    }

    private void writeField(ByteArrayOutputStream out, char type, String value) throws IOException
    {
        out.write((byte) type);
        out.write(value.getBytes(sessionContext.getClientCharset()));
        out.write(0);
    }

}
