/*
 * Feeds a fixed grid of six carriers to an AdapterView. It reuses grid_item_layout cells and fills
 * each one with the icon and name at the same index of ICONS and NAMES.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fmlottery.app.R;

/**
 * The carrier picker of the sale screen. Positions 0-5 are claro, orange, viva, tricom, digicel
 * and natcom, the order Recharge.showCarrierPicker maps them back in.
 */
public class CarrierGridAdapter extends BaseAdapter {
    /**
     * ICONS and NAMES are parallel arrays, so index i in one must be the same carrier as index i
     * in the other, and getCount takes its size from ICONS alone.
     */
    public static final int[] ICONS = {R.drawable.telefonica_claro, R.drawable.telefonica_orange, R.drawable.telefonica_viva,
            R.drawable.telefonica_tricom, R.drawable.telefonica_digicel, R.drawable.telefonica_natcom};
    public static final int[] NAMES = {R.string.telefonica_claro, R.string.telefonica_orange, R.string.telefonica_viva,
            R.string.telefonica_tricom, R.string.telefonica_digicel, R.string.telefonica_natcom};
    public Context context;

    public CarrierGridAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return ICONS.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the localized name text; for example, position 0 gives the text of
        // R.string.telefonica_claro.
        return context.getString(NAMES[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is, and only its icon and text are overwritten.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_layout, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.image)).setImageResource(ICONS[position]);
        ((TextView) convertView.findViewById(R.id.text)).setText(NAMES[position]);
        return convertView;
    }
}
