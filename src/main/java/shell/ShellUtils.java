package shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import logging.Logger;

/**
 * Runs commands in the device shell.
 */
public final class ShellUtils
{
    /**
     * Superuser mode: whether the player may run commands through su.
     */
    public static final class SuperUserMode
    {
        public static boolean enabled = false;

        public static boolean isEnabled()
        {
            return enabled;
        }
    }

    /**
     * Starts the shell ("sh" or "su"), feeds it the commands one a line and returns what it printed,
     * standard error included, or null when the shell can't be run.
     */
    public static List<String> execute(String shell, String... commands)
    {
        try {
            Process process = new ProcessBuilder(shell).redirectErrorStream(true).start();

            try (Writer writer = new OutputStreamWriter(process.getOutputStream())) {
                for (String command : commands) {
                    writer.write(command + "\n");
                }
            }

            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            process.waitFor();
            return lines;
        } catch (IOException | InterruptedException e) {
            Logger.tag("ShellUtils").error("execute: %s, e = %s", shell, e.getMessage());
            return null;
        }
    }
}
