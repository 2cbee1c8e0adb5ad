/*
 * Rows of recharges that can be voided, showing the phone instead of the date; a tap sends that
 * recharge's id to Recharge.confirmVoid.
 */
package app.adapter;

import android.view.View;

import app.model.RechargeItem;
import app.recharge.Recharge;

import java.util.List;

/**
 * The seller's recharges that can be voided, in the rows of the history; a tap asks to void that
 * one.
 */
public class RechargeListAdapter extends RechargeAdapter {

    public RechargeListAdapter(List<RechargeItem> items) {
        // No context is passed, and the base class inflates rows with the parent's context, so the
        // null field is never read here.
        super(null, items);
    }

    @Override
    public void onBindViewHolder(RechargeViewHolder holder, int position) {
        final RechargeItem item = recharges.get(position);
        holder.companyView.setText(item.getCompany());
        holder.phoneView.setText(item.getPhone());
        holder.amountView.setText("$" + item.getAmount());
        holder.dateView.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Recharge.confirmVoid(item.getId());
            }
        });
    }
}
