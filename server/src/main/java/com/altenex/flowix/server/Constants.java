/*
 * Holds fixed text and values shared by the server: the usage text for the command-line options
 * and an exit status. The class cannot be instantiated.
 */
package com.altenex.flowix.server;

public final class Constants {

    /**
     * Documents only the path, port, host and log-level options and their defaults. The flags that
     * ArgParser also accepts, such as the tracing filters or autonomous mode, are not described
     * here.
     */
    public final static String HELP_MESSAGE = """
            Usage: java -jar flowixsql.jar [OPTIONS]
            
            Options:
              -h, --help
                    Show this help message and exit.
            
              --mock-path <path>
                    Path to mocks directory. Default: ./mocks
            
              --trace-path <path>
                    Path to output traces directory. Default: ./traces
            
              -lp <port>
                    Port number for local flowix.sql proxy. Default: 10001
            
              -mp <port>
                    Port number for management server. Default: 7777
            
              -tp <port>
                    Port number for target PostgreSQL server. Default: 5432
            
              -th <host>
                    Hostname of target PostgreSQL server. Default: localhost
            
              -ll <level>
                    Logging level: OFF, SEVERE, INFO (default), FINEST
            """;

    /**
     * Zero is the conventional process status for a normal exit.
     */
    public static final int STUB_SERVER_EXIT_CODE = 0;

    /**
     * Private so that the class serves only as a holder of static members.
     */
    private Constants() {
    }
}
