/*
 * Runnable that reads the company, amount and phone held by a ConfirmClickListener and passes them
 * to RechargeApi.sendNew when run.
 */
package app.recharge;

public class ConfirmRunnable implements Runnable
{
    public final ConfirmClickListener listener;

    public ConfirmRunnable(final ConfirmClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        RechargeApi.sendNew(
            listener.company,
            listener.amount,
            listener.phone);
    }

}
