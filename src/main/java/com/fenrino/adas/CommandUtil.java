/*
 * Runs one shell command by starting sh, writing the command and then exit to its standard input,
 * and reading both output streams until the shell ends. Standard output is read on the calling
 * thread while standard error is drained on a second thread. The exit status and both texts are
 * gathered into a CommandResult that is only written to the log, not returned, so callers get no
 * status back. Errors are logged, and in the finally block the streams are closed and the process
 * is destroyed.
 */
package com.fenrino.adas;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CommandUtil {

    /**
     * Blocks the caller until the shell has exited and both of its streams have been read to their
     * ends.
     */
    public static void runCommand(String command) {


        // The write loop below walks this array, so with one element it runs once; a null command
        // writes nothing, and the shell then receives only exit.
        String[] allcommand = new String[]{command};
        CommandResult result = new CommandResult();
        DataOutputStream dos = null;
        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder builder = null;
        StringBuilder errorBuilder = null;
        try {
            // The command is sent through sh's standard input rather than to exec, so the shell
            // parses it, including pipes, quoting and redirection.
            process = Runtime.getRuntime().exec("sh");
            dos = new DataOutputStream(process.getOutputStream());
            for (String command1 : allcommand) {
                if (command1 == null) {
                    continue;
                }
                // getBytes uses the platform default charset, and the newline written next makes
                // sh run the line.
                dos.write(command1.getBytes());
                dos.writeBytes("\n");
                dos.flush();
            }
            // Without exit the shell would keep waiting for input, and the read loops below would
            // never reach end of stream.
            dos.writeBytes("exit\n");
            dos.flush();
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            builder = new StringBuilder();
            errorBuilder = new StringBuilder();
            // stderr is read on its own thread while stdout is read here, so neither pipe fills
            // up and blocks the shell before it ends.
            final BufferedReader errorReader = errorResult;
            final StringBuilder errorText = errorBuilder;
            Thread errorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String errorLine;
                        while ((errorLine = errorReader.readLine()) != null) {
                            errorText.append(errorLine);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            errorThread.start();
            String line = "";
            // readLine drops line breaks, so multi-line output is joined with no separator; for
            // example, lines a and b become ab.
            while ((line = successResult.readLine()) != null) {
                builder.append(line);
            }
            // Waiting for the stderr thread ensures errorBuilder is complete before it is turned
            // into a string below.
            errorThread.join();
            // The output is read to its end first; the call then returns once the shell ends, and
            // its status becomes exitCode; if an exception comes first, exitCode stays -1.
            result.exitCode = process.waitFor();
            result.output = builder.toString();
            result.errorOutput = errorBuilder.toString();

            Log.i("CommandExecution", result.exitCode+" | "+result.output+" | "+result.errorOutput);
        } catch (IOException e) {
            String errmsg = e.getMessage();
            if (errmsg != null) {
                Log.e("CommandExecution", errmsg);
            } else {
                e.printStackTrace();
            }
        } catch (Exception e) {
            String errmsg = e.getMessage();
            if (errmsg != null) {
                Log.e("CommandExecution", errmsg);
            } else {
                e.printStackTrace();
            }
        } finally {
            // If one close throws, the later closes in this block are skipped, but destroy still
            // runs because it sits outside this try.
            try {
                if (dos != null) {
                    dos.close();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
                String errmsg = e.getMessage();
                if (errmsg != null) {
                    Log.e("CommandExecution", errmsg);
                } else {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }

    }

    public static class CommandResult {
        /* *0 if success, other value means fail*/
        public int exitCode = -1;
        /* successResult*/
        public String output;
        /* error message*/
        public String errorOutput;
    }
}
