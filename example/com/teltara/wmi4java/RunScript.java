/*
 * Example of the library's use: runs the .vbs file named on the command line through
 * VBScriptExecutor and prints its output, or prints the failure and exits with status 1. It lies
 * in the library's package because the library's classes are package-private.
 */
package com.teltara.wmi4java;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Command-line runner for one VBScript file.
 *
 *
 */
final class RunScript {

    private RunScript() {
    }

    /**
     * Runs the script file and prints what it wrote.
     * @param args the path of the .vbs file
     * @throws IOException if the file cannot be read
     */
    public static void main(final String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: RunScript <file.vbs>");
            System.exit(2);
        }
        // Read in the default charset, the one that VBScriptExecutor writes the temp file in.
        String script = new String(Files.readAllBytes(Paths.get(args[0])), Charset.defaultCharset());
        try {
            System.out.println(new VBScriptExecutor().execute(script));
        } catch (WMIException ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
        }
    }
}
