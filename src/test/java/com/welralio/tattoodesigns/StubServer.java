/*
 * Runs stubs/server/ApiServer.java in a child JVM on a free local port, and returns only once the
 * child prints a line starting with "listening". A daemon thread reads the child's merged output
 * into a buffer and releases a latch when that line arrives. If the line never comes, the
 * constructor stops the child and throws with everything it printed. copyOfData() gives a test a
 * private folder to edit and hand to the one-argument constructor.
 */
package com.welralio.tattoodesigns;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs the API stand-in (stubs/server/ApiServer.java) as its own process on a free port, for tests:
 * {@code try (StubServer server = new StubServer()) { … server.baseUrl() … }}. Run from the project root.
 */
public class StubServer implements AutoCloseable {
    public static final Path DATA = Path.of("stubs/server/data");

    private final Process process;
    private final int port;
    private volatile boolean listening;

    /** Serves the stand-in's own data. */
    public StubServer() throws IOException {
        this(null);
    }

    /** Serves dataFolder, e.g. a {@link #copyOfData()} that the test changed; null for the stand-in's own data. */
    public StubServer(Path dataFolder) throws IOException {
        // Port 0 lets the OS choose a free port; the socket closes at once so the child can bind
        // that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "stubs/server/ApiServer.java", String.valueOf(port)));
        if (dataFolder != null) {
            command.add(dataFolder.toAbsolutePath().toString());
        }
        // Stderr is merged into stdout so startup errors reach the reader and end up in the
        // exception message.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // A StringBuffer is used because the reader thread appends to it while the constructor may
        // read it on failure.
        StringBuffer output = new StringBuffer();
        CountDownLatch started = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    output.append(line).append('\n');
                    if (line.startsWith("listening")) {
                        listening = true;
                        started.countDown();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
            // The latch is also released at end of output, so a child that dies early fails at
            // once rather than after the 60-second wait.
            started.countDown();
        });
        reader.setDaemon(true);
        reader.start();
        try {
            // The await's result is ignored: a timeout or an interrupt leaves listening false,
            // which takes the failure branch below.
            started.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!listening) {
            close();
            throw new IllegalStateException("the stub server did not start:\n" + output);
        }
    }

    /** A copy of the stand-in's data in a new temporary folder, for a test to change. */
    public static Path copyOfData() throws IOException {
        Path copy = Files.createTempDirectory("stub-server-data");
        try (Stream<Path> files = Files.walk(DATA)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Files.walk lists each folder before its contents, so every parent exists before
                // its files are copied. Folders copy as empty folders. The root maps to copy
                // itself, and REPLACE_EXISTING lets it replace the freshly made empty temp folder.
                Files.copy(file, copy.resolve(DATA.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return copy;
    }

    public String baseUrl() {
        return "http://localhost:" + port;
    }

    @Override
    public void close() {
        process.destroy();
        try {
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
