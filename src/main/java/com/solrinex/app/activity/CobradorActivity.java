/*
 * Shows an invoice screen built from expansion panels. onCreate inflates the layout, then
 * setupViews caches the nested scroll view and wires the copy button, which puts the invoice code
 * text on the clipboard through Dimens. toggleExpandPanel links an arrow rotation to a panel's
 * expand or collapse state, and after an expand finishes it scrolls the cached scroll view to that
 * panel, so setupViews must run before any toggle. The home menu item closes the screen; any other
 * item echoes its title in a toast.
 */
package com.solrinex.app.activity;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import app.util.AnimUtils;
import app.util.Dimens;

import com.fmlottery.app.R;

public class CobradorActivity extends AppCompatActivity
{
	public ImageButton
		expandButton, closeButton, shareButton;
	public View headerPanel, detailsPanel, footerPanel;

	public NestedScrollView nestedScrollView;
	
	public static NestedScrollView getNestedScrollView(CobradorActivity instance)
	{
		return instance.nestedScrollView;
	}

	/**
	 * The arrow's new rotation decides the action: turned to 180 means expand, back to 0 means
	 * collapse, so the arrow and the panel stay in step only if both start at rest.
	 */
	private void toggleExpandPanel(View arrowButton, final View panel)
	{
		if(toggleRotation(arrowButton))
		{ // expand
			AnimUtils.expandWithListener(panel, new AnimUtils.OnFinishListener()
			{
				@Override
				public void onFinished()
				{
					// Scrolling waits for the finish callback so the panel has reached its full
					// height before the scroll target is measured.
					Dimens.scrollToView(getNestedScrollView(CobradorActivity.this), panel);
				}
				
			});
		}
		else
		{ // collapse
			AnimUtils.collapse(panel);
		}
	}
	
	private void setupViews()
	{
		nestedScrollView = (NestedScrollView)findViewById(R.id.nested_scroll_view);

		final TextView invoiceText = (TextView)findViewById(R.id.tv_invoice_code);
		ImageButton btCopy = (ImageButton)findViewById(R.id.bt_copy_code);
		btCopy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The text is read at click time, so any later change to the code view is what
				// gets copied.
				Dimens.copyToClipboard(getApplicationContext(), invoiceText.getText().toString());
			}
		});
	}
	
	private void prepareState()
	{
	}

	// Rotates the view by half a turn; returns true when it ends up turned
	public boolean toggleRotation(View v)
	{
		final float rotation = v.getRotation();
		ViewPropertyAnimator animator = v.animate().setDuration(200);

		// The test is an exact match with 0, so an arrow caught mid-turn (say at 90) is sent back
		// to 0 and the call reports a collapse.
		if (rotation == 0f)
		{
			animator.rotation(180f);
			return true;
		}

		animator.rotation(0f);
		return false;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expansion_panel_invoice);
		prepareState();
        setupViews();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			finish();
		}
		else
		{
			Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
		}
		return super.onOptionsItemSelected(item);
	}
}
