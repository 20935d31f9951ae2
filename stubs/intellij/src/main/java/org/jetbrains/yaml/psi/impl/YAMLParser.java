// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package org.jetbrains.yaml.psi.impl;

import com.intellij.psi.PsiElement;
import org.jetbrains.yaml.psi.YAMLDocument;
import org.jetbrains.yaml.psi.YAMLKeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Splits YAML text into documents ("---" lines) and finds the "key: value" lines of each, line by line. */
public final class YAMLParser {
    private static final Pattern KEY_VALUE =
            Pattern.compile("^((?:\\s*-)*\\s*)(\"[^\"]*\"|'[^']*'|[^\\s#'\"\\-][^:#]*?)\\s*:(?:\\s+(.*?))?\\s*$");

    private YAMLParser() {
    }

    public static PsiElement[] parseDocuments(String text) {
        List<PsiElement> documents = new ArrayList<>();
        List<YAMLKeyValue> keyValues = new ArrayList<>();
        int documentStart = 0;
        int offset = 0;
        // Each line is matched on its own against one pattern, unlike the platform's YAML plugin,
        // which builds a nested PSI tree. Here a nested key is a direct child of its document, and
        // a value spanning several lines is not joined.
        for (String line : text.split("\n", -1)) {
            if (line.startsWith("---")) {
                if (offset > 0) {
                    documents.add(new YAMLDocument(documentStart, text.substring(documentStart, offset), keyValues));
                }
                keyValues = new ArrayList<>();
                documentStart = offset;
            } else {
                Matcher matcher = KEY_VALUE.matcher(line.replace("\r", ""));
                if (matcher.matches()) {
                    keyValues.add(new YAMLKeyValue(unquote(matcher.group(2)), value(matcher.group(3)),
                            offset + matcher.start(2), line.substring(matcher.start(2)).trim()));
                }
            }
            offset += line.length() + 1;
        }
        documents.add(new YAMLDocument(documentStart, text.substring(documentStart), keyValues));
        return documents.toArray(PsiElement[]::new);
    }

    private static String value(String raw) {
        if (raw == null) {
            return "";
        }
        if (raw.startsWith("\"") || raw.startsWith("'")) {
            int end = raw.lastIndexOf(raw.charAt(0));
            return end > 0 ? unquote(raw.substring(0, end + 1)) : raw;
        }
        int comment = raw.indexOf(" #");
        return (comment >= 0 ? raw.substring(0, comment) : raw).trim();
    }

    private static String unquote(String text) {
        if (text.length() >= 2 && (text.startsWith("\"") && text.endsWith("\"") || text.startsWith("'") && text.endsWith("'"))) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }
}
