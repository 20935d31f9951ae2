/*
 * Tests data generation end to end over a synchronous event bus. A mock rule with four fields and
 * a header-only CSV are written into a temporary folder. A MockRuleService and a DataGenService
 * are wired to the bus, and a GENERATE_DATA command is dispatched through CommandHandler. Every
 * NotificationEvent is collected as its serialized string and compared exactly. A second test
 * builds token generators directly to check how they treat their options.
 */
package com.altenex.flowix.server.datagen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altenex.flowix.server.MockRuleService;
import com.altenex.flowix.server.data.CsvRow;
import com.altenex.flowix.server.events.ClientReadyEvent;
import com.altenex.flowix.server.events.NotificationEvent;
import com.altenex.flowix.server.events.SyncEventBus;
import com.altenex.flowix.server.fs.CsvRowsParser;
import com.altenex.flowix.server.manage.CommandHandler;
import com.altenex.flowix.server.manage.ManageCommand;
import com.altenex.flowix.server.postgresql.Oid;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataGenerationTest {

    /**
     * Used both in the YAML rule and in the generate call, so the request finds the rule; the
     * unknown-mock test changes only the last digits.
     */
    private static final String ID = "6f1c2b4e-4444-4a4a-9c9c-000000000001";

    @TempDir
    Path dir;
    private final SyncEventBus eventBus = new SyncEventBus();
    private final List<String> notifications = new ArrayList<>();

    @BeforeEach
    void loadMock() throws Exception {
        // The four field names are the keys that the per-column options in generate refer to.
        Files.writeString(dir.resolve("users.yaml"), """
                - id: %s
                  condition: select * from users
                  transactionState: I
                  status: SELECT 1
                  fields:
                    - {name: id, position: 1, oid: 23, length: 4, precision: 0, scale: 0}
                    - {name: name, position: 2, oid: 1043, length: 6, precision: 0, scale: 0}
                    - {name: color, position: 3, oid: 25, length: -1, precision: 0, scale: 0}
                    - {name: born, position: 4, oid: 1082, length: 4, precision: 0, scale: 0}
                  csvFile: users.csv
                """.formatted(ID));
        // Only the header is written, with no trailing newline, so the mock starts with no rows
        // (CsvRowsTest shows such a file parses to an empty list) and generation has to fill it.
        Files.writeString(dir.resolve("users.csv"), "id,name,color,born");
        var mockRuleService = new MockRuleService(dir, eventBus);
        // The service instance is not kept, so the test reaches it only through the event bus.
        new DataGenService(mockRuleService, eventBus);
        // Subscribed before ClientReadyEvent is published, so any notification sent from then on
        // lands in the list.
        eventBus.subscribe(NotificationEvent.class, e -> notifications.add(e.serializedData()));
        eventBus.publish(new ClientReadyEvent());
    }

    /** The plugin writes gen_<mockId>.json and sends G with the path as a JSON string; options go by column name. */
    private void generate(String mockId) throws Exception {
        Path request = dir.resolve("gen_" + mockId + ".json");
        // The options come in a different order from the fields (born first, then id, color and
        // name), so the assertions only pass if each option is matched to its column by name. The
        // color option lists the word null among its values, and the assertion on color accepts a
        // real null.
        Files.writeString(request, """
                {"mockId":"%s","rowsCount":1201,"options":[
                {"columnName":"born","format":"yyyy-MM-dd","min":"2024-01-01","max":"2024-12-31","allowNulls":true,"values":"","theme":""},
                {"columnName":"id","format":"1","min":"1","max":"10000","allowNulls":false,"values":"","theme":""},
                {"columnName":"color","format":"","min":"10","max":"20","allowNulls":false,"values":"red,green,null","theme":""},
                {"columnName":"name","format":"","min":"1","max":"6","allowNulls":false,"values":"","theme":"name.firstName"}
                ],"trimTheme":true,"schemaFingerprint":"f00"}""".formatted(mockId));
        // writeValueAsString on a String gives a quoted, escaped JSON string, so the command data
        // is the path in JSON form. The data is set on the shared enum constant itself, so it has
        // to be set right before each handle call.
        ManageCommand.GENERATE_DATA.setData(new ObjectMapper().writeValueAsString(request.toString()));
        new CommandHandler(eventBus).handle(ManageCommand.GENERATE_DATA);
    }

    @Test
    void generateCommandFillsTheMockCsv() throws Exception {
        generate(ID);

        // Exactly one notification is expected; its leading N marks a normal notification, as
        // against the E of the error case below.
        assertEquals(List.of("NGenerated data was saved to the file: users.csv"), notifications);
        List<CsvRow> rows = new CsvRowsParser().parse(dir.resolve("users.csv"));
        assertEquals(1201, rows.size());
        for (CsvRow row : rows) {
            int id = Integer.parseInt(row.getValue(0));
            assertTrue(id >= 1 && id <= 10000, row.values().toString());
            assertTrue(!row.getValue(1).isEmpty() && row.getValue(1).length() <= 6, row.values().toString());
            // String.valueOf(null) yields the text "null", which is not in the set, so null cells
            // pass only through the second check.
            assertTrue(Set.of("red", "green").contains(String.valueOf(row.getValue(2))) || row.getValue(2) == null);
            // born allows nulls, so each cell is either null or a date whose year is 2024.
            assertTrue(row.getValue(3) == null || LocalDate.parse(row.getValue(3)).getYear() == 2024, row.values().toString());
        }
    }

    @Test
    void tokenRulesKeepToTheirOptions() {
        // Only one bound, 5, is given, yet the string token must still be at least five characters
        // long.
        var minOnly = new StringTokenGenerator(Oid.TEXT, new DataGenOptions("note", "", "5", "", "", "", false));
        assertTrue(minOnly.getToken().length() >= 5);
        // Here the option in the slot where the id column above has "1" is "0", with bounds 1 and
        // 10; the token must still fall in that range.
        var zeroStep = new NumberTokenGenerator(Oid.INT4, new DataGenOptions("id", "0", "1", "10", "", "", false));
        long token = zeroStep.getToken();
        assertTrue(token >= 1 && token <= 10, String.valueOf(token));
    }

    @Test
    void unknownMockIsReportedOnce() throws Exception {
        // With no rule for this id, exactly one E notification is sent and no data message.
        generate("6f1c2b4e-4444-4a4a-9c9c-000000000099");

        assertEquals(List.of("EGeneration error. Mock 6f1c2b4e-4444-4a4a-9c9c-000000000099 not found"), notifications);
    }
}
