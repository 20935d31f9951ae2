/*
 * Keeps the client encoding and time zone negotiated for one session, starting from UTF-8 and UTC.
 * Updates are synchronized, while the getters read volatile fields without locking. Null or blank
 * input leaves the current values, and a name that cannot be resolved falls back to the default
 * with a warning.
 */
package com.altenex.flowix.server.postgresql;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Session-level PostgreSQL negotiated parameters.
 */
public final class PgSessionContext {

    private static final Logger LOGGER = Logger.getLogger(PgSessionContext.class.getName());
    /**
     * Keys are upper-case PostgreSQL names, looked up after normalizing, so latin1 becomes
     * ISO-8859-1. A name absent from this map is passed to Charset.forName as given.
     */
    private static final Map<String, String> ENCODING_ALIASES = Map.of(
        "UTF8", "UTF-8",
        "UNICODE", "UTF-8",
        "LATIN1", "ISO-8859-1",
        "WIN1251", "windows-1251",
        "WIN866", "IBM866",
        "SQL_ASCII", "US-ASCII"
    );

    private volatile Charset clientCharset = StandardCharsets.UTF_8;
    private volatile String clientEncodingName = "UTF8";
    private volatile ZoneId sessionTimeZone = ZoneId.of("UTC");

    public Charset getClientCharset() {
        return clientCharset;
    }

    public String getClientEncodingName() {
        return clientEncodingName;
    }

    public ZoneId getSessionTimeZone() {
        return sessionTimeZone;
    }

    public synchronized void updateClientEncoding(final String pgEncodingName) {
        if (pgEncodingName == null || pgEncodingName.isBlank()) {
            return;
        }
        this.clientEncodingName = pgEncodingName.trim();
        // Runs after the name is stored because a failed lookup resets the name to UTF8. In the
        // other order, the unsupported name would remain beside a UTF-8 charset.
        this.clientCharset = resolveCharset(this.clientEncodingName);
    }

    public synchronized void updateSessionTimeZone(final String zoneIdText) {
        if (zoneIdText == null || zoneIdText.isBlank()) {
            return;
        }
        try {
            // An unparseable zone such as Mars/Base replaces even a previously valid zone with UTC
            // rather than keeping it.
            this.sessionTimeZone = ZoneId.of(zoneIdText.trim());
        } catch (Exception ex) {
            LOGGER.warning(() -> "Unsupported PostgreSQL TimeZone '" + zoneIdText + "', fallback to UTC");
            this.sessionTimeZone = ZoneId.of("UTC");
        }
    }

    private Charset resolveCharset(final String pgEncodingName) {
        final String normalized = pgEncodingName.trim().toUpperCase(Locale.ROOT);
        final String javaEncoding = ENCODING_ALIASES.getOrDefault(normalized, pgEncodingName.trim());
        try {
            return Charset.forName(javaEncoding);
        } catch (Exception ex) {
            LOGGER.warning(() -> "Unsupported PostgreSQL client_encoding '" + pgEncodingName + "', fallback to UTF-8");
            this.clientEncodingName = "UTF8";
            return StandardCharsets.UTF_8;
        }
    }
}
