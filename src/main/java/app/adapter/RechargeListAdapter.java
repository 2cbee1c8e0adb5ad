package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.RechargeItem;
import app.recharge.Recharge;

import com.fmlottery.app.R;

import java.util.List;

/**
 * The seller's recharges that can be voided; a tap asks to void that one.
 */
public class RechargeListAdapter extends RecyclerView.Adapter<RechargeListAdapter.RechargeViewHolder> {
    public List<RechargeItem> items;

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

    public RechargeListAdapter(List<RechargeItem> items) {
        this.items = items;
    }

    @Override
    public RechargeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RechargeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recargas_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RechargeViewHolder holder, int position) {
        final RechargeItem item = items.get(position);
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

    @Override
    public int getItemCount() {
        return items.size();
    }
}
