package com.teltara.wmi4java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * Runs scripts through {@link VBScriptExecutor} with the stand-ins for cmd.exe and cscript.exe on
 * PATH; the build sets a 2000 ms timeout, ISO-8859-1 as the output charset and UTF-8 as the
 * JVM's default charset.
 */
class VBScriptExecutorTest {

    private final ScriptExecutor executor = new VBScriptExecutor();

    @Test
    void returnsOutputLinesJoinedByCrlf() throws WMIException {
        assertEquals("first\r\nsecond",
            executor.execute("WScript.Echo \"first\"\r\nWScript.Echo \"second\"\r\n"));
    }

    @Test
    void reportsNonZeroExitCodeWithOutput() {
        WMIException ex = assertThrows(WMIException.class,
            () -> executor.execute("WScript.Echo \"Access denied\"\r\nWScript.Quit 3\r\n"));
        assertTrue(ex.getMessage().contains("exit code 3"), ex.getMessage());
        assertTrue(ex.getMessage().contains("Access denied"), ex.getMessage());
    }

    @Test
    void killsScriptThatRunsPastTimeout() {
        long start = System.nanoTime();
        WMIException ex = assertThrows(WMIException.class,
            () -> executor.execute("WScript.Sleep 30000\r\nWScript.Echo \"late\"\r\n"));
        long elapsedMillis = (System.nanoTime() - start) / 1_000_000;
        assertTrue(ex.getMessage().contains("timed out"), ex.getMessage());
        assertTrue(elapsedMillis < 15_000, "took " + elapsedMillis + " ms");
    }

    @Test
    void decodesOutputWithConfiguredCharset() throws WMIException {
        // The script file holds the text's UTF-8 bytes, which the output charset reads otherwise.
        String text = "caf\u00e9 \u00fcber";
        String expected = new String(text.getBytes(StandardCharsets.UTF_8),
            StandardCharsets.ISO_8859_1);
        assertEquals(expected, executor.execute("WScript.Echo \"" + text + "\""));
    }
}
