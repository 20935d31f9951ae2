/*
 * Runs end-to-end checks against a real server process, and for some tests against a PostgreSQL
 * instance on PG_PORT. Each test launches the server through start, which adds --disable-sentry
 * plus mock and trace paths under the temp dir. It sends all output to server.log and records the
 * process so stop can kill it. Tests wait for a management line starting with L before using the
 * proxy port. command writes frames over the last socket that manage opened, so manage must run
 * first.
 */
package com.altenex.flowix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's jobs run as its users run them: the server in its own JVM (main class SocketProxy,
 * key=value options), JDBC clients on the proxy port and a management client on -mp.
 */
class ServerJobsTest {

    /**
     * Uses the standard PostgreSQL port unless the PG_PORT environment variable names another.
     */
    private static final int PG_PORT = Integer.parseInt(System.getenv().getOrDefault("PG_PORT", "5432"));

    @TempDir
    Path dir;

    /**
     * Every started process is listed here so stop can destroy it even after a failed assertion.
     */
    private final List<Process> processes = new ArrayList<>();
    private final List<Socket> sockets = new ArrayList<>();

    @AfterEach
    void stop() throws IOException {
        // Runs after every test, pass or fail. destroyForcibly does not wait for the process to
        // end.
        for (Socket s : sockets) s.close();
        for (Process p : processes) p.destroyForcibly();
    }

    @Test
    void helpPrintsUsageAndExits() throws Exception {
        Process p = start("-help");
        // -help must end the process on its own within 20 seconds with exit code 0. The usage text
        // is found in the log because start redirects output there.
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertTrue(Files.readString(log()).contains("Usage: java -jar"));
    }

    @Test
    void forwardsSimpleErrorAndExtendedQueries() throws Exception {
        int lp = freePort();
        int mp = freePort();
        start("-lp=" + lp, "-mp=" + mp, "-tp=" + PG_PORT);
        // Waiting for the first L line before connecting keeps the JDBC connection from racing the
        // server's startup; the line's content is not checked.
        awaitLine(manage(mp), "L");
        // With preferQueryMode=simple the driver sends 'Q' messages, which exercises the simple
        // path. The second connection uses the driver's default extended protocol with a bound
        // parameter.
        try (Connection c = connect(lp, true); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("select 40 + 2 as n, 'x'::text as t");
            assertTrue(rs.next());
            assertEquals(42, rs.getInt("n"));
            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("select * from no_such_table"));
            // 42P01 is PostgreSQL's undefined_table code, so the backend's error reaches the
            // client through the proxy.
            assertEquals("42P01", e.getSQLState());
        }
        try (Connection c = connect(lp, false); PreparedStatement ps = c.prepareStatement("select ?::int * 2")) {
            ps.setInt(1, 21);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
    }

