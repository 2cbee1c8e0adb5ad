/*
 * Lists payment and debt entries, one row each showing amount and date. Data comes straight from
 * the list PaymentDebtStore.items refers to when the adapter is built, not from a constructor
 * argument, so rows and item count follow that list's contents once the adapter is notified. If
 * the store later assigns a new list object, this adapter keeps showing the old one.
 */
package app.ui.reports;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.entry.PaymentDebt;
import app.store.PaymentDebtStore;

import com.fmlottery.app.R;

import java.util.List;

/**
 * 支付记录列表适配器
 *
 */
public class PaymentsAdapter extends RecyclerView.Adapter<PaymentsAdapter.PaymentViewHolder> {

    /** 支付记录数据列表 */
    public List<PaymentDebt> payments = PaymentDebtStore.items;

    /**
     * 支付记录视图持有者
     */
    public class PaymentViewHolder extends RecyclerView.ViewHolder {
        /** 支付金额 */
        public TextView amountView;
        /** 支付日期 */
        public TextView dateView;

        /**
         * 构造函数
         * @param view 列表项视图
         */
        public PaymentViewHolder(View view) {
            super(view);
            /** 初始化视图组件 */
            amountView = view.findViewById(R.id.valor);
            // Both views are found once per holder, so binding only sets their text.
            dateView = view.findViewById(R.id.fecha);
        }
    }

    /**
     * 绑定视图持有者
     * @param holder 视图持有者
     * @param position 数据位置
     */
    @Override
    public void onBindViewHolder(PaymentViewHolder holder, int position) {
        /** 获取指定位置的支付记录 */
        PaymentDebt payment = payments.get(position);
        // Each bind overwrites both text views, so a recycled row keeps nothing from the entry it
        // showed before.
        holder.amountView.setText(payment.getAmount());
        holder.dateView.setText(payment.getDate());
    }

    /**
     * 获取列表项数量
     * @return 列表项数量
     */
    @Override
    public int getItemCount() {
        // The count is read from the shared list on every call, so entries the store adds count as
        // soon as the adapter is notified.
        return payments.size();
    }

    /**
     * 创建视图持有者
     * @param parent 父视图组
     * @param viewType 视图类型
     * @return 新的视图持有者
     */
    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        /** 加载列表项布局 */
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cuadre_pagos_deudas_row, parent, false);
        return new PaymentViewHolder(itemView);
    }
}
