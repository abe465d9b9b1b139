package ru.lordetro.android.squadtube;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the stand-in servers (stubs/server) once for the test JVM, on a copy of their data set, serving the
 * folder that ContentFetcher writes under the tests' working directory.
 */
public final class StandIn {
    private static final Path BASE = Paths.get(System.getProperty("basedir", "."));
    private static final Path DIR = BASE.resolve("target/stand-in");
    public static final Path DATA = DIR.resolve("data.tsv");
    public static final Path CONTENT = DIR.resolve("web/public/content");

    private StandIn() {}

    /** Starts the servers if they are not up, with the original data set and an empty content folder. */
    public static synchronized void start() throws Exception {
        reset();
        if (isUp()) return;
        Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                BASE.resolve("stubs/server/YouTubeStandIn.java").toString(), DATA.toString(), CONTENT.toString(),
                DIR.resolve("keystore.p12").toString())
                .redirectErrorStream(true).redirectOutput(DIR.resolve("server.log").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !isUp(); i++) Thread.sleep(100);
        if (!isUp()) throw new IllegalStateException("stand-in did not start: see " + DIR.resolve("server.log"));
    }

    public static void reset() throws IOException {
        Files.createDirectories(DIR);
        Files.copy(BASE.resolve("stubs/server/data.tsv"), DATA, StandardCopyOption.REPLACE_EXISTING);
        if (Files.exists(CONTENT)) {
            try (Stream<Path> files = Files.walk(CONTENT)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(CONTENT.resolve("videos"));
        Files.createDirectories(CONTENT.resolve("authors"));
    }

    /** Adds rows (fields joined by tabs) to the data set the servers answer from. */
    public static void addRows(String... rows) throws IOException {
        Files.write(DATA, Arrays.asList(rows), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    private static boolean isUp() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
