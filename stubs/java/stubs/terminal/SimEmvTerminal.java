/*
 * Stand-in for the EMV-capable terminal channel: com.symevan.emv.EMVHandler (the SDK's EMV kernel
 * front, itself a DeviceManager with no transport of its own) over the stand-in terminal's
 * transport. Every command it or its PosDevice sends is answered by the given SimTerminal, so the
 * kernel's card commands reach that terminal's SimCard. Connected from the start.
 */
package stubs.terminal;

import android.content.Context;

import com.symevan.emv.EMVHandler;

public class SimEmvTerminal extends EMVHandler {
    private final SimTerminal terminal;

    public SimEmvTerminal(Context context, SimTerminal terminal) {
        super(context);
        this.terminal = terminal;
        connected = true;
    }

    @Override
    public void send(String command) {
        updateResponse(terminal.answer(command, null, isReady()));
    }

    @Override
    public void sendWithParam(String command, String value) {
        updateResponse(terminal.answer(command, value, isReady()));
    }
}
