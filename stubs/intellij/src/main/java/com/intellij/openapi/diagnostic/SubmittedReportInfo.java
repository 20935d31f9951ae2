// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.diagnostic;

public class SubmittedReportInfo {
    public enum SubmissionStatus { NEW_ISSUE, DUPLICATE, FAILED }

    private final SubmissionStatus status;

    public SubmittedReportInfo(SubmissionStatus status) {
        this.status = status;
    }

    public SubmissionStatus getStatus() {
        return status;
    }
}
