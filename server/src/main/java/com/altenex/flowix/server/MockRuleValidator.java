/*
 * Validates a MockRule's field list against its CSV rows and returns ACCEPTED when no problem is
 * found. Otherwise it returns a ValidationResult carrying each distinct reason and logs them
 * joined. Reasons are kept in a HashSet, so "CSV rows not found.", which two checks can add,
 * appears only once, and the reasons have no fixed order.
 */
package com.altenex.flowix.server;

import com.altenex.flowix.server.data.MockRule;

import java.util.HashSet;
import java.util.logging.Logger;

public final class MockRuleValidator implements Validator<MockRule> {

    private static final Logger LOGGER = Logger.getLogger(MockRuleValidator.class.getName());

    @Override
    public ValidationResult validate(MockRule mock) {
        var csvFile = mock.getCsvFile();
        var fields = mock.getFields();
        var rows = mock.getRows();

        var reasons = new HashSet<String>();
        if (csvFile != null && (fields == null || fields.isEmpty())) {
            reasons.add("CSV file exists but fields are undefined. ");
        }

        if (mock.notEmptyResult() && mock.isSelect() && (rows == null || rows.isEmpty())) {
            reasons.add("CSV rows not found. ");
        }

        if (fields != null && !fields.isEmpty()) {
            if (rows == null || rows.isEmpty()) {
                if (mock.isSelect() && mock.notEmptyResult()) {
                    reasons.add("CSV rows not found. ");
                }

            } else {
                // Only the first row is compared with the field count. For example, 3 fields and a
                // first row of 2 values give "Mock expects 3 columns, but CSV has 2 columns."
                var firstRow = rows.get(0);
                if (fields.size() != firstRow.values().size()) {
                    reasons.add("CSV and mock are incompatible. Mock expects %d columns, but CSV has %d columns."
                            .formatted(fields.size(), firstRow.values().size()));
                }
            }
        } else if (mock.isSelect()) {
            reasons.add("Fields are empty, but the current status requires them. ");
        }

        if (reasons.isEmpty()) return ValidationResult.ACCEPTED;

        // The reasons are joined with no separator, and most of them end in a space for that
        // reason.
        LOGGER.warning("Validation failed: " + String.join("", reasons));
        return new ValidationResult(reasons);
    }
}
