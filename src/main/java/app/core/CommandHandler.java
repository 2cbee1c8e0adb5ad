/*
 * Maps numeric command codes to dialogs: 0 opens the command prompt, 1 terminal registration, 2
 * server settings, and any other code shows an invalid-command error.
 */
package app.core;

import com.fmlottery.app.R;

public class CommandHandler {
    public static final int COMMAND_PROMPT = 0;
    public static final int COMMAND_ADD_TERMINAL = 1;
    public static final int COMMAND_SERVER = 2;

    public static void runCommand(int command) {
        if (command == COMMAND_PROMPT) {
            Dialogs.showCommandPrompt();
        } else if (command == COMMAND_ADD_TERMINAL) {
            Dialogs.showAddTerminal();
        } else if (command == COMMAND_SERVER) {
            Dialogs.showServerSettings();
        } else {
            DialogHelper.showErrorDialog(Strings.getStringById(R.string.invalid_command));
        }
    }

    public static void runCommandText(String command) {
        int index = Integer.parseInt(command);
        CommandHandler.runCommand(index);
    }

    public static boolean isZeroCommand(String command) {
        // Only single-character text gets parsed, so "00" returns false even though it parses to
        // 0.
        if (command.length() > 1) {
            return false;
        }
        int c = Integer.parseInt(command);
        return c == COMMAND_PROMPT;
    }
}
