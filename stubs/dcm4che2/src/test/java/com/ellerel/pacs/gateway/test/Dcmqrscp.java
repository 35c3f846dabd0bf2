package com.ellerel.pacs.gateway.test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper shared by the modules' tests: Debian dcmtk's dcmqrscp as the remote PACS (AE PACS),
 * run from the project's stubs/dcmqrscp/dcmqrscp.cfg on free loopback ports, with the gateway's AE
 * GATEWAY as its move destination at receiverPort.
 */
public final class Dcmqrscp implements AutoCloseable {

    public final int port;
    public final int receiverPort;
    private final Process process;

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public Dcmqrscp(File workDir) throws Exception {
        port = freePort();
        receiverPort = freePort();
        File db = new File(workDir, "pacs-db");
        db.mkdirs();
        String config = new String(Files.readAllBytes(Paths.get("../stubs/dcmqrscp/dcmqrscp.cfg")), StandardCharsets.UTF_8)
                .replace("11112", String.valueOf(port))
                .replace("11113", String.valueOf(receiverPort))
                .replace(" pacs-db ", " " + db.getAbsolutePath() + " ");
        File configFile = new File(workDir, "dcmqrscp.cfg");
        Files.write(configFile.toPath(), config.getBytes(StandardCharsets.UTF_8));
        process = new ProcessBuilder("dcmqrscp", "-c", configFile.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(workDir, "dcmqrscp.log")).start();
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                if (i == 100 || !process.isAlive()) {
                    throw new IllegalStateException("dcmqrscp did not start", e);
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * Sends the files with dcmtk's storescu to the given AE on the given port.
     */
    public static void store(String aet, int port, File... files) throws Exception {
        List<String> command = new ArrayList<>();
        command.add("storescu");
        command.add("-aec");
        command.add(aet);
        command.add("localhost");
        command.add(String.valueOf(port));
        for (File file : files) {
            command.add(file.getAbsolutePath());
        }
        Process storescu = new ProcessBuilder(command).inheritIO().start();
        if (storescu.waitFor() != 0) {
            throw new IllegalStateException("storescu failed");
        }
    }

    public void store(File... files) throws Exception {
        store("PACS", port, files);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
