/*
 * Holds one mock rule: its condition, the reply status, column fields, CSV rows, a delay and an
 * on/off state. The status string drives notEmptyResult, isSelect and getQueryType, while csvPath
 * joins csvFile to the directory of sourceFile, so both must be set before it is called. Identity
 * rests on the random id alone, which clone keeps, so a clone equals its source; toDTO and
 * MockRuleDTO.toMockRuleBuilder convert to and from the JSON form.
 */
package com.altenex.flowix.server.data;

import com.altenex.flowix.server.StringUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * The {@link #sourceFile} field is the mock file the rule was loaded from;
 * the CSV file is resolved relative to its directory (see {@link #csvPath()}).
 */
@Builder(toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public final class MockRule implements Cloneable {

    @Builder.Default
    private UUID id = UUID.randomUUID();

    private String name;

    private String condition;

    @Builder.Default
    private String transactionState = "I";

    @Builder.Default
    @Setter
    private String status = "SELECT 0";

    private List<MockField> fields;

    @Builder.Default
    private List<CsvRow> rows = new ArrayList<CsvRow>();

    @Setter
    private String csvFile;

    @Builder.Default
    private Path sourceFile = null;

    private String delay;

    @Builder.Default
    @Setter
    private MockState state = MockState.ON_FLY;

    /**
     * Null or any other format gives 0, "250" gives 250, and "100-300" gives (long)(200 *
     * Math.random()) + 100, which lies from 100 to 299; Math.random() of 0.5 gives 200.
     */
    public long getDelay() {
        if (delay == null) {
            return 0;
        }
        if (delay.matches("\\d+")) {
            return Long.parseLong(delay);
        }

        if (delay.matches("\\d+-\\d+")) {
            String[] minMax = delay.split("-");
            long min = Long.parseLong(minMax[0]);
            long max = Long.parseLong(minMax[1]);
            return  (long) ((max - min) * Math.random()) + min;
        }
        return 0;
    }

    /**
     * A null sourceFile, which is the default, makes this throw NullPointerException; a relative
     * csvFile "rows.csv" beside "/m/a.yaml" resolves to "/m/rows.csv".
     */
    public Path csvPath() {
        return sourceFile.getParent()
                .resolve(csvFile);
    }

    /**
     * False for statuses such as "SELECT 0" or "INSERT 0 0"; "SELECT 3", "INSERT 0 5", a bare "0"
     * and "" all count as non-empty.
     */
    public boolean notEmptyResult() {
        return !status.matches(".+\\s0") && !status.matches(".+\\s\\d+\\s0");
    }

    public boolean isSelect() {
        return status.startsWith("SELECT");
    }

    /**
     * "INSERT 0 1" gives "INSERT"; with no space indexOf returns -1, substring throws, and the
     * whole status is returned.
     */
    public String getQueryType() {
        try {
            return status.substring(0, status.indexOf(" "));
        } catch (IndexOutOfBoundsException e) {
            return status;
        }
    }

    public boolean onFly() {
        return state == MockState.ON_FLY;
    }

    /**
     * Copies the fields and rows lists, so adding or removing items in the clone leaves the
     * source's lists alone; the elements and the id are shared, so the clone equals the source.
     */
    @Override
    public MockRule clone() throws CloneNotSupportedException {
        MockRule mockRule =  (MockRule) super.clone();
        if (fields != null) {
            mockRule.fields = new ArrayList<>(fields);
        }
        if (rows != null) {
            mockRule.rows = new ArrayList<>(rows);
        }
        return mockRule;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        MockRule mockRule = (MockRule) o;
        return Objects.equals(id, mockRule.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // condition must be non-null even when name is set, because orElse builds its argument
        // before checking the Optional.
        return String.format("id={ %s }, name={ %s }, state={ %s }, csv={ %s }",
                id,
                Optional.ofNullable(name).orElse(StringUtils.crop(condition.replace("\n", "").trim(), 20)),
                state,
                csvFile
        );
    }

    /**
     * Only DISABLED maps to enabled false; rows and sourceFile are not carried into the DTO.
     */
    public MockRuleDTO toDTO() {
        return new MockRuleDTO(id, name,  condition, transactionState,
                status,
                fields, csvFile, delay,
                state != MockState.DISABLED
        );
    }
}
