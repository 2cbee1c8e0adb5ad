/*
 * Gives the rest of the app one place to show feedback without holding a view: SweetAlert dialogs
 * for info, warning, error, success and confirm messages, a MaterialDialog loading indicator, a
 * plain connection-error dialog, and custom toasts built from toast_custom. A new dialog is
 * created on every call, and only the progress, loading and connection-error dialogs are kept in
 * static fields so a later call can close them. The helpers that switch threads can be called from
 * any thread, while showMessageDialog, showMessage, showLoading and showConnectionError build
 * their dialog on the caller's thread. Every helper needs App.getActivity() to return a live
 * activity when it runs.
 */
package app.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import app.ui.dialogs.AvatarDialog;
import app.ui.dialogs.BackgroundDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.afollestad.materialdialogs.MaterialDialog;

import com.fmlottery.app.R;
import com.solrinex.app.Main;

/**
 * Static helpers that show dialogs and toasts on the activity returned by App.getActivity(). Most
 * of them switch to the UI thread and then post again with a delay, so work already queued on the
 * main looper runs first.
 */
public class DialogHelper {

    /**
     * Each field holds only the most recently created dialog. Every new show call overwrites it,
     * so the dismiss helpers reach only the last one.
     */
    public static Dialog loadingDialog, connectionErrorDialog;
    /**
     * Set only by showMessageDialog and closed by dismissAlert, which App.handleResponse calls
     * before each result dialog.
     */
    public static SweetAlertDialog alertDialog;

    /**
     * Call only after showConnectionError has assigned the field; until then it is null.
     */
    public static void dismissConnectionError() {
        connectionErrorDialog.dismiss();
    }

    /**
     * This helper does not switch to the UI thread, so it must be called from the main thread. It
     * is the only one that stores its dialog in alertDialog.
     */
    public static void showMessageDialog(Context ctx, String title) {
        alertDialog = new SweetAlertDialog(ctx, SweetAlertDialog.PROGRESS_TYPE);
        // The spinner takes the theme's primary color, and setCancelable(true) lets the back key
        // close it.
        alertDialog.getProgressHelper().setBarColor(Theme.getPrimaryColor());
        alertDialog.setTitleText(title);
        alertDialog.setCancelable(true);
        // Shown at once with no delay, so it appears before any delayed helper dialog queued
        // earlier.
        alertDialog.show();
    }

