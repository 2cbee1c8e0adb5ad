/*
 * Drives an in-app KeyboardView that stands in for the system soft keyboard on MainScreen's entry
 * fields. The constructor binds the keyboard layout and listener and hides the system keyboard for
 * the window. register then wires each EditText so that focus, click and touch show this keyboard
 * while the system one stays hidden. Key presses reach keyListener, which edits the focused field
 * directly: it deletes, inserts characters, or on enter validates the field through
 * CombinationGenerator and then moves focus among the numero, loteria and valor inputs or calls
 * submitJugada. The static flags MainScreen.montoLocked and loteriaLocked decide which field comes
 * next.
 */
package app.lottery.combinations;

import androidx.appcompat.widget.AppCompatEditText;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.avatar.MainScreen;
import app.core.DialogHelper;
import app.core.Strings;

import com.fmlottery.app.R;

public class KeyboardController {

    public KeyboardView keyboardView;
    public Activity activity;
    public MainScreen mainScreen;

    /**
     * Only onKey acts; the other callbacks are required by the interface and do nothing.
     */
    public KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener() {

        // 13 is carriage return.
        public static final int KEY_ENTER = 13;
        // Maps the framework's delete key code, so a layout that uses Keyboard.KEYCODE_DELETE
        // triggers the delete branch.
        public static final int KEY_DELETE = Keyboard.KEYCODE_DELETE;
        public static final int KEY_CODE_EXTRA = 112;

        // Works on whichever view currently has window focus rather than on a stored field, so one
        // listener serves every registered EditText.
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            View focusCurrent = activity.getWindow().getCurrentFocus();
            // Compares the exact runtime class, so a subclass of AppCompatEditText is ignored just like any other
            // focused view.
            if (focusCurrent == null || focusCurrent.getClass() != AppCompatEditText.class) {
                return;
            }
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            int start = edittext.getSelectionStart();
            // Removes the one character before the cursor; at position 0 nothing happens.
            if (primaryCode == KEY_DELETE) {
                if (editable != null && start > 0) {
                    editable.delete(start - 1, start);
                }
            } else if (primaryCode == KEY_ENTER) {
                // check valid text
                String text = editable.toString();
                // Validation runs first for whichever of the three fields has focus; a failure
                // shows that field's error dialog and leaves focus where it is.
                if (edittext.getId() == mainScreen.numeroInput.getId()) {
                    if (!CombinationGenerator.isValidText(text)) {
                        DialogHelper.showErrorDialog(Strings.getStringById(R.string.ticket_invalid_numero));
                        return;
                    }
                } else if (edittext.getId() == mainScreen.loteriaInput.getId()) {
                    if (!CombinationGenerator.allLotteriesExist(text)) {
                        DialogHelper.showErrorDialog(Strings.getStringById(R.string.ticket_invalid_loteria));
                        return;
                    }
                } else if (edittext.getId() == mainScreen.valorInput.getId()) {
                    if (!CombinationGenerator.isValidAmount(text)) {
                        DialogHelper.showErrorDialog(Strings.getStringById(R.string.ticket_invalid_valor));
                        return;
                    }
                }
                // pass field, or add the play once the required fields are filled
                if (edittext.getId() == mainScreen.numeroInput.getId()) {
                    if (!MainScreen.montoLocked) {
                        if (MainScreen.loteriaLocked || !mainScreen.loteriaInput.getText().toString().isEmpty()) {
                            mainScreen.valorInput.requestFocus();
                        } else {
                            mainScreen.loteriaInput.requestFocus();
                        }
                        return;
                    }
                    if (mainScreen.loteriaInput.getText().toString().isEmpty()) {
                        mainScreen.loteriaInput.requestFocus();
                        return;
                    }
                } else if (edittext.getId() == mainScreen.loteriaInput.getId()) {
                    if (!MainScreen.montoLocked) {
                        mainScreen.valorInput.requestFocus();
                        return;
                    }
                } else if (edittext.getId() != mainScreen.valorInput.getId()) {
                    return;
                }
                // Reached from valor, or from numero or loteria when montoLocked lets them skip
                // the amount field.
                mainScreen.submitJugada();
            } else {
                // Every other key code is inserted as a single char at the selection start; for
                // example, code 53 inserts "5".
                editable.insert(start, Character.toString((char) primaryCode));
            }
        }

        @Override
        public void onPress(int primaryCode) {

        }

        @Override
        public void onRelease(int primaryCode) {

        }

        @Override
        public void onText(CharSequence text) {

        }

        @Override
        public void swipeLeft() {

        }

        @Override
        public void swipeRight() {

        }

        @Override
        public void swipeDown() {

        }

        @Override
        public void swipeUp() {

        }

    };

    /**
     * The activity layout must contain a KeyboardView with keyboardViewId. Key previews are turned
     * off and the system soft keyboard is set to stay hidden for this window.
     */
    public KeyboardController(Activity activity, int keyboardViewId, int keyboardXmlId, MainScreen mainScreen) {
        this.mainScreen = mainScreen;
        this.activity = activity;
        keyboardView = (KeyboardView) activity.findViewById(keyboardViewId);
        keyboardView.setKeyboard(new Keyboard(activity, keyboardXmlId));
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(keyListener);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void showKeyboard() {
        keyboardView.setVisibility(View.VISIBLE);
        keyboardView.setEnabled(true);
    }

    /**
     * Does what showKeyboard does and also asks InputMethodManager to hide the system keyboard for
     * the view's window; a null view only shows the custom keyboard.
     */
    public void showKeyboardFor(View edittext) {
        keyboardView.setVisibility(View.VISIBLE);
        keyboardView.setEnabled(true);
        if (edittext != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0); // remove system keyboard
        }
    }

    /**
     * Overwrites any focus, click and touch listeners the EditText already had.
     */
    public void register(EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboardFor(v);
                    // Gaining focus on loteria reports false, while a touch on it reports true, so
                    // MainScreen can tell the two cases apart.
                    if (v.getId() == mainScreen.loteriaInput.getId()) {
                        mainScreen.onLoteriaHasFocus(false);
                    }
                } else {
                    // Losing focus also shows the keyboard, so it stays visible while focus moves
                    // between fields.
                    showKeyboard();
                }
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboardFor(v);
            }
        });
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText edittext = (EditText) v;
                if (v.getId() == mainScreen.loteriaInput.getId()) {
                    mainScreen.onLoteriaHasFocus(true);
                }
                // With TYPE_NULL set for the duration of the touch, the EditText handles the touch
                // (cursor placement, focus) without opening the system keyboard. The original type
                // is restored right after, and true is returned because the event has already been
                // handled.
                int inType = edittext.getInputType();
                edittext.setInputType(InputType.TYPE_NULL);
                edittext.onTouchEvent(event);
                edittext.setInputType(inType);
                return true;
            }
        });
        // Adds the no-suggestions flag on top of whatever input type the field already had.
        editText.setInputType( editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
    }

    /**
     * Reports only this keyboard's visibility, not the system keyboard's.
     */
    public boolean isKeyboardVisible() {
        return keyboardView.getVisibility() == View.VISIBLE;
    }

}
