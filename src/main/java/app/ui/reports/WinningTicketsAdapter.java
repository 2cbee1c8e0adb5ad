/*
 * Lists winning tickets, one row each showing code, value and date. Data comes straight from the
 * list WinningTicketStore.items refers to when the adapter is built, not from a constructor
 * argument, so rows and item count follow that list's contents once the adapter is notified. If
 * the store later assigns a new list object, this adapter keeps showing the old one.
 */
package app.ui.reports;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.entry.WinningTicket;
import app.store.WinningTicketStore;

import com.fmlottery.app.R;

import java.util.List;

/**
 * 中奖票据列表适配器
 *
 */
public class WinningTicketsAdapter extends RecyclerView.Adapter<WinningTicketsAdapter.WinningTicketViewHolder> {

    /** 中奖票据数据列表 */
    public List<WinningTicket> tickets = WinningTicketStore.items;

    /**
     * 中奖票据视图持有者
     */
    public class WinningTicketViewHolder extends RecyclerView.ViewHolder {
        /** 票据号码 */
        public TextView codeView;
        /** 中奖金额 */
        public TextView valueView;
        /** 中奖日期 */
        public TextView dateView;

        /**
         * 构造函数
         * @param view 列表项视图
         */
        public WinningTicketViewHolder(View view) {
            super(view);
            /** 初始化视图组件 */
            codeView = view.findViewById(R.id.codigo);
            valueView = view.findViewById(R.id.valor);
            // All three views are found once per holder, so binding only sets their text.
            dateView = view.findViewById(R.id.fecha);
        }
    }

    /**
     * 绑定视图持有者
     * @param holder 视图持有者
     * @param position 数据位置
     */
    @Override
    public void onBindViewHolder(WinningTicketViewHolder holder, int position) {
        /** 获取指定位置的中奖票据 */
        WinningTicket ticket = tickets.get(position);
        // All three fields are overwritten on every bind, so a recycled row keeps nothing from the
        // ticket it showed before.
        holder.codeView.setText(ticket.getCode());
        holder.valueView.setText(ticket.getValue());
        holder.dateView.setText(ticket.getDate());
    }

    /**
     * 获取列表项数量
     * @return 列表项数量
     */
    @Override
    public int getItemCount() {
        // The count is read from the shared list on every call.
        return tickets.size();
    }

    /**
     * 创建视图持有者
     * @param parent 父视图组
     * @param viewType 视图类型
     * @return 新的视图持有者
     */
    @Override
    public WinningTicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        /** 加载列表项布局 */
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cuadre_tickets_ganadores_row, parent, false);
        // The row is inflated with attachToRoot false, so RecyclerView adds it to the list itself;
        // the parent is passed only to supply layout parameters.
        return new WinningTicketViewHolder(itemView);
    }
}
