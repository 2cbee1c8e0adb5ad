/*
 * Shows each IconItem's bitmap in a grid cell inflated from the layout id given at construction.
 * That layout must contain an ImageView with the id image.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import app.model.icon.IconItem;

import com.fmlottery.app.R;

import java.util.List;

public class IconGridAdapter extends ArrayAdapter<IconItem> {
    public int layoutId;

    public IconGridAdapter(Context context, int layoutId, List<IconItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused, and only their bitmap is replaced. Anything else in the
        // layout therefore looks the same for every item.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.image)).setImageBitmap(getItem(position).getBitmap());
        return convertView;
    }
}
