/*
 * Formats a phone number EditText while typing: digits are wrapped as "(123) 45" from three digits
 * and "(123) 456-7" from six, and focus jumps to the next field once 10 digits are reached. The
 * framework calls beforeTextChanged first for each edit, supplying the cursor offset from the end
 * and the deleting flag that afterTextChanged relies on.
 */
package app.core;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.widget.EditText;

public class PhoneTextWatcher extends PhoneNumberFormattingTextWatcher {
    public int cursorOffset;
    public EditText phoneInput;
    public EditText nextInput;
    public boolean deleting = false;
    public boolean formatting = false;

    public PhoneTextWatcher(EditText phoneInput, EditText nextInput) {
        this.phoneInput = phoneInput;
        this.nextInput = nextInput;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Guarda la posicion del cursor relativo al final del string
        cursorOffset = s.length() - phoneInput.getSelectionStart();
        deleting = (count > after);
    }

    @Override
    public void afterTextChanged(Editable s) {
        String numbers = s.toString().replaceAll("[^\\d]", "");

        // setText below re-enters afterTextChanged; the flag set just before it makes that nested
        // call only clear the flag, so the text is not formatted twice.
        if(formatting) {
            formatting = false;
        }


        else {
            if(numbers.length() >= 10) {
                if(nextInput != null) nextInput.requestFocus();
            } else {

                // Fewer than three digits, or a deletion, returns early and leaves the text as the
                // user left it, including any earlier punctuation.
                if (numbers.length() < 3 || deleting) {
                    return;

                } else if (numbers.length() < 6 || deleting) {
                    // Llegado este punto numbers.length() debe ser
                    // mayor o igual a 3 y menor a 6

                    formatting = true;
                    String formatted = "(" + numbers.substring(0, 3) + ") "
                            + numbers.substring(3);

                    phoneInput.setText(formatted);

                    // Measuring the cursor from the end means typing at the end stays at the end
                    // even though "(", ") " and "-" were inserted before it.
                    phoneInput.setSelection(phoneInput.getText().length() - cursorOffset);
                } else {
                    formatting = true;
                    String formatted = "(" + numbers.substring(0, 3) + ") "
                            + numbers.substring(3, 6) + "-" + numbers.substring(6);

                    phoneInput.setText(formatted);

                    // Ajusta el cursor para que mantenga la posicion en relacion con el final del string
                    phoneInput.setSelection(phoneInput.getText().length() - cursorOffset);
                }
            }
        }

    }
}
