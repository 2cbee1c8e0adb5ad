/*
 * Formats a mobile phone EditText as the user types, wrapping digits as "(123) 45" from three
 * digits and "(123) 456-7" from six, and moves focus to the next field once 11 or more digits are
 * present. beforeTextChanged records the cursor's distance from the end and whether the edit
 * removes characters. afterTextChanged strips non-digits, rebuilds the text and restores the
 * cursor at that same distance from the end. The formatting flag makes the callback triggered by
 * its own setText pass through untouched.
 */
package app.core;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.widget.EditText;

public class MobilePhoneTextWatcher extends PhoneNumberFormattingTextWatcher {
    public int cursorOffset;
    public EditText phoneInput;
    public EditText nextInput;
    public boolean deleting = false;
    public boolean formatting = false;

    public MobilePhoneTextWatcher(EditText phoneInput, EditText nextInput) {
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
        // count > after means characters were replaced by fewer, e.g. a backspace (count 1, after
        // 0); any such edit leaves the text unformatted.
        deleting = (count > after);
    }

    @Override
    public void afterTextChanged(Editable s) {
        String numbers = s.toString().replaceAll("[^\\d]", "");

        if(formatting) {
            formatting = false;
        }


        else {
            // At 11 or more digits this branch only moves focus and does not reformat the text.
            if(numbers.length() >= 11) {
                if(nextInput != null) nextInput.requestFocus();
            } else {

                if (numbers.length() < 3 || deleting) {
                    return;

                } else if (numbers.length() < 6 || deleting) {
                    // Llegado este punto numbers.length() debe ser
                    // mayor o igual a 3 y menor a 6

                    formatting = true;
                    String formatted = "(" + numbers.substring(0, 3) + ") "
                            + numbers.substring(3);

                    phoneInput.setText(formatted);

                    phoneInput.setSelection(phoneInput.getText().length() - cursorOffset);
                } else {
                    formatting = true;
                    // Example: digits 1234567 give "(123) 456-7"; exactly six digits give "(123)
                    // 456-" with a trailing dash.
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
