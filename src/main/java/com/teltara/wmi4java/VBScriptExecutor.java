/*
 * Runs a VBScript by writing it to a temporary .vbs file and launching cscript through cmd.exe,
 * then returns the merged stdout/stderr text, trimmed. A daemon thread running StreamCollector
 * drains that output while the caller waits up to a configurable timeout. The process is forcibly
 * killed on timeout or interrupt. The timeout and decoding charset are read once from system
 * properties when the class loads, and the temp file is always deleted or scheduled for deletion
 * at JVM exit.
 */
package com.teltara.wmi4java;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementation of an external script executor for the VBScript programming
 * language.
 *
 *
 */
final class VBScriptExecutor implements ScriptExecutor {

    // Constants
    private static final String CRLF = "\r\n";
    /**
     * Taken from the wmi4java.commandTimeoutMillis property; a missing, unparsable or non-positive
     * value gives 30000 ms.
     */
    private static final long COMMAND_TIMEOUT_MILLIS = resolveTimeout();
    /**
     * Extra wait, after the process exits, for the reader to consume output still buffered in the
     * pipe.
     */
    private static final long READER_JOIN_MILLIS = 2_000L;
    private static final Charset COMMAND_CHARSET = resolveCharset();

    @Override
    public String execute(final String script) throws WMIException {
        File tmpFile = null;
        Process process = null;
        try {
            /*
             * Generate temp file with script to execute.
             *
             */
            tmpFile = File.createTempFile("wmi4java", ".vbs");
            try (FileWriter writer = new FileWriter(tmpFile)) {
                writer.write(script);
            }

            ProcessBuilder processBuilder = new ProcessBuilder(
                "cmd.exe", "/C", "cscript.exe", "/NoLogo", tmpFile.getAbsolutePath());
            // With stderr merged into stdout, one reader thread drains everything, and cscript
            // error text reaches the failure message.
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
            // The script is given no input, so its stdin is closed immediately to signal end of
            // input.
            closeProcessInput(process);

            StreamCollector collector = new StreamCollector(process.getInputStream());
            Thread reader = new Thread(collector, "wmi4java-cscript-reader");
            // Daemon, so a reader stuck on a blocked pipe never keeps the JVM alive.
            reader.setDaemon(true);
            reader.start();

            // The reader is started before waiting so the pipe keeps draining; a full pipe could
            // otherwise block cscript until the timeout.
            if (!process.waitFor(COMMAND_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                // Waiting after the kill ensures the process has ended before the finally block
                // deletes the script file.
                process.waitFor();
                throw new WMIException("WMI script timed out after "
                    + COMMAND_TIMEOUT_MILLIS + " ms");
            }
            reader.join(READER_JOIN_MILLIS);
            // A reader still running means the output may be incomplete, so it is not returned.
            if (reader.isAlive()) {
                throw new WMIException("Timed out while reading WMI script output");
            }
            if (collector.getReadError() != null) {
                throw new WMIException("Error reading WMI script output", collector.getReadError());
            }
            int exitCode = process.exitValue();
            String output = collector.getOutput();
            if (exitCode != 0) {
                // For example, exit code 1 with output "Error\r\n" yields "WMI script failed with
                // exit code 1: Error\r\n".
                throw new WMIException("WMI script failed with exit code "
                    + exitCode + (output.isEmpty() ? "" : ": " + output));
            }
            // Trimming drops the CRLF that the collector appends after the last line.
            return output.trim();
        } catch (IOException ex) {
            throw new WMIException("Error executing WMI script", ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            if (process != null) {
                process.destroyForcibly();
            }
            throw new WMIException("Interrupted while executing WMI script", ex);
        } finally {
            // Deletion can fail while the file is still in use; deleteOnExit retries when the JVM
            // shuts down.
            if (tmpFile != null && !tmpFile.delete()) {
                tmpFile.deleteOnExit();
            }
        }
    }

    private static void closeProcessInput(final Process process) {
        try {
            process.getOutputStream().close();
        } catch (IOException ex) {
            // Process input is not used. Reader still drains stdout/stderr.
        }
    }

    private static long resolveTimeout() {
        long timeout = Long.getLong("wmi4java.commandTimeoutMillis", 30_000L);
        return timeout > 0 ? timeout : 30_000L;
    }

    private static Charset resolveCharset() {
        String charsetName = System.getProperty("wmi4java.charset");
        if (charsetName != null && !charsetName.trim().isEmpty()) {
            try {
                // Illegal or unsupported names throw unchecked exceptions, which fall through to
                // the default charset.
                return Charset.forName(charsetName);
            } catch (RuntimeException ex) {
                // Fall back to the JVM default charset.
            }
        }
        return Charset.defaultCharset();
    }

    private static final class StreamCollector implements Runnable {
        private final BufferedReader reader;
        private final StringBuffer output = new StringBuffer();
        private final AtomicReference<IOException> readError = new AtomicReference<>();

        private StreamCollector(final InputStream inputStream) {
            this.reader = new BufferedReader(new InputStreamReader(inputStream, COMMAND_CHARSET));
        }

        @Override
        public void run() {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is re-terminated with CRLF, whatever terminator cscript used.
                    output.append(line).append(CRLF);
                }
            } catch (IOException ex) {
                readError.set(ex);
            } finally {
                try {
                    reader.close();
                } catch (IOException ex) {
                    // The first error is kept, so a close failure never hides the read failure
                    // that preceded it.
                    if (readError.get() == null) {
                        readError.set(ex);
                    }
                }
            }
        }

        private String getOutput() {
            return output.toString();
        }

        private IOException getReadError() {
            return readError.get();
        }
    }
}