    /**
     * The dialog appears about 100 ms after the UI-thread hop.
     */
    public static void showInfo(final String message) {
        // App.getActivity() is read again inside the delayed runnable, so if the activity changes
        // during the 100 ms, the dialog opens on the newer one.
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looper.getMainLooper() ties the delayed post to the main thread explicitly.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Built without a type argument, with only a title.
                        new SweetAlertDialog(App.getActivity())
                                .setTitleText(message)
                                .show();
                    }
                }, 100L);
            }
        });
    }

    public static void showInfoWithDetail(final String message, final String detail) {
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Same as showInfo, with detail as the body text.
                        new SweetAlertDialog(App.getActivity())
                                .setTitleText(message)
                                .setContentText(detail)
                                .show();
                    }
                }, 100L);
            }
        });
    }

    /**
     * Affects only dialogs created by showMessageDialog. The other helpers do not keep a
     * reference. The null and isShowing checks make repeated calls harmless.
     */
    public static void dismissAlert() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * No delay here, unlike the other dialog helpers. The listener given closes the dialog it
     * receives.
     */
    public static void showConfirm(final String message) {
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A warning-type dialog where only the cancel button gets a listener here and no
                // action is attached to Aceptar.
                new SweetAlertDialog(App.getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(message)
                        .setCancelText("Cancelar")
                        .setConfirmText("Aceptar")
                        .showCancelButton(true)
                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog dialog) {
                                // cancel() rather than dismiss(), so any cancel listener on the
                                // dialog also fires.
                                dialog.cancel();
                            }
                        }).show();
            }
        });
    }

    /**
     * detail must be non-null. The two-character text backslash followed by n becomes a real line
     * break, so "A\nB" written literally shows on two lines.
     */
    public static void showWarning(final String message, final String detail) {
        // The title is passed unchanged, and only detail gets the line-break unescaping.
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The Java source writes the pattern with four backslashes, two for the
                        // string literal and two for the regex, so it matches one literal
                        // backslash followed by n.
                        new SweetAlertDialog(App.getActivity(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(message)
                                .setContentText(detail.replaceAll("\\\\n", "\n"))
                                .show();
                    }
                }, 100L);
            }
        });
    }



    /**
     * Does nothing when no loading dialog was created or it has already closed.
     */
    public static void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // The loading dialog is built non-cancelable, so this is the usual way it closes.
            loadingDialog.cancel();
        }
    }

    /**
     * The title is always the localized error string. err must be non-null because it goes through
     * the same backslash-n unescaping.
     */
    public static void showErrorDialog(final String err) {
		// No reference is kept, so this error dialog cannot be closed from code, and the user
		// closes it.
		App.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The error title comes from Strings by resource id, so the caller
                        // supplies only the body.
                        new SweetAlertDialog(App.getActivity(), SweetAlertDialog.ERROR_TYPE)
                                .setTitleText(Strings.getStringById(R.string.str_error))
                                .setContentText(err.replaceAll("\\\\n", "\n"))
                                .show();
                    }
                }, 100L);
			}
		});
    }

    /**
     * Same unescaping as showWarning; detail must be non-null.
     */
    public static void showSuccessWithDetail(final String message, final String detail) {
        // The success-type counterpart of showWarning: message is the title and detail the
        // unescaped body.
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new SweetAlertDialog(App.getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText(message)
                                .setContentText(detail.replaceAll("\\\\n", "\n"))
                                .show();
                    }
                }, 100L);
            }
        });
    }

    /**
     * Inherits showMessageDialog's rule: call on the main thread.
     */
    public static void showMessage(String message) {
        // Uses the current activity as the dialog's context and the message as the progress title.
        showMessageDialog(App.getActivity(), message);
    }

    /**
     * detail is shown as given, with no backslash-n unescaping, and may be null here.
     */
    public static void showNoticeWithDetail(final String message, final String detail) {
        // The warning counterpart of showInfoWithDetail, with the same 100 ms wait.
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new SweetAlertDialog(App.getActivity(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(message)
                                .setContentText(detail)
                                .show();
                    }
                }, 100L);
            }
        });
    }

    /*
     * Dialogo de "cargando..."
     * */
    public static void showLoading(String text) {
        // Runs on the calling thread, so call it from the main thread. Call dismissLoading first
        // if one may be showing, because the reference to it is replaced.
        loadingDialog = new MaterialDialog.Builder(App.getActivity())
                .title(text)
                .content(R.string.wait)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .build();
        // cancelable(false) keeps the back key from closing it, so dismissLoading is needed, and
        // progress(true, 0) makes the bar indeterminate.
        loadingDialog.show();
    }

    /*
     * Dialogo de "error de conexion"
     * */
    public static void showConnectionError(String detail) {

        // Built on the calling thread with no runOnUiThread step, so call it from the main thread;
        // the new dialog replaces the one the field held before.
        connectionErrorDialog = new Dialog(App.getActivity());
        // requestWindowFeature has to come before setContentView, otherwise Android throws.
        connectionErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        connectionErrorDialog.setContentView(R.layout.dialog_connection_error);
        // The back key can also close it, besides the close button.
        connectionErrorDialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the current attributes so that only the width and height change.
        lp.copyFrom(connectionErrorDialog.getWindow().getAttributes());
        // WRAP_CONTENT on both sides sizes the window to its layout instead of the default dialog
        // width.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The attributes are applied after show(), once the window has its content.
        connectionErrorDialog.show();
        connectionErrorDialog.getWindow().setAttributes(lp);
        // A null detail keeps the layout's own text.
        if (detail != null) {
            ((TextView) connectionErrorDialog.findViewById(R.id.content)).setText(detail);

        }

        // findViewById works only because setContentView ran above.
        connectionErrorDialog.findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes whatever dialog the field holds at click time, which is the one
                // showConnectionError showed last.
                connectionErrorDialog.dismiss();
            }
        });



    }

    /**
     * message must be non-null. It gets the same backslash-n unescaping as the detail texts.
     */
    public static void showAlertMessage(final String message) {
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Success type, with the unescaped message as title and no body text.
                        new SweetAlertDialog(App.getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText(message.replaceAll("\\\\n", "\n"))
                                .show();
                    }
                }, 100L);
            }
        });
    }


    /**
     * White text on an orange_900 card, shown for Toast.LENGTH_LONG, built from the toast_custom
     * layout.
     */
    public static void showOrangeToast(final String message) {
        // Runs on the UI thread because views are inflated and shown there, while the message may
        // come from any thread.
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Get the LayoutInflater
                LayoutInflater inflater = App.getActivity().getLayoutInflater();
                // The root is looked up among the activity's views, and when no view has
                // custom_toast_layout_id it is null, so the inflated layout comes back on its own.
                View layout = inflater.inflate(R.layout.toast_custom, (ViewGroup) App.getActivity().findViewById(R.id.custom_toast_layout_id));
                // Customization

                TextView text = layout.findViewById(R.id.text);
                // White text so it reads on the orange card.
                text.setTextColor(Color.WHITE);

                text.setText(message);

                CardView lyt_card = layout.findViewById(R.id.lyt_card);
                // The color is read from resources through the application context.
                lyt_card.setCardBackgroundColor(App.getContext().getResources().getColor(R.color.orange_900));

                // A Toast with a custom view set through setView, created with the application
                // context, not the activity.
                Toast toast = new Toast(App.getContext());
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
            }
        });
    }

    /**
     * Keeps the text and card colors defined in toast_custom.
     */
    public static void showToast(final String message) {
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Get the LayoutInflater
                LayoutInflater inflater = App.getActivity().getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_custom, (ViewGroup) App.getActivity().findViewById(R.id.custom_toast_layout_id));
                // Customization

                TextView text = layout.findViewById(R.id.text);
                text.setText(message);

                // Shown for Toast.LENGTH_LONG, like the colored variants.
                Toast toast = new Toast(App.getContext());
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
            }
        });
    }

    /**
     * Same as showOrangeToast but with a teal_600 card.
     */
    public static void showTealToast(final String message) {
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Get the LayoutInflater
                LayoutInflater inflater = App.getActivity().getLayoutInflater();
                // Same root lookup as in showOrangeToast.
                View layout = inflater.inflate(R.layout.toast_custom, (ViewGroup) App.getActivity().findViewById(R.id.custom_toast_layout_id));
                // Customization

                TextView text = layout.findViewById(R.id.text);
                text.setTextColor(Color.WHITE);

                text.setText(message);

                CardView lyt_card = layout.findViewById(R.id.lyt_card);
                lyt_card.setCardBackgroundColor(App.getContext().getResources().getColor(R.color.teal_600));

                Toast toast = new Toast(App.getContext());
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();
            }
        });
    }

    /**
     * Handler() binds to the current thread's looper, which is the main one inside runOnUiThread.
     * It waits 500 ms instead of 100 ms and sets only the body text.
     */
    public static void showNotice(final String message) {
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new SweetAlertDialog(App.getActivity(), SweetAlertDialog.WARNING_TYPE)
                                .setContentText(message)
                                .show();
                    }
                }, 500L);
            }
        });
    }

    /**
     * The picture dialogs of the drawer header, shown on Main's fragment manager.
     */
    public static void showBackgroundDialog() {
        // Main.fragmentManager must be set before this is called, and the tag names the dialog
        // fragment in that manager.
        new BackgroundDialog().show(Main.fragmentManager, "background");
    }

    public static void showAvatarDialog() {
        // Same as showBackgroundDialog, with the tag avatar.
        new AvatarDialog().show(Main.fragmentManager, "avatar");
    }

}
