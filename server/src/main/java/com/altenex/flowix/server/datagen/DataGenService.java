/*
 * Handles each DataGenEvent by generating rows for a mock and writing them to the mock's
 * configured CSV file. generateToCSVFile reads a DataGenRequest from YAML, looks up the mock and
 * checks that every mock field has options by column name. It then publishes one
 * DataGenOptionsEvent per field and generates rows through DataGeneratorImpl, writing them with
 * CsvDataWriter. Above a thousand rows, a single-thread executor generates the rows in chunks
 * while the calling thread writes finished chunks in order. Exceptions are reported through a
 * NotificationEvent on the bus instead of being thrown to the caller.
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

public final class DataGenService {

    private final MockRuleService mockRuleService;
    private final EventBus eventBus;

    private static final Logger LOGGER = Logger.getLogger(DataGenService.class.getName());
    /**
     * Row count above which generation is split into chunks of half this size.
     */
    private static final int THRESHOLD = 1_000;

    public DataGenService(MockRuleService mockRuleService, EventBus eventBus) {
        this.mockRuleService = mockRuleService;
        this.eventBus = eventBus;
        // The service starts handling DataGenEvent as soon as it is constructed, and each event's
        // file goes to generateToCSVFile.
        eventBus.subscribe(DataGenEvent.class, Throwing.throwable(event -> generateToCSVFile(event.file())));
    }

    public void generateToCSVFile(File metadataFile) {
        try {
            YAMLMapper mapper = new YAMLMapper();
            mapper.disable(YAMLGenerator.Feature.SPLIT_LINES);
            DataGenRequest dataGenRequest = mapper.readValue(metadataFile, DataGenRequest.class);

            UUID mockId = dataGenRequest.mockId();
            // A missing mock throws, so the catch at the end logs it and sends a single error
            // notification.
            MockRule mock = mockRuleService.findById(mockId).orElseThrow(() -> {
                String errMsg = String.format("Generation error. Mock %s not found", mockId);
                // reported to the client once, by the catch below
                return new IllegalStateException(errMsg);
            });

            // Unlike the other checks, a missing CSV path publishes its own notification and
            // returns, so nothing is logged at SEVERE.
            if (mock.getCsvFile() == null || mock.getCsvFile().isBlank()) {
                String errMsg = String.format("Generation error. CSV file is not configured for mock %s", mockId);
                eventBus.publish(new NotificationEvent(errMsg, true));
                return;
            }

            List<DataGenOptions> dataGenOptions = dataGenRequest.options();
            // Positions in this list line up with dataGenOptions, and the schema build below
            // relies on that through indexOf.
            List<String> optionsFieldNames = dataGenOptions.stream().map(DataGenOptions::columnName).toList();
            List<String> missingFields = mock.getFields().stream()
                    .map(MockField::name)
                    .filter(name -> !optionsFieldNames.contains(name))
                    .toList();
            // Every mock field name must appear among the option column names. Extra options for
            // columns the mock lacks are allowed.
            if (!missingFields.isEmpty()) {
                String errMsg = String.format("Generation error. Missing options for fields: %s. All mock fields must have generation options defined.",
                        String.join(", ", missingFields));
                throw new IllegalStateException(errMsg);
            }

            // Once every field name is covered, this check can only fail when several mock fields
            // share a name, for example two fields named id with one option.
            if (dataGenOptions.size() < mock.getFields().size()) {
                throw new IllegalStateException(
                        "Generation error. Missing options. Fields: %d, generation options: %d "
                                .formatted(mock.getFields().size(), dataGenOptions.size()));
            }
            // Options are matched to fields by column name, so their order does not matter. For
            // equal fields, the merge function keeps the first.
            LinkedHashMap<MockField, DataGenOptions> schema = mock.getFields()
                    .stream()
                    .collect(Collectors.toMap(mf -> mf,
                            mf -> dataGenOptions.get(optionsFieldNames.indexOf(mf.name())),
                            (a, b) -> a,
                            LinkedHashMap::new));
            // Publishes one stat per schema entry, in mock field order, before any rows are
            // generated.
            schema.forEach((field, options) ->
                    eventBus.publish(new DataGenOptionsEvent(DataGenOptionsStat.fromOptions(field.oid(), options))));
            DataGenerator generator = new DataGeneratorImpl(schema, dataGenRequest.trimTheme());
            CsvDataWriter writer = new CsvDataWriter(mock.getFields(), mock.csvPath());

            // split large row counts into chunks generated on an executor
            if (dataGenRequest.rowsCount() > THRESHOLD) {
                // For example, 1_200 rows gives chunks of 500, 500 and 200.
                int chunk = THRESHOLD / 2; // split on chunks with size 500
                // With one worker thread, chunks are produced one after another and overlap only
                // with the writing on the calling thread.
                ExecutorService executorService = Executors.newFixedThreadPool(1);
                ArrayList<CompletableFuture<List<List<String>>>> tasks = new ArrayList<>();

                for (int i = 0; i < dataGenRequest.rowsCount(); ) {
                    // the last chunk only generates the remaining rows
                    final int size = Math.min(chunk, dataGenRequest.rowsCount() - i);
                    CompletableFuture<List<List<String>>> future = CompletableFuture
                            .supplyAsync(() -> generator.generateRows(size), executorService);
                    tasks.add(future);
                    // Tracing 1_200 rows: i goes 0, 500, 1000. At 1000 the size is min(500, 200) =
                    // 200, then i becomes 1500, is clamped to 1200, and the loop ends.
                    i += chunk;
                    if (i > dataGenRequest.rowsCount()) {
                        i = dataGenRequest.rowsCount();
                    }
                }

                // Futures are consumed in submission order, so rows reach the file in chunk order.
                Iterator<CompletableFuture<List<List<String>>>> iterator = tasks.iterator();
                while (iterator.hasNext()) {
                    // wait until the chunk is generated, then write its rows
                    CompletableFuture<List<List<String>>> promise = iterator.next();
                    // get blocks until that chunk is done. A failure during generation surfaces
                    // here as an ExecutionException and goes to the catch.
                    promise.get().forEach(Throwing.throwable(writer::writeRow));
                    // Removing each handled future drops the list's reference to that chunk's
                    // rows.
                    iterator.remove();
                }
                executorService.shutdownNow();
            } else {
                // Requests of up to 1_000 rows are generated in one call on the calling thread.
                List<List<String>> generated = generator.generateRows(dataGenRequest.rowsCount());
                generated.forEach(Throwing.throwable(writer::writeRow));
            }
            writer.close();
            String msg = "Generated data was saved to the file: " + mock.getCsvFile();
            LOGGER.info(msg);
            // false marks a non-error notification, while the failure paths pass true.
            eventBus.publish(new NotificationEvent(msg, false));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            // Parsing, validation, generation and writing exceptions all end here.
            eventBus.publish(new NotificationEvent(e.getMessage(), true));
        }
    }
}
