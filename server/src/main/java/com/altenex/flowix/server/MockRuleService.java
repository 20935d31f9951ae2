/*
 * Keeps an in-memory list of mock rules read from YAML files under a root directory, each rule
 * optionally carrying rows from a CSV file beside its YAML. A ClientReadyEvent triggers a full
 * reload of the tree, and a PathChangedEvent triggers a partial reload of the changed directories,
 * YAML files and CSV files. Every load ends the same way: states are recomputed by validation and
 * a duplicate-id check, then a LoadedMockEvent announces the result. Loads are synchronized, while
 * lookups read the copy-on-write list without locking. Recorded rules are appended to a YAML file,
 * with a numbered CSV beside it when they have rows.
 */
package com.altenex.flowix.server;

import com.altenex.flowix.server.data.CsvRow;
import com.altenex.flowix.server.data.MockRule;
import com.altenex.flowix.server.data.MockRuleDTO;
import com.altenex.flowix.server.data.MockState;
import com.altenex.flowix.server.events.ClientReadyEvent;
import com.altenex.flowix.server.events.EventBus;
import com.altenex.flowix.server.events.LoadedMockEvent;
import com.altenex.flowix.server.events.MockErrorMessageEvent;
import com.altenex.flowix.server.events.MockLoadEvent;
import com.altenex.flowix.server.events.NotificationEvent;
import com.altenex.flowix.server.events.PathChangedEvent;
import com.altenex.flowix.server.events.TraceRecordEvent;
import com.altenex.flowix.server.fs.AppMapper;
import com.altenex.flowix.server.fs.CsvRowsParser;
import com.altenex.flowix.server.fs.CsvRowsWriter;
import com.altenex.flowix.server.fs.FSUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.yaml.snakeyaml.error.MarkedYAMLException;

@SuppressWarnings("ThrowableNotThrown")
public final class MockRuleService implements IMockRuleService {

    private static final Logger LOGGER = Logger.getLogger(MockRuleService.class.getName());

    /**
     * Root of the mock tree; a full load creates it when it does not exist.
     */
    private final Path mockRulePath;
    /**
     * Changed only inside the synchronized load and reload methods. Being copy-on-write, it lets
     * findByQuery, findById and getMockRules iterate a stable snapshot while a reload runs.
     */
    private final List<MockRule> mockRules;
    private final AppMapper mapper;
    private final EventBus eventBus;

    public MockRuleService(final Path mockRulePath, EventBus eventBus) {
        this.mockRulePath = mockRulePath;
        final var yamlMapper = new YAMLMapper();
        // Empty YAML strings become null objects instead of failing deserialization.
        yamlMapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        // Long strings such as conditions are written on one line when rules are serialized.
        yamlMapper.disable(YAMLGenerator.Feature.SPLIT_LINES);
        this.mapper = new AppMapper(yamlMapper);
        this.mockRules = new CopyOnWriteArrayList<>();
        this.eventBus = eventBus;

        eventBus.subscribe(ClientReadyEvent.class, Throwing.throwable(e -> loadMockRules()));

        eventBus.subscribe(PathChangedEvent.class,
                Throwing.throwable(e -> {
                    // The event carries changed directories, YAML files and CSV files as separate
                    // lists.
                    reloadMockRules(e.dirs(), e.yamls(), e.csvs());
                }));
    }

    @Override
    public List<MockRule> getMockRules() {
        // Only rules whose onFly() is true are returned; CORRUPTED and DISABLED rules are
        // excluded.
        return mockRules.stream().filter(MockRule::onFly).toList();
    }

    List<MockRule> getLoadedMockRules() {
        // Returns every rule whatever its state, as an unmodifiable snapshot.
        return List.copyOf(mockRules);
    }

