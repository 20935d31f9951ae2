/*
 * Holds one mock rule: a condition string and the response it describes (status tag, column
 * fields, CSV rows or an error, transaction state and delay), plus its state. Instances come from
 * the Lombok builder, and only status, csvFile and state can be set afterwards. Equality and hash
 * use id alone. clone gives the copy its own field and row lists but shares their elements.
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

@Getter
@Builder(toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class MockRule implements Cloneable {
    @Builder.Default private UUID id = UUID.randomUUID();
    private String name;
    private String condition;
    @Builder.Default private String transactionState = "I";
    @Setter @Builder.Default private String status = "SELECT 0";
    private List<MockField> fields;
    @Builder.Default private List<CsvRow> rows = new ArrayList<>();
    @Builder.Default private MockError error = null;
    @Setter private String csvFile;
    @Builder.Default private Path sourceFile = null;
    private String delay;
    @Setter @Builder.Default private MockState state = MockState.ON_FLY;

    /**
     * A plain digit string is returned as is. For "min-max" with min < max, the result is random
     * from min up to but excluding max, so "100-200" yields 100 to 199. Null or any other form
     * gives 0, and digits too long for a long make parseLong throw.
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
            return (long) ((max - min) * Math.random()) + min;
        }
        return 0;
    }

    public Path csvPath() {
        // Resolves csvFile against the directory of sourceFile, which must be set first because
        // its default is null.
        return sourceFile.getParent().resolve(csvFile);
    }

    public boolean notEmptyResult() {
        // False for statuses whose last count is 0, such as "SELECT 0" or "UPDATE 0"; "INSERT 0 5"
        // and an empty status count as non-empty.
        return !status.matches(".+\\s0") && !status.matches(".+\\s\\d+\\s0");
    }

    public boolean isSelect() {
        return status.startsWith("SELECT");
    }

    public String getQueryType() {
        try {
            // With no space, indexOf returns -1 and substring throws, so a status like "BEGIN" is
            // returned whole.
            return status.substring(0, status.indexOf(" "));
        } catch (IndexOutOfBoundsException exc) {
            return status;
        }
    }

    public boolean onFly() {
        return state == MockState.ON_FLY;
    }

    @Override
    public MockRule clone() throws CloneNotSupportedException {
        MockRule mockRule = (MockRule)super.clone();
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

    @Override public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override public String toString() {
        return String.format(
                "id={ %s }, name={ %s }, state={ %s }, csv={ %s }",
                id,
                Optional.ofNullable(name).orElseGet(() ->
                        StringUtils.crop(condition.replace("\n", "").trim(), 20)
                ),
                state,
                csvFile
        );
    }

    public MockRuleDTO toDTO() {
        // enabled is false only for DISABLED, so a CORRUPTED rule maps to true; rows and
        // sourceFile are not carried.
        return new MockRuleDTO(id, name, condition, transactionState, status, fields, error, csvFile, delay, state != MockState.DISABLED);
    }

}
