/*
 * Immutable pair of a shell command's exit code and its captured output, built by execCommand.
 */
package com.bralavan.screenreader.shizuku;

public final class ExecResult {
    public final int exitCode;
    public final String output;

    public ExecResult(String output, int exitCode) {
        this.exitCode = exitCode;
        this.output = output;
    }
}
