/*
 * Binds RechargeItem entries into recargas_row rows for the history report, showing company,
 * amount and date and hiding the phone field. RechargeListAdapter reuses the same holder and rows
 * and changes which fields are shown.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.RechargeItem;

import com.fmlottery.app.R;

import java.util.List;

/**
 * The recharges of the history report: carrier, amount and date.
 */
public class RechargeAdapter extends RecyclerView.Adapter<RechargeAdapter.RechargeViewHolder> {
    /**
     * May be null, because RechargeListAdapter passes null, which is why row inflation takes its
     * context from the parent instead.
     */
    public Context context;
    public List<RechargeItem> recharges;

    public class RechargeViewHolder extends RecyclerView.ViewHolder {
        public TextView companyView, phoneView, amountView, dateView;

        public RechargeViewHolder(View view) {
            super(view);
            companyView = view.findViewById(R.id.compania);
            phoneView = view.findViewById(R.id.telefono);
            amountView = view.findViewById(R.id.monto);
            dateView = view.findViewById(R.id.fecha);
        }
    }

    public RechargeAdapter(Context context, List<RechargeItem> recharges) {
        this.context = context;
        this.recharges = recharges;
    }

    @Override
    public RechargeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RechargeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recargas_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RechargeViewHolder holder, int position) {
        RechargeItem item = recharges.get(position);
        holder.companyView.setText(item.getCompany());
        // GONE rather than INVISIBLE, so the unused phone slot takes no space in the row.
        holder.phoneView.setVisibility(View.GONE);
        // The amount is shown after a dollar sign, so an amount of 50 appears as $50.
        holder.amountView.setText("$" + item.getAmount());
        holder.dateView.setText(item.getDate());
    }

    @Override
    public int getItemCount() {
        return recharges.size();
    }
}
