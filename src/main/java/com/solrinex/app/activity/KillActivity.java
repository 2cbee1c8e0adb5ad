/*
 * Finishes itself inside onCreate, so starting it shows nothing and leaves no entry behind.
 */
package com.solrinex.app.activity;

import android.app.Activity;
import android.os.Bundle;

public class KillActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		finish();
    }
}
