/*
 * Lets the user pick the launcher icon from a grid. loadIconItems decodes one bitmap per entry of
 * the image_ids array and, when a custom icon is already in use, puts that icon first.
 * IconGridAdapter shows the items. A tap passes the chosen item's name to IconManager.setIcon,
 * shows a success dialog and closes the picker. launch starts the picker from whichever activity
 * App currently holds.
 */
package com.solrinex.app.activity;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import app.core.App;
import app.core.DialogHelper;
import app.core.Strings;
import app.launcher.icon.IconManager;
import app.model.icon.IconItem;
import app.ui.adapter.IconGridAdapter;
import app.util.QrBitmapUtils;

import com.fmlottery.app.R;

import java.util.ArrayList;

public class IconPickerActivity extends AppCompatActivity
{
	public GridView gridView;
	public IconGridAdapter adapter;

	private ArrayList<IconItem> loadIconItems()
	{
		final ArrayList<IconItem> items = new ArrayList<>();

		// The current custom icon is loaded from the drawable named "ic_" plus its icon name, so a
		// drawable with that name must exist.
		if(IconManager.usesCustomIcon())
		{
			final Bitmap defaultIconBmp = BitmapFactory.decodeResource(
				getResources(), QrBitmapUtils.getDrawableId("ic_"+IconManager.getIconName()));

			items.add(new IconItem(defaultIconBmp, IconManager.getIconName()));
		}

		// Each index of image_ids gives both the drawable resource, decoded below, and the name
		// string stored in the item, so each entry's resource and its name must agree.
		final TypedArray arr = getResources().obtainTypedArray(R.array.image_ids);

		for (int i = 0; i < arr.length(); i++)
		{
			// Retrieve each pair icon.png from the resource file
			final Bitmap bmp = BitmapFactory.decodeResource(getResources(), arr.getResourceId(i, -1));
			items.add(new IconItem(bmp, arr.getString(i)));
		}
		// The TypedArray is recycled only after the loop, because the loop reads from it until the
		// last entry.
		arr.recycle();

		return items;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_picker);
		// The session id is set to "icon_picker", which takes it out of the "intro"/"login" values
		// that make tryAutoLogin return early.
		App.setSessionId("icon_picker");
		
        this.gridView = (GridView)findViewById(R.id.gridView);

        this.adapter = new IconGridAdapter(this, R.layout.grid_item_layout, loadIconItems());
        this.gridView.setAdapter(adapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
                // The item is read back from the adapter by position, so the name passed to
                // setIcon is the one shown in the tapped cell.
                IconItem selectedItem = (IconItem)parent.getItemAtPosition(position);
                IconManager.setIcon(selectedItem.getIconName());
				DialogHelper.showSuccessWithDetail(Strings.getStringById(R.string.app_icon_changed_title),
									   Strings.getStringById(R.string.app_icon_changed_text));
			
				finish();
            }
        });
	}

	public static void launch()
	{
		// App.getActivity() serves as both the intent's context and the launcher, so an activity
		// must already be registered with App.
		Intent intent = new Intent(App.getActivity(), IconPickerActivity.class);
		App.getActivity().startActivity(intent);
	}
}
