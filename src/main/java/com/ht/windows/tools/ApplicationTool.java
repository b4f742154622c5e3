/*
 * Windows helpers that run shell commands and probe input devices. Each command runner prefixes
 * its arguments with command.com /C when os.name is exactly "Windows 95" and with cmd.exe /C
 * otherwise, then starts the process. The runners differ in whether they wait
 * for the exit code or read the output. elevateFilePrivilegesForAllUsers builds an icacls call on
 * top of executeCmdWaitFor. The mouse and keyboard checks read a value through
 * Registry.readString, and the on-screen keyboard check scans tasklist output via isProcessActif.
 * Failures are rethrown as HTException of type GENERAL, tagged with the class name.
 */
package com.ht.windows.tools;

import com.ht.tools.exception.HTException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class ApplicationTool {

    private static final String TAG = ApplicationTool.class.getSimpleName();


    /**
     * Returns true only when the icacls process exits with code 0; any other exit code gives
     * false, and a failure to start or wait throws HTException.
     */
    public static boolean elevateFilePrivilegesForAllUsers(String filePath) throws HTException {
        // Grants full rights to the "Everyone" group (SID S-1-1-0)
        String icaclsCmd = "icacls";
        String grantParam = "/grant";
        // (OI)(CI) make the grant inherited by files and subfolders under filePath, and F is full
        // access; /c keeps going after errors and /q suppresses success messages.
        String fullRightsParam = "*S-1-1-0:(OI)(CI)F";
        String continueOnErrorParam = "/c";
        String disableSuccessParam = "/q";

        String[] cmd = new String[6];

        cmd[0] = icaclsCmd;
        cmd[1] = filePath;
        cmd[2] = grantParam;
        cmd[3] = fullRightsParam;
        cmd[4] = continueOnErrorParam;
        cmd[5] = disableSuccessParam;

        int code = executeCmdWaitFor(cmd);

        if (code == 0) {
            return true;
        }

        return false;
    }


    /**
     * Starts the command without waiting and without reading its output or exit code; for example
     * {"icacls","x"} becomes {"cmd.exe","/C","icacls","x"}. Any Throwable, including one from a
     * null cmd or an unset os.name, is wrapped in HTException.
     */
    public static void executeCmd(String[] cmd) throws HTException {
        try {
            String[] commande;
            commande = new String[2 + cmd.length];
            if (System.getProperty("os.name").equals("Windows 95")) {
                commande[0] = "command.com";
                commande[1] = "/C";
                for (int i = 2; i < commande.length; i++) {
                    commande[i] = cmd[i - 2];
                }
            } else {
                commande[0] = "cmd.exe";
                commande[1] = "/C";
                for (int i = 2; i < commande.length; i++) {
                    commande[i] = cmd[i - 2];
                }
            }
            Runtime rt = Runtime.getRuntime();
            rt.exec(commande);
        } catch (Throwable t) {
            throw new HTException(HTException.Type.GENERAL, TAG, t);
        }
    }

    /**
     * Blocks the calling thread until the process ends and returns its exit code; the initial -1
     * is never returned, because any failure, including interruption during waitFor, throws
     * instead.
     */
    public static int executeCmdWaitFor(String[] cmd) throws HTException {
        int exitVal = -1;
        try {
            String[] commande;
            commande = new String[2 + cmd.length];
            if (System.getProperty("os.name").equals("Windows 95")) {
                commande[0] = "command.com";
                commande[1] = "/C";
                for (int i = 2; i < commande.length; i++) {
                    commande[i] = cmd[i - 2];
                }
            } else {
                commande[0] = "cmd.exe";
                commande[1] = "/C";
                for (int i = 2; i < commande.length; i++) {
                    commande[i] = cmd[i - 2];
                }
            }
            // Its output is discarded, so a full pipe cannot stop the command before it ends.
            Process proc = new ProcessBuilder(commande).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            exitVal = proc.waitFor();
            return exitVal;
        } catch (Throwable t) {
            throw new HTException(HTException.Type.GENERAL, TAG, t);
        }
    }

    /**
     * Reads all standard output lines while another thread reads standard error; if stderr holds
     * any text the result is an empty list, so an empty list covers both silent commands and
     * commands that wrote errors. Only IOException is wrapped here.
     */
    public static List<String> executeCmdWaitForStr(String[] cmd) throws HTException {
        List<String> lines = new ArrayList<>();

        try {
            String line;

            String osName = System.getProperty("os.name");

            String[] commande;
            commande = new String[2 + cmd.length];
            if (osName.equals("Windows 95")) {
                commande[0] = "command.com";
                commande[1] = "/C";
                for (int i = 2; i < commande.length; i++) {
                    commande[i] = cmd[i - 2];
                }
            } else {
                commande[0] = "cmd.exe";
                commande[1] = "/C";
                for (int i = 2; i < commande.length; i++) {
                    commande[i] = cmd[i - 2];
                }
            }
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(commande);
            // Closes the child's standard input so a command that reads input sees end of stream
            // instead of waiting.
            proc.getOutputStream().close();

            line = null;
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
            CompletableFuture<String> error = CompletableFuture.supplyAsync(() -> errorReader.lines().collect(Collectors.joining()));
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(proc.getInputStream()));

            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }

            // Error lines are joined without separators; only whether the result is non-empty is
            // used.
            if (error.join().length() > 0) {
                return new ArrayList<>();
            }

            return lines;
        } catch (IOException e) {
            throw new HTException(HTException.Type.GENERAL, TAG, e);
        }
    }


    /**
     * Interroger la base de registre
     */
    public static boolean isPhysicalMouseConnected() throws HTException {
        boolean physicalMouseConnected = false;

        String REG_KEY = "SYSTEM\\CurrentControlSet\\services\\mouclass\\Enum";
        String REG_VALNAME = "1";
        String result = "";

        try {
            // Reads value name "1" under the mouclass Enum key; null or empty means no mouse, any
            // other string means connected, and the value is also printed to standard output.
            result = Registry.readString(Registry.HKEY_LOCAL_MACHINE, REG_KEY, REG_VALNAME);

        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            throw new HTException(HTException.Type.GENERAL, TAG, e);
        }

        System.out.println(" Nombre de Souris = " + result);

        // return
        if (result == null) {
            return false;
        }

        if (result.isEmpty() == true) {
            physicalMouseConnected = false;
        }
        else {
            physicalMouseConnected = true;
        }

        return physicalMouseConnected;
    }

    /**
     * Interroger la base de registre
     */
    public static boolean isPhysicalKeyboardConnected() throws HTException {
        String REG_KEY = "SYSTEM\\CurrentControlSet\\services\\kbdclass\\Enum";
        String REG_VALNAME = "1";
        String result = "";

        try {
            // Same rule as the mouse check, on the kbdclass Enum key: null or empty gives false,
            // anything else true.
            result = Registry.readString(Registry.HKEY_LOCAL_MACHINE, REG_KEY, REG_VALNAME);

        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            throw new HTException(HTException.Type.GENERAL, TAG, e);
        }

        // return
        if (result == null) {
            return false;
        }

        if (result.isEmpty() == true) {
            return false;
        }

        return true;
    }

    /**
     * Rechercher la presence du clavier virtuel dans la liste des process
     */
    public static boolean isVirtualKeyboardConnected() throws HTException {

        // Detected only by osk.exe appearing in the tasklist output, not by any device query.
        if (isProcessActif("osk.exe") == true) {
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isProcessActif(String processName) throws HTException {
        boolean processHere = false;

        try {
            final String win_tasklist_command = "\\system32\\tasklist.exe";
            final String win_dir = "windir";

            String pidInfo = "";

            // Runs tasklist.exe from the directory named by the windir environment variable,
            // without a shell; only standard output is read, and any Exception becomes
            // HTException.
            Process p = Runtime.getRuntime().exec(System.getenv(win_dir) + win_tasklist_command);

            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;

            while ((line = input.readLine()) != null) {
                pidInfo += line;
            }

            input.close();

            // Plain case-sensitive substring test on the concatenated output, so a name contained
            // in a longer process name or in other text also matches.
            if (pidInfo.contains(processName) == true) {
                processHere = true;
            }
            else {
                processHere = false;
            }
            return processHere;
        }
        catch (Exception e) {
            throw new HTException(HTException.Type.GENERAL, TAG, e);
        }
    }


}
