/*
 * Splash screen that runs the app's startup work and then moves on. onCreate registers itself with
 * App and sets the "intro" session id, then initialises App and the database before anything reads
 * the theme. It paints the themed background and posts a delayed jump to the login screen.
 * onDestroy cancels that jump if the splash closes first.
 */
package com.solrinex.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.core.App;
import app.AppConfig;
import app.core.DatabaseHelper;
import app.core.Navigator;
import app.core.Theme;
import app.util.Dimens;

import com.fmlottery.app.R;

public class IntroActivity extends Activity
{
	public RelativeLayout rootLayout;
	public LinearLayout logoLayout, buttonLayout;
	public Handler handler;

	@Override
    public void onBackPressed()
	{
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// App must know the activity and context before App.init and DatabaseHelper.init run, and
		// before the theme getters used below are called.
		App.setActivity(this);
		App.setContext(getApplicationContext());
		App.setSessionId("intro");
		App.init();
		DatabaseHelper.init();

		Dimens.setStatusBarColor(this, Theme.getThemeColorRes());
        setContentView(R.layout.intro_layout);

		App.getActivity().findViewById(R.id.intro_layout)
			.setBackgroundColor(Theme.getPrimaryColor());

		handler = new Handler();
		// After 2000 ms the handler calls Navigator.goLogin.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Navigator.goLogin();
			}
		}, 2000);

		AppConfig.loggingEnabled = true;
    }

    @Override
    public void onDestroy()
    {
        // Removing every callback keeps the 2000 ms jump from firing after the splash has been
        // destroyed, for example when the user presses back.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
