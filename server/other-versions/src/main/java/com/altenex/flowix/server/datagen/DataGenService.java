/*
 * Generates fake rows into a mock's CSV file from a YAML request file. A DataGenEvent on the bus
 * triggers generateToCSVFile, which reads a DataGenRequest, finds the mock through
 * MockRuleService, checks that every mock field has options, builds a field-to-options schema and
 * hands it to DataGeneratorImpl. Rows go through CsvDataWriter to MockRule.csvPath, and errors and
 * the final success are reported as NotificationEvents.
 */
package com.altenex.flowix.server.datagen;

import com.altenex.flowix.server.MockRuleService;
import com.altenex.flowix.server.Throwing;
import com.altenex.flowix.server.data.MockField;
import com.altenex.flowix.server.data.MockRule;
import com.altenex.flowix.server.events.DataGenEvent;
import com.altenex.flowix.server.events.DataGenOptionsEvent;
import com.altenex.flowix.server.events.EventBus;
import com.altenex.flowix.server.events.NotificationEvent;
import com.altenex.flowix.server.fs.CsvDataWriter;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

@SuppressWarnings("all")
public final class DataGenService {

    private final MockRuleService mockRuleService;
    private final EventBus eventBus;

    private static final Logger LOGGER = Logger.getLogger(DataGenService.class.getName());

    /**
     * Requests above 1,000 rows are generated in 500-row chunks; up to 1,000 are made in one call.
     */
    private static final int THRESHOLD = 1_000;

    public DataGenService(
            MockRuleService mockRuleService,
            EventBus eventBus
    ) {
        this.mockRuleService = mockRuleService;
        this.eventBus = eventBus;
        eventBus.subscribe(DataGenEvent.class, Throwing.throwable(event -> generateToCSVFile(event.file())));
    }

    @SuppressWarnings("LogStatementWithConcatenatedStrings")
    public void generateToCSVFile(File metadataFile) {
        try {
            YAMLMapper mapper = new YAMLMapper();
            mapper.disable(YAMLGenerator.Feature.SPLIT_LINES);
            DataGenRequest dataGenRequest = mapper.readValue(metadataFile, DataGenRequest.class);

            UUID mockId = dataGenRequest.mockId();

            // A missing mock is notified here and again by the outer catch, since the thrown
            // exception lands there too.
            MockRule mock = mockRuleService.findById(mockId)
                    .orElseThrow(() -> {
                        String errMsg1 = String.format("Generation error. Mock %s not found", mockId);
                        eventBus.publish(new NotificationEvent(errMsg1, true));
                        return new IllegalStateException(errMsg1);
                    });
            // A blank CSV name ends the call with an error notification but no exception, so
            // nothing is logged.
            if (mock.getCsvFile() == null || mock.getCsvFile().isBlank()) {
                String errMsg = String.format("Generation error. CSV file is not configured for mock %s", mockId);
                eventBus.publish(new NotificationEvent(errMsg, true));
                return;
            }
            // Every mock field must have options with a matching column name
            List<DataGenOptions> dataGenOptions = dataGenRequest.options();
            // Duplicate column names are allowed; indexOf below picks the first option with a
            // given name.
            List<String> optionsFieldNames = dataGenOptions.stream().map(DataGenOptions::columnName).toList();
            // A mock with null fields throws NullPointerException here, which the outer catch
            // reports.
            List<String> missingFields = mock.getFields().stream()
                    .map(MockField::name)
                    .filter(name -> !optionsFieldNames.contains(name))
                    .toList();
            if (!missingFields.isEmpty()) {
                String errMsg = String.format(
                        "Generation error. Missing options for fields: %s. All mock fields must have generation options defined.",
                        String.join(", ", missingFields)
                );
                eventBus.publish(new NotificationEvent(errMsg, true));
                throw new IllegalStateException(errMsg);
            }
            // Catches fields sharing a name: two fields named a with a single option a pass the
            // name check above but fail here.
            if (dataGenOptions.size() < mock.getFields().size()) {
                throw new IllegalStateException(
                        "Generation error. Missing options. Fields: %d, generation options: %d ".formatted(mock.getFields().size(), dataGenOptions.size()));
            }

            // Each field is paired with the option carrying its name, so the option order does not
            // matter. The map keeps field order, which becomes the column order of every row. The
            // merge keeps the first entry, so equal fields collapse into one column.
            LinkedHashMap<MockField, DataGenOptions> schema = mock.getFields().stream()
                    .collect(Collectors.toMap(
                            mf -> mf,
                            mf -> dataGenOptions.get(optionsFieldNames.indexOf(mf.name())),
                            (a, b) -> a,
                            LinkedHashMap::new
                    ));

            // Each column's option stats are published before any rows are generated.
            schema.forEach((field, options) ->
                    eventBus.publish(new DataGenOptionsEvent(DataGenOptionsStat.fromOptions(field.oid(), options)))
            );

            DataGenerator generator = new DataGeneratorImpl(schema);
            // CsvDataWriter is opened on csvPath, so the mock needs a sourceFile.
            CsvDataWriter writer = new CsvDataWriter(mock.getFields(), mock.csvPath());

            if (dataGenRequest.rowsCount() > THRESHOLD) {
                int chunk = 500;
                // One worker thread runs the chunks one after another while this thread writes
                // finished ones.
                ExecutorService executorService = Executors.newFixedThreadPool(1);
                ArrayList<CompletableFuture<List<List<String>>>> tasks = new ArrayList<>();

                // For 1,200 rows this makes chunks of 500, 500 and 200.
                for (int i = 0; i < dataGenRequest.rowsCount(); i += chunk) {
                    // the last chunk only generates the remaining rows
                    int size = Math.min(chunk, dataGenRequest.rowsCount() - i);
                    // Each chunk calls generateRows separately, and that method builds a fresh
                    // generator map per call, so stateful generators start over for each chunk.
                    CompletableFuture<List<List<String>>> future = CompletableFuture
                            .supplyAsync(
                                    () -> generator.generateRows(size),
                                    executorService
                            );
                    tasks.add(future);
                }

                // Waits on chunks in creation order so rows reach the file in generation order;
                // removing each written future drops its rows before the next chunk is read.
                for (Iterator<CompletableFuture<List<List<String>>>> iterator = tasks.iterator(); iterator.hasNext(); ) {
                    CompletableFuture<List<List<String>>> task = iterator.next();
                    task.get().forEach(
                            Throwing.throwable(writer::writeRow)
                    );
                    iterator.remove();
                }

                // Every task has completed by this point, so shutdownNow interrupts no running
                // chunk.
                executorService.shutdownNow();
            } else {
                List<List<String>> generated = generator.generateRows(dataGenRequest.rowsCount());
                generated.forEach(Throwing.throwable(writer::writeRow));
            }
            writer.close();
            String msg = "Generated data was saved to the file: " + mock.getCsvFile();
            LOGGER.info(msg);
            eventBus.publish(new NotificationEvent(msg, false));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            eventBus.publish(new NotificationEvent(e.getMessage(), true));
        }
    }
}
