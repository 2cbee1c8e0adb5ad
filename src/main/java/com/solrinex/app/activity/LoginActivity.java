/*
 * Login screen that also routes device registration and command input. onCreate themes the screen,
 * applies the launcher icon and stops the printer when a company is set. It then asks for missing
 * permissions and checks that a company is configured, either at once or after the permission
 * result. A button click sorts the input into an 8-character registration key, a command, or a
 * password, and sends the matching JSON action through ServerManager. The static handlers receive
 * the server replies, fill Company, Seller and LotteryRegistry, and move to the main or login
 * screen; static fields carry the login state between them.
 */
package com.solrinex.app.activity;

import androidx.appcompat.app.AppCompatActivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.App;
import app.core.CommandHandler;
import app.core.DialogHelper;
import app.core.Dialogs;
import app.core.Navigator;
import app.core.PermissionHelper;
import app.core.Preferences;
import app.core.Strings;
import app.core.Theme;
import app.launcher.icon.IconManager;
import app.lottery.combinations.LotteryRegistry;
import app.model.Company;
import app.model.Seller;
import app.server.net.ServerManager;
import app.ticket.print.PrinterManager;
import app.util.Dimens;
import app.util.LogUtils;

import com.fmlottery.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity
{
	/**
	 * permissionsRequestCode ties the request in requestRequiredPermissions to its result in
	 * onRequestPermissionsResult.
	 */
	public static final int
		activityRequestCode = 10101,
		permissionsRequestCode = 1;

	public static JSONObject loginData = null;
	public static EditText passwordField = null;
    public static Button loginButton = null;

	/**
	 * Set to true both by a successful login response and by a successful vendor response.
	 */
	public static boolean loggedIn = false;

	@Override
    @TargetApi(23)
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
	{
        App.killApp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        App.setActivity(this);
        App.setContext(getApplicationContext());
        getTheme().applyStyle(Theme.getThemeStyle(), true);
        App.setSessionId("login");

        applyStatusBarColor();

		findViewById(R.id.login_layout)
			.setBackgroundColor(ContextCompat.getColor(this, Theme.getThemeColorRes()));
			
		IconManager.selectSwitcher();
		IconManager.applyIcon();

		passwordField = (EditText)findViewById(R.id.password);
		passwordField.requestFocus();
		loginButton = (Button)findViewById(R.id.btn_login);
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleLoginClick();
			}
		});

		if(Company.hasId())
			PrinterManager.stopPrinter();

		// The company check runs here only when no permission was missing; otherwise
		// onRequestPermissionsResult runs it once every permission is granted.
		if(requestRequiredPermissions())
			ensureCompanyConfigured();
    }

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case permissionsRequestCode:
				boolean allOK = true;

				// Any denied permission shows an error. An empty result array, as on a cancelled
				// request, leaves allOK true, so the company check still runs.
				for(int i=0; i<grantResults.length; i++)
					if (grantResults[i]!=PackageManager.PERMISSION_GRANTED)
						allOK = false;

				if(!allOK)
					DialogHelper.showErrorDialog(Strings.getStringById(R.string.str_error_permissions_required));
				else
					ensureCompanyConfigured();

				break;

			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void handleLoginClick()
	{
		String pass = passwordField.getText().toString();

		// Any input of exactly 8 characters is treated as a registration key: "12345678" is sent
		// as APP_REGISTER_DEVICE and is never tried as a password.
		if(pass.length() == 8)
		{ // Es una llave de registro
		    JSONObject e = new JSONObject();
			try
			{
                e.put("action", "APP_REGISTER_DEVICE");
				e.put("key", pass);
                ServerManager.sendQuery(e);
			}
			catch(JSONException ex)
			{
				LogUtils.logJsonException(ex);
			}
		}
		else if(!pass.isEmpty() && CommandHandler.isZeroCommand(pass))
		{ // "0" abre el menu de comandos
			CommandHandler.runCommandText(pass);
		}
		else
		{ // Sino es la clave de login
            String id = Preferences.getString("empresa_id");
            boolean newCompany = (id == null || id.isEmpty());

            // The server configuration is checked before the password, so an empty password shows
            // the missing-server error instead of the empty-password toast.
            if(!ServerManager.hasServerConfig())
            {
                DialogHelper.showErrorDialog(Strings.getStringById(R.string.settings_server_need));
            } else if(isPasswordValid(pass)) {
				loginWithPassword(pass);
			}
        }
    }

	/**
	 * The only rule is non-empty: a blank password shows an orange toast and returns false, and
	 * any other string passes.
	 */
	public static boolean isPasswordValid(String pass)
	{
		if(pass.isEmpty())
		{
			DialogHelper.showOrangeToast(
				Strings.getStringById(R.string.str_error_login_invalid_password));

			return false;
		}

		return true;
	}

	public static void loginWithPassword(String pass)
	{
		// The password is stored before the request is sent, so tryAutoLogin can reuse it even if
		// this login later fails.
		Preferences.putString("password", pass);
		JSONObject request = new JSONObject();
		try
		{
			request.put("action", "APP_LOGIN");
			request.put("pass", pass);
			request.put("theme", Seller.getTheme());
			request.put("theme_bg", Seller.getProfileBg());
			request.put("avatar", Seller.getAvatar());
			ServerManager.sendQuery(request);
		}
		catch(JSONException ex)
		{
			LogUtils.logJsonException(ex);
		}
	}

    public static void tryAutoLogin()
	{
		// Does nothing during the intro and login sessions, where a manual login is still pending.
		if("intro".equals(App.getSessionId()) || "login".equals(App.getSessionId()))
			return;

		String pass = Preferences.getString("password");
		
		if(pass == null)
		{
		    Navigator.goLogin();
		}
		else
		{
			JSONObject request = new JSONObject();
			try
			{
				request.put("action", "APP_AUTOLOGIN");
				request.put("pass", pass);
				// Unlike manual login, this uses sendRequest rather than sendQuery.
				ServerManager.sendRequest(request);
			}
			catch(JSONException ex)
			{
				LogUtils.logJsonException(ex);
			}
		}
	}

	public static void handleLoginResponse(JSONObject response)
	{
		try
		{
			// A response without a "success" key throws JSONException, which is only logged: no
			// data is loaded and no navigation happens.
			if(response.getBoolean("success"))
			{
				loggedIn = true;
				// The company, seller and lottery data load in this order before the delayed check
				// is scheduled.
				Company.loadFromJson(response);
				Seller.initFromJson(response);
				LotteryRegistry.loadLotteries(response);
				App.scheduleDelayedCheck();
			}
			else
				// Vuelve al login si fallo el server
				Navigator.goLogin();
		}
		catch(JSONException e)
		{
			LogUtils.logJsonException(e);
		}
	}

	public static void handleVendorResponse(JSONObject response)
	{
		if (response == null)
		{
			return;
		}

		try
		{
			// On success loginData and loggedIn are set before the nested data.vendedor.tipo is
			// read; if that lookup throws, they stay set but goMain is never reached.
			if(response.getBoolean("success"))
			{
				DialogHelper.dismissAlert();
				loginData = response;
				loggedIn = true;

				JSONObject data = response.getJSONObject("data");
				JSONObject vendedor = data.getJSONObject("vendedor");

				Seller.setType(vendedor.getString("tipo"));
				Navigator.goMain();
			}
			else
			{
				DialogHelper.showOrangeToast(response.getString("msg"));
				DialogHelper.dismissAlert();
			}
		}
		catch(JSONException e)
		{
			LogUtils.logJsonException(e);
		}
	}

	public static JSONObject getLoginData()
	{
		return loginData;
	}
	
	private void ensureCompanyConfigured()
	{
		// Only a missing value (null) opens the add-terminal dialog; an empty stored id does not.
		String id = Preferences.getString("empresa_id");
		
		if(id == null)
			Dialogs.showAddTerminal();
	}

	private void applyStatusBarColor()
	{
		Dimens.setStatusBarColor(this, Theme.getThemeColorRes());
	}

	// Requests the missing permissions; returns true when none are missing
	private boolean requestRequiredPermissions()
	{
		List<String> perms = new ArrayList<String>();

		if(PermissionHelper.needsInternetPermission())
			perms.add(Manifest.permission.INTERNET);

		if(PermissionHelper.needsPhoneStatePermission())
			perms.add(Manifest.permission.READ_PHONE_STATE);

		if(PermissionHelper.needsStoragePermission())
		{
			// Storage access needs both the read and the write permission, so both are requested
			// together.
			perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if(PermissionHelper.needsCameraPermission())
			perms.add(Manifest.permission.CAMERA);

		if(PermissionHelper.requestLocationPermission())
			perms.add(Manifest.permission.ACCESS_FINE_LOCATION);

		if(perms.size() > 0)
		{
			// Results go to App.getActivity(); onCreate has already set that to this activity, so
			// onRequestPermissionsResult here receives them.
			ActivityCompat.requestPermissions(App.getActivity(), perms.toArray(new String[0]), permissionsRequestCode);
			return false;
		}
		else
			return true;
	}
}