    @Test
    void answersFromMocks() throws Exception {
        Path mocks = Files.createDirectories(dir.resolve("mocks"));
        // Four rules: a CSV-backed result, a mocked error, a disabled rule, and a rule whose CSV
        // file does not exist.
        Files.writeString(mocks.resolve("rules.yaml"), """
                - id: 11111111-1111-1111-1111-111111111111
                  condition: from users_mock
                  transactionState: I
                  status: SELECT 2
                  fields:
                    - {name: id, position: 1, oid: 23, length: 4}
                    - {name: name, position: 2, oid: 1043, length: 20}
                    - {name: active, position: 3, oid: 16, length: 1}
                  csvFile: users.csv
                - id: 22222222-2222-2222-2222-222222222222
                  condition: from err_mock
                  transactionState: I
                  error: {text: mocked failure, sqlState: "23505"}
                - id: 33333333-3333-3333-3333-333333333333
                  condition: from disabled_mock
                  transactionState: I
                  status: SELECT 1
                  fields: [{name: x, position: 1, oid: 23, length: 4}]
                  enabled: false
                - id: 44444444-4444-4444-4444-444444444444
                  condition: from missing_csv
                  transactionState: I
                  status: SELECT 1
                  fields: [{name: x, position: 1, oid: 23, length: 4}]
                  csvFile: nothere.csv
                """);
        // The header matches the field names, and the two rows match the SELECT 2 status.
        Files.writeString(mocks.resolve("users.csv"), "id,name,active\n1,Alice,true\n2,Bob,false\n");
        int lp = freePort();
        int mp = freePort();
        start("-lp=" + lp, "-mp=" + mp, "-tp=" + PG_PORT);
        BlockingQueue<String> lines = manage(mp);
        String received = awaitLine(lines, "L");
        try (Connection c = connect(lp, true); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("select * from users_mock");
            // Column type names come from the field oids in the rule: 23, 1043 and 16 are
            // PostgreSQL's int4, varchar and bool.
            assertEquals("int4", rs.getMetaData().getColumnTypeName(1));
            assertEquals("varchar", rs.getMetaData().getColumnTypeName(2));
            assertEquals("bool", rs.getMetaData().getColumnTypeName(3));
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("Alice", rs.getString(2));
            assertTrue(rs.getBoolean(3));
            assertTrue(rs.next());
            assertEquals("Bob", rs.getString(2));
            assertFalse(rs.next());

            SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("select * from err_mock"));
            // The mocked error's sqlState and text reach the client as a SQLException, just as a
            // database error would.
            assertEquals("23505", e.getSQLState());
            assertTrue(e.getMessage().contains("mocked failure"));
            // the disabled rule and the rule without its CSV are skipped: the database answers
            assertEquals("42P01", assertThrows(SQLException.class,
                    () -> st.executeQuery("select * from disabled_mock")).getSQLState());
            assertEquals("42P01", assertThrows(SQLException.class,
                    () -> st.executeQuery("select * from missing_csv")).getSQLState());
        }
        // lines holds whatever arrived after the first L line. Joining it adds the notices sent
        // while the queries ran, since the reader thread keeps filling the queue.
        received += String.join("\n", lines);
        // The missing CSV is reported by file name, and an E notice carries a JSON array whose
        // first item is the rule id.
        assertTrue(received.contains("nothere.csv not found"));
        assertTrue(received.contains("E[\"44444444-4444-4444-4444-444444444444\""));
    }

    @Test
    void autonomousModeAnswersWithoutDatabase() throws Exception {
        Path mocks = Files.createDirectories(dir.resolve("mocks"));
        Files.writeString(mocks.resolve("rules.yaml"), """
                - id: 11111111-1111-1111-1111-111111111111
                  condition: from users_mock
                  transactionState: I
                  status: SELECT 1
                  fields: [{name: id, position: 1, oid: 23, length: 4}]
                  csvFile: users.csv
                  delay: 300
                """);
        Files.writeString(mocks.resolve("users.csv"), "id\n7\n");
        int lp = freePort();
        int mp = freePort();
        // The target port comes from freePort, whose socket is already closed, so no real database
        // stands behind it.
        start("-lp=" + lp, "-mp=" + mp, "-tp=" + freePort(), "--autonomous");
        awaitLine(manage(mp), "L");
        // Two connections in turn show that mocked answers keep working for a new connection after
        // the first one has closed.
        for (int connection = 0; connection < 2; connection++) {
            try (Connection c = connect(lp, true); Statement st = c.createStatement()) {
                ResultSet rs = st.executeQuery("select * from users_mock");
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
                // A query with no matching rule fails with a mock-not-found error instead of being
                // forwarded.
                SQLException e = assertThrows(SQLException.class, () -> st.executeQuery("select 1"));
                assertTrue(e.getMessage().contains("mock not found"));
                // SET and BEGIN are in the autonomous exclusion list, so both complete without a
                // database.
                st.execute("SET search_path TO public");
                st.execute("BEGIN");
            }
            Thread.sleep(500); // the first connection's Terminate reaches the stub database first
        }
    }

    @Test
    void tracesFilteredQueriesBetweenStartAndStop() throws Exception {
        Path traces = dir.resolve("traces");
        int lp = freePort();
        int mp = freePort();
        // skip_me is passed as an exclude filter, so the query that contains it must stay out of
        // the traces.
        start("-lp=" + lp, "-mp=" + mp, "-tp=" + PG_PORT, "--exclude-tracing-filters=skip_me");
        awaitLine(manage(mp), "L");
        try (Connection c = connect(lp, true); Statement st = c.createStatement()) {
            // L starts recording here, and l near the end stops it.
            command(mp, 'L');
            // recording starts asynchronously: repeat until the first trace lands
            long deadline = System.currentTimeMillis() + 10_000;
            while (!tracesText(traces).contains("keep_me") && System.currentTimeMillis() < deadline) {
                // The comment inside the query checks that the text is kept verbatim in the trace
                // condition.
                st.executeQuery("select 1 as keep_me /* --- */").close();
                Thread.sleep(200);
            }
            st.executeQuery("select 2 as skip_me").close();
            command(mp, 'l');
            // The pause gives the stop time to take effect before after_stop runs, so that query's
            // absence from the traces means something.
            Thread.sleep(1000);
            st.executeQuery("select 3 as after_stop").close();
        }
        String text = tracesText(traces);
        assertTrue(text.contains("condition: \"select 1 as keep_me /* --- */\""));
        // The trace CSV holds the column name as its header line and the value 1 below it.
        assertTrue(text.contains("keep_me\n1"), "CSV with header and row");
        assertFalse(text.contains("skip_me"));
        assertFalse(text.contains("after_stop"));
    }

    @Test
    void stopsWhenTheLocalPortIsTaken() throws Exception {
        // Keeping the ServerSocket open holds the port taken while the server starts. The test
        // passes only if the process exits on its own within 20 seconds.
        try (ServerSocket taken = new ServerSocket(0)) {
            Process p = start("-lp=" + taken.getLocalPort(), "-mp=" + freePort(), "-tp=" + PG_PORT);
            assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        }
    }

    @Test
    void printsConfigAndQuitsWhenDatabaseDoesNotAnswer() throws Exception {
        int lp = freePort();
        int mp = freePort();
        // Nothing answers on the target port, so the server reports an N line on the management
        // channel and then exits.
        Process p = start("-lp=" + lp, "-mp=" + mp, "-tp=" + freePort());
        BlockingQueue<String> lines = manage(mp);
        assertTrue(awaitLine(lines, "N").contains("Could not connect to the database server"));
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        String out = Files.readString(log());
        // The log must show both configured ports.
        assertTrue(out.contains("Proxy port: " + lp) && out.contains("Management port: " + mp));
    }

    private Process start(String... args) throws IOException {
        // Reuses the current JVM's java executable and classpath so the child sees the same
        // classes as the tests. Options passed to start are appended after the fixed ones.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), SocketProxy.class.getName(), "--disable-sentry",
                "--mock-path=" + dir.resolve("mocks"), "--trace-path=" + dir.resolve("traces")));
        cmd.addAll(List.of(args));
        // Standard error is merged into standard output, and both go to server.log, which tests
        // read afterwards.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log().toFile()).start();
        processes.add(p);
        return p;
    }

    private Path log() {
        return dir.resolve("server.log");
    }

    /**
     * Binding to port 0 lets the OS pick an unused port. The socket closes on return so the server
     * can bind that port.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static Connection connect(int port, boolean simpleProtocol) throws Exception {
        // sslmode=disable avoids an SSL request at startup. socketTimeout=20 makes a stuck read
        // fail after 20 seconds instead of hanging the test.
        String url = "jdbc:postgresql://localhost:" + port + "/postgres?sslmode=disable&socketTimeout=20"
                + (simpleProtocol ? "&preferQueryMode=simple" : "");
        return DriverManager.getConnection(url, "postgres", "postgres");
    }

    private Socket connectWithRetry(int port) throws Exception {
        // Retries every 100 ms until the port accepts. It rethrows the IOException after 102
        // failed tries, about ten seconds in all.
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket("localhost", port);
                // Kept in the list so stop closes it and command can find it as the last entry.
                sockets.add(s);
                return s;
            } catch (IOException e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Connects the management client; its lines (type char + body) are queued. */
    private BlockingQueue<String> manage(int port) throws Exception {
        Socket s = connectWithRetry(port);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                // Reads until the socket is closed by the server or by stop. The IOException from
                // a closed socket is ignored.
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so a readLine that stays blocked does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /** Returns everything received up to and including the first line of the given type. */
    private static String awaitLine(BlockingQueue<String> lines, String type) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        // Each poll waits up to 20 seconds, so the limit applies per line, not to the whole wait.
        // A null from poll ends the loop and fails the test.
        for (String line; (line = lines.poll(20, TimeUnit.SECONDS)) != null; ) {
            seen.append(line).append('\n');
            if (line.startsWith(type)) return seen.toString();
        }
        throw new AssertionError("no " + type + " line, got: " + seen);
    }

    /** One management frame: command byte, 4-byte big-endian payload length, no payload. */
    private void command(int port, char cmd) throws IOException {
        // Uses the most recently opened socket and asserts it is the management port, so command
        // works only after manage has run for that port.
        Socket s = sockets.getLast();
        assertEquals(port, s.getPort());
        var out = new DataOutputStream(s.getOutputStream());
        out.writeByte(cmd);
        out.writeInt(0);
        out.flush();
    }

    private static String tracesText(Path traces) throws IOException {
        // A traces folder that does not exist yet, before any recording, reads as empty text, so
        // the polling loop keeps waiting.
        if (!Files.exists(traces)) return "";
        try (Stream<Path> files = Files.walk(traces)) {
            StringBuilder sb = new StringBuilder();
            // Files are sorted by path so the combined text does not depend on walk order.
            for (Path f : files.filter(Files::isRegularFile).sorted().toList()) sb.append(Files.readString(f)).append('\n');
            return sb.toString();
        }
    }
}