    /**
     * Recursive. A YAML file yields one rule per list entry, while a directory yields the rules of
     * all its entries. A path that is neither yields an empty list, which covers deleted files
     * passed in by a reload.
     */
    private List<MockRule> loadMockRulesFromPath(Path path) throws IOException {
        List<MockRule> loaded = new ArrayList<>();
        if (FSUtils.isExistingYamlFile(path)) {
            try {
                LOGGER.finest(() -> "file: " + path);
                List<MockRuleDTO> rawMockRules = mapper.parse(path, new TypeReference<List<MockRuleDTO>>() {});
                for (MockRuleDTO dto : rawMockRules) {
                    MockRule mockRule = dto.toMockRuleBuilder()
                            .sourceFile(path)
                            .build();
                    // The CSV rows are loaded before MockLoadEvent is published, so listeners see
                    // the rule with its rows.
                    loadCsv(mockRule);

                    eventBus.publish(new MockLoadEvent(mockRule));
                    loaded.add(mockRule);
                }
            } catch (JsonMappingException | MarkedYAMLException e) {
                var errorMsg = "Yaml file is incorrect " + path + "\n" + StringUtils.crop(e.getMessage(), 200);
                LOGGER.severe(errorMsg);
                eventBus.publish(new NotificationEvent(errorMsg, true));
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        if (Files.isDirectory(path)) {
            try (Stream<Path> paths = Files.list(path)) {
                // Descends into every entry, so YAML files at any depth are picked up.
                paths.forEach(Throwing.throwable(p -> loaded.addAll(loadMockRulesFromPath(p))));
            }
        }
        return loaded;
    }

    /**
     * Resolves the CSV name against the directory of the rule's YAML file. If it is not found, the
     * rule keeps its previous rows and a notification is sent. Rows are replaced inside the
     * existing list rather than by swapping in a new list.
     */
    private void loadCsv(MockRule mockRule) {
        String csvFile = mockRule.getCsvFile();
        if (csvFile != null) {
            LOGGER.finest(() -> "csvFile: " + csvFile);
            CsvRowsParser csvRowsParser = new CsvRowsParser();
            Path pathFound = FSUtils.resolve(mockRule.getSourceFile().getParent(), Path.of(csvFile));
            if (pathFound == null) {
                String errMsg = String.format("csvFile %s not found\n", csvFile);
                LOGGER.severe(errMsg);
                eventBus.publish(new NotificationEvent(errMsg, true));
                return;
            }
            List<CsvRow> rows = csvRowsParser.parse(pathFound);
            mockRule.getRows().clear();
            mockRule.getRows().addAll(rows);
        }
    }

    private boolean isInvalid(MockRule mockRule) throws JsonProcessingException {
        var result = new MockRuleValidator().validate(mockRule);
        // A rejected rule gets an error event with its id and the validator's messages.
        if (result.notAccepted()) {
            eventBus.publish(new MockErrorMessageEvent(mockRule.getId(), result.errors()));
            return true;
        }
        return false;
    }

    private synchronized void loadMockRules() throws IOException {
        if (!Files.exists(mockRulePath) || !Files.isDirectory(mockRulePath)) {
            Files.createDirectory(mockRulePath);
        }
        // The list is cleared only after the directory listing has opened, so a failed listing
        // leaves the old rules in place.
        try (Stream<Path> paths = Files.list(mockRulePath)) {
            mockRules.clear();
            paths.forEach(Throwing.throwable(path -> mockRules.addAll(loadMockRulesFromPath(path))));

            // States must be recomputed before sendLoaded, because sendLoaded filters on them.
            refreshMockStates();
            sendLoaded();
        }
    }

    /**
     * dir modified => that mean that file from that dir was changed or deleted
     * yaml modified => there was changes
     * csv modified => need to check if that csv used in any mock. if not - ignore
     */
    private synchronized void reloadMockRules(List<Path> dirs, List<Path> yamls, List<Path> csvs) throws IOException {
        printYamls("before reloading");

        // A changed directory is reloaded as a whole. The LinkedHashSet drops repeated directories
        // and keeps the event's order.
        Set<Path> dirsForReloading = new LinkedHashSet<>(dirs);
        Set<Path> yamlFilesForReloading = resolveYamlFilesForReloading(yamls, csvs);
        List<MockRule> loaded = new ArrayList<>();

        // A deleted YAML's rules are dropped at once, and its parent directory is queued for a
        // full reload. For example, deleting /m/a/x.yaml removes x.yaml's rules and adds /m/a.
        yamls.stream().filter(p -> !Files.exists(p))
                .peek(p -> mockRules.removeIf(mr -> mr.getSourceFile().equals(p)))
                .map(Path::getParent)
                .distinct()
                .forEach(dirsForReloading::add);

        // Files inside a directory being reloaded are removed from the file set so they are not
        // loaded twice. Path.startsWith compares whole name parts, so /m/ab/x.yaml is not inside
        // /m/a.
        yamlFilesForReloading.removeIf(yaml -> dirsForReloading.stream().anyMatch(dir -> yaml.startsWith(dir)));

        // New rules collect in a separate list; mockRules keeps its old entries until the removal
        // step below.
        dirsForReloading.forEach(Throwing.throwable(path -> loaded.addAll(loadMockRulesFromPath(path))));
        yamlFilesForReloading.forEach(Throwing.throwable(path -> loaded.addAll(loadMockRulesFromPath(path))));

        // These CSVs were already read while their rules were loaded, so they are left out of the
        // CSV refresh below.
        List<Path> csvFilesAlreadyWasUpdated = loaded.stream()
                .filter(mr -> mr.getCsvFile() != null)
                .map(mr -> mr.getSourceFile().getParent().resolve(mr.getCsvFile()))
                .toList();

        // Old entries are removed for every reloaded YAML, including one that now yields no rules,
        // and for every file under a reloaded directory before the fresh rules are added.
        mockRules.removeIf(mr -> yamlFilesForReloading.contains(mr.getSourceFile())
                || dirsForReloading.stream().anyMatch(dir -> mr.getSourceFile().startsWith(dir)));
        // Added after the removal so that the fresh rules are not themselves removed.
        mockRules.addAll(loaded);

        LOGGER.finest(() -> "already updated csv files: " + csvFilesAlreadyWasUpdated);
        // Only CSVs that still exist and were not refreshed during loading are re-read for rules
        // that were not reloaded.
        List<Path> csvFiles = csvs.stream()
                .filter(file -> FSUtils.isExistingCsvFile(file) && !csvFilesAlreadyWasUpdated.contains(file))
                .toList();
        LOGGER.finest(() -> "csv files for updating: " + csvFiles);
        reloadCsvFiles(csvFiles);


        LOGGER.finest(() -> "mockRules: " + mockRules.size());

        LOGGER.finest(() -> "mockRules after removeIF: " + mockRules.size());

        // Every rule is revalidated, not only the reloaded ones, because a new rule can create a
        // duplicate id with an old one.
        refreshMockStates();
        LOGGER.finest(() -> String.format("State: %s", mockRules.stream().map(mr -> mr.getId() + " : " + mr.getState()).collect(Collectors.joining(" ,"))));

        sendLoaded();

        printYamls("after reloading");
    }

    /**
     * A rule matches when its csvFile text appears anywhere in a changed path's string. A rule
     * with "rows.csv" therefore matches both /m/a/rows.csv and /m/b/old_rows.csv.
     */
    private void reloadCsvFiles(List<Path> csvFiles) throws IOException {
        if (csvFiles.isEmpty()) return;
        List<MockRule> mrWhereCsvWasUpdated = mockRules.stream()
                .filter(mr -> mr.getCsvFile() != null)
                .filter(mr -> csvFiles.stream().map(Path::toString).anyMatch(fName -> fName.contains(mr.getCsvFile())))
                .toList();

        LOGGER.finest(() -> "mockRules which contains updated csv files: " + mrWhereCsvWasUpdated);
        for (MockRule mockRule : mrWhereCsvWasUpdated) {
            loadCsv(mockRule);
        }
    }

    private Set<Path> resolveYamlFilesForReloading(List<Path> yamlFiles, List<Path> csvFiles) throws IOException {
        Set<Path> yamlFilesForReloading = new HashSet<>();

        // Counts rules whose source file is not among the changed YAMLs. This equals the list size
        // when no current rule comes from a changed YAML, which includes the case of an empty
        // list.
        long wouldNotModified = mockRules.stream().filter(mr -> !yamlFiles.contains(mr.getSourceFile())).count();
        Set<Path> yamlFilesWithCSVChanged = Collections.emptySet();

        // Only in that case are YAMLs searched for CSV references, and only in the first CSV's
        // directory. With csvs=[/m/a/r.csv] and yamls=[], every YAML in /m/a whose text contains
        // "r.csv" is queued.
        if (!csvFiles.isEmpty() && wouldNotModified == mockRules.size()) {
            try (var currentDir = Files.list(csvFiles.get(0).getParent())) {
                yamlFilesWithCSVChanged = currentDir
                        .filter(FSUtils::isExistingYamlFile)
                        .filter(yaml -> csvFiles.stream().anyMatch(csv -> {
                            try {
                                return Files.readString(yaml).contains(csv.getFileName().toString());
                            } catch (IOException e) {
                                // A read failure inside the lambda is rethrown unchecked and ends
                                // the reload.
                                throw new RuntimeException(e);
                            }
                        }))
                        .collect(Collectors.toSet());
            }
        }

        // The changed YAMLs are always included, even deleted ones, which then load as empty.
        yamlFilesForReloading.addAll(yamlFiles);
        yamlFilesForReloading.addAll(yamlFilesWithCSVChanged);
        return yamlFilesForReloading;
    }

    private void refreshMockStates() throws JsonProcessingException {
        for (MockRule mockRule : mockRules) {
            // DISABLED rules keep their state and are neither validated nor reported.
            if (mockRule.getState() == MockState.DISABLED) continue;
            if (isInvalid(mockRule)) {
                mockRule.setState(MockState.CORRUPTED);
            } else {
                mockRule.setState(MockState.ON_FLY);
            }
        }
        // Must run after validation, or the ON_FLY set above would overwrite the duplicate
        // marking.
        markMocksWithDuplicateIdsAsCorrupted();
    }


    private void markMocksWithDuplicateIdsAsCorrupted() throws JsonProcessingException {
        // The same fixed message is sent for every duplicated id.
        String duplicateMocksMessage = "Found several mocks with the same id";
        // Every rule sharing an id is marked CORRUPTED, except disabled ones, which keep their
        // state, and each rule gets its own error event.
        List<Map.Entry<UUID, List<MockRule>>> duplicateIds = mockRules.stream()
                .collect(Collectors.groupingBy(MockRule::getId))
                .entrySet()
                .stream()
                .filter(entry -> entry.getValue().size() > 1)
                .toList();

        for (Map.Entry<UUID, List<MockRule>> duplicateEntry : duplicateIds) {
            for (MockRule mockRule : duplicateEntry.getValue()) {
                if (mockRule.getState() != MockState.DISABLED) mockRule.setState(MockState.CORRUPTED);
                eventBus.publish(new MockErrorMessageEvent(mockRule.getId(), Set.of(duplicateMocksMessage)));
            }
        }
    }

    private void sendLoaded() throws IOException {
        // Duplicate ids are CORRUPTED by this point and filtered out, except disabled ones; of
        // those, the first is kept.
        var loaded = mockRules.stream()
                .filter(mr -> mr.getState() != MockState.CORRUPTED)
                .map(mock -> Map.entry(mock.getId(), mock.onFly()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a));
        // The map links each id that is not corrupted to its onFly() result, so DISABLED rules are
        // included with whatever onFly() reports.
        eventBus.publish(new LoadedMockEvent(loaded));
    }


    /**
     * Logs every CSV row of every rule joined by "|" at FINEST; rules with null rows are skipped.
     */
    private void printRows(String tag) {
        if (!mockRules.isEmpty()) {
            LOGGER.finest(() -> String.format("%s: size=%d, %s",
                    tag,
                    mockRules.size(),
                    mockRules.stream().flatMap(mr -> mr.getRows() == null ? Stream.empty() : mr.getRows().stream())
                            .map(CsvRow::asString)
                            .collect(Collectors.joining("|"))));
        }
    }

    private void printYamls(String tag) {
        LOGGER.finest(() -> String.format("%s: \n%s", tag, mockRules.stream().map(MockRule::toString).collect(Collectors.joining(",\n"))));
    }

    /**
     * IOExceptions are logged and not rethrown. In that case TraceRecordEvent is not published,
     * and a CSV written before the failure stays on disk.
     */
    public void appendMockRuleToFile(Path recordingFile, MockRule mockRule) {
        printRows("appendMockRuleToFile data");
        try {
            var rows = mockRule.getRows();
            if (rows != null && !rows.isEmpty()) {
                var i = 0;
                String csvFileName;
                Path csvFile;
                // Picks the first free numbered name beside the recording. For rec.yaml with
                // rec.yaml_1.csv already present, this gives rec.yaml_2.csv.
                do {
                    i++;
                    csvFileName = String.format("%s_%d.csv", recordingFile.getFileName(), i);
                    csvFile = recordingFile.getParent().resolve(csvFileName);
                } while (Files.exists(csvFile));

                // Set before the CSV is written and before serializing, so the YAML entry refers
                // to the new CSV file.
                mockRule.setCsvFile(csvFileName);
                new CsvRowsWriter().write(mockRule, csvFile);
            }
            // Opened in append mode with UTF-8, so earlier recorded rules in the file are kept.
            try (FileWriter fileWriter = new FileWriter(recordingFile.toFile(), StandardCharsets.UTF_8, true)) {
                // The leading document marker is removed so that each append extends the same YAML
                // list instead of starting a new document.
                String yaml = mapper.serialize(List.of(mockRule.toDTO())).replaceFirst("^---", "");
                fileWriter.append(yaml);
            }

            var condition = mockRule.getCondition();
            LOGGER.info(String.format("appending mock <%s> to file %s", StringUtils.crop(condition, 100), recordingFile));
            eventBus.publish(new TraceRecordEvent());

        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

    }

    @Override
    public Optional<MockRule> findByQuery(String query) {
        // Case-insensitive substring test in which the rule's condition must occur somewhere in
        // the query. Condition "from users" matches "SELECT * FROM users WHERE id=1".
        List<MockRule> foundList = this.mockRules.stream()
                .filter(mr -> mr.onFly() && query.toLowerCase().contains(mr.getCondition().toLowerCase()))
                .toList();
        // With several matches, a non-error notification is sent and the first one in list order
        // is still returned.
        if (foundList.size() > 1) {
            String message = String.format("Query '%s' matches more than one mock. The first match has been applied.", StringUtils.crop(query, 25));
            eventBus.publish(new NotificationEvent(message, false));
        } else if (foundList.isEmpty())
            return Optional.empty();
        return Optional.of(foundList.get(0));
    }

    /**
     * Ignores state and returns the first rule in list order when ids are duplicated.
     */
    @Override
    public Optional<MockRule> findById(UUID id) {
        return this.mockRules.stream()
                .filter(mr -> mr.getId().equals(id))
                .findFirst();
    }

}
