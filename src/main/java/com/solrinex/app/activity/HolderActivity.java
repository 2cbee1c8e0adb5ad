/*
 * Hosts one fragment chosen by a section id passed in the launch intent, under a themed toolbar
 * with an up button. Static fields expose the live instance, whether it is active and which
 * section it shows, so other code can query or close it without a reference. onCreate sets these
 * fields, picks the fragment and title from the first extra argument, then showFragment passes the
 * whole argument array on to the fragment. onDestroy clears the static state again.
 */
package com.solrinex.app.activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.avatar.PlaySettingsFragment;
import app.avatar.TicketSettingsFragment;
import app.avatar.AppState;
import app.avatar.ContactsFragment;
import app.avatar.CuadreStubFragment;
import app.core.App;
import app.core.Strings;
import app.core.Theme;
import app.util.Dimens;

import com.fmlottery.app.R;
import com.solrinex.app.Main;

public class HolderActivity extends AppCompatActivity
{
	/**
	 * Holds the most recently created instance so finishInstance can close it from anywhere; it is
	 * null once that instance is destroyed.
	 */
	public static Activity instance = null;
	public Toolbar toolbar;
	public ActionBar actionBar;

	public static String currentSection = null;

	public static boolean isActive = false;

	/**
	 * Calling this with a null id throws; while no section is recorded it returns false for any
	 * id.
	 */
	public static boolean isCurrentSection(String id)
	{
		return id.equals(currentSection);
	}

	public static void finishInstance()
	{
		if (instance == null)
		{
			return;
		}
		
		instance.finish();
	}

	private void setupToolbar()
	{
		toolbar = findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(Theme.getBackgroundTint());
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		Dimens.setStatusBarColor(this, Theme.getThemeColorRes());
	}

	public static boolean isActive()
	{
		return isActive;
	}

	public void showFragment(Fragment fragment, String title, String[] params)
	{
		Bundle fragArgs = new Bundle();
		fragArgs.putStringArray(Main.transactionDataKey, params);
		fragment.setArguments(fragArgs);

		// commitAllowingStateLoss lets the swap go through even after the activity has saved its
		// state, at the cost that the change may be lost on restore.
		getFragmentManager()
		.beginTransaction()
		.replace(R.id.fragment_container, fragment)
		.commitAllowingStateLoss();

		// Actualiza el toolbar con el titulo
		setTitle(title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The theme overlay is applied before setContentView so the inflated layout and toolbar
        // pick up its attributes.
        getTheme().applyStyle(Theme.getThemeStyle(), true);
		setContentView(R.layout.activity_holder);
		App.setActivity(this);
		instance = this;
		isActive = true;

		setupToolbar();
		String fragTitle = "";
		// If the section id matches none of the branches below, this stub fragment is shown with
		// an empty title.
		Fragment fragment = new CuadreStubFragment();

		Bundle b = getIntent().getExtras();

		// The extras must hold a string array under Main.transactionDataKey with the section id at
		// index 0; the "notify" branch also reads a title from index 2, so it needs at least three
		// entries.
		String[] args = b.getStringArray(Main.transactionDataKey);
		String sectionId = args[0];

		// This branch does not set currentSection, so the static keeps whatever value it held
		// before.
		if (sectionId.equals("config_ticket"))
		{
			fragment = new TicketSettingsFragment();
			fragTitle = Strings.getStringById(R.string.str_config);
		}
		else if (sectionId.equals("settings"))
		{
			this.currentSection = "settings";
			fragment =  new PlaySettingsFragment();
			fragTitle = Strings.getStringById(R.string.str_config);
		}
		else if (sectionId.equals("notify"))
		{
			// The "notify" section is recorded as "ticketjugadas", so callers must test for that
			// id rather than "notify".
			this.currentSection = "ticketjugadas";
			fragment =  new AppState();
			fragTitle = args[2];
		}
		else if (sectionId.equals("contactos"))
		{
			this.currentSection = "contactos";
			fragment =  new ContactsFragment();
			fragTitle = Strings.getStringById(R.string.str_contactos);
		}

		showFragment(fragment, fragTitle, args);
	}

	@Override
	public void onDestroy()
	{
		// Resetting the statics keeps isActive and finishInstance from acting on a destroyed
		// activity.
		this.currentSection = null;
		isActive = false;
		instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		onBackPressed();
		return true;
	}
}
