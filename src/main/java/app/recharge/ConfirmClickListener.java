/*
 * Holds the values of a reviewed recharge. When its button is tapped, it closes the confirm dialog
 * and queues ConfirmRunnable on the activity's UI thread, which sends the recharge through
 * RechargeApi.sendNew.
 */
package app.recharge;

import android.view.View;

import app.core.App;
import com.afollestad.materialdialogs.MaterialDialog;

public final class ConfirmClickListener implements View.OnClickListener
{
    public final MaterialDialog dialog;
    public final String company;
    public final String amount;
    public final String phone;

    public ConfirmClickListener(MaterialDialog dialog, String company, String amount, String phone)
    {
        this.dialog = dialog;
        this.company = company;
        this.amount = amount;
        this.phone = phone;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        App.getActivity().runOnUiThread(new ConfirmRunnable(this));
    }

}
