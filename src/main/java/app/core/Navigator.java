/*
 * Switches screens in two ways: some methods put a new fragment into R.id.fragment_container of
 * the current activity, and others start an activity. HolderActivity is reached through a String
 * array in the intent extras whose first entry names the screen. goHomeByRole chooses between
 * refreshing the existing main screen and installing a new one, based on the session id. Every
 * method goes through App.getActivity(), so that must return a live activity, and the fragment
 * methods need its layout to hold the container.
 */
package app.core;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.fmlottery.app.R;
import com.solrinex.app.Main;
import com.solrinex.app.activity.CobradorActivity;
import com.solrinex.app.activity.HolderActivity;
import com.solrinex.app.activity.LoginActivity;

import app.avatar.CuadreFragment;
import app.avatar.HomeFragment;
import app.avatar.MainScreen;
import app.avatar.ReportFragment;
import app.avatar.ReportsFragment;
import app.avatar.SettingsFragment;
import app.avatar.TicketsFragment;
import app.lottery.combinations.BetRegistry;
import app.model.Seller;
import app.util.LogUtils;

public class Navigator {

    /**
     * commitAllowingStateLoss lets the swap run even after the activity has saved its state, where
     * commit() would throw IllegalStateException; the change can then be lost if the activity is
     * later restored.
     */
    public static void showMainFragment() {
        HomeFragment fragment = new HomeFragment();
        Activity activity = App.getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    /**
     * HolderActivity reads a String array under Main.transactionDataKey whose first element names the screen; here
     * type and description follow at positions 1 and 2.
     */
    public static void goNotify(String type, String description) {
        String[] values = {"notify", type, description};
        Bundle bundle = new Bundle();
        bundle.putStringArray(Main.transactionDataKey, values);
        Intent intent = new Intent(App.getActivity(), HolderActivity.class);
        intent.putExtras(bundle);
        App.getActivity().startActivity(intent);
    }

    /**
     * A one-element array: only the screen name, with no further data.
     */
    public static void goConfigTicket() {
        String[] values = {"config_ticket"};
        Bundle bundle = new Bundle();
        bundle.putStringArray(Main.transactionDataKey, values);
        Intent intent = new Intent(App.getActivity(), HolderActivity.class);
        intent.putExtras(bundle);
        App.getActivity().startActivity(intent);
    }

    public static void goContacts() {
        String[] values = {"contactos"};
        Bundle bundle = new Bundle();
        bundle.putStringArray(Main.transactionDataKey, values);
        Intent intent = new Intent(App.getActivity(), HolderActivity.class);
        intent.putExtras(bundle);
        App.getActivity().startActivity(intent);
    }

    public static void showSalesFragment() {
        CuadreFragment fragment = new CuadreFragment();
        Activity activity = App.getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    /**
     * Starts Main without finishing the caller, so the calling activity stays on the back stack.
     */
    public static void goMain() {
        Intent intent = new Intent(App.getActivity(), Main.class);
        App.getActivity().startActivity(intent);
    }

    public static void goCobrador() {
        // Logs the seller's theme at warning level before starting CobradorActivity.
        LogUtils.logWarn("Go.goMainCobrador(): " + Seller.getTheme());
        Intent intent = new Intent(App.getActivity(), CobradorActivity.class);
        App.getActivity().startActivity(intent);
    }

    /**
     * Finishes the current activity after starting login, so Back does not return to it; the other
     * go methods leave their caller on the stack.
     */
    public static void goLogin() {
        Intent intent = new Intent(App.getActivity(), LoginActivity.class);
        App.getActivity().startActivity(intent);
        App.getActivity().finish();
    }

    public static void showReportsFragment() {
        ReportsFragment fragment = new ReportsFragment();
        Activity activity = App.getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    public static void showReportFragment() {
        ReportFragment fragment = new ReportFragment();
        Activity activity = App.getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    public static void goSettings() {
        String[] values = {"settings"};
        Bundle bundle = new Bundle();
        bundle.putStringArray(Main.transactionDataKey, values);
        Intent intent = new Intent(App.getActivity(), HolderActivity.class);
        intent.putExtras(bundle);
        App.getActivity().startActivity(intent);
    }

    public static void showSettingsFragment() {
        SettingsFragment fragment = new SettingsFragment();
        Activity activity = App.getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    public static void showTicketsFragment() {
        TicketsFragment fragment = new TicketsFragment();
        Activity activity = App.getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    /**
     * When the session id is "vender", the bet registry is reset and MainScreen's list refreshed
     * in place, with no fragment swap; any other id, null included because equals is called on the
     * literal, puts a new MainScreen into the container.
     */
    public static void goHomeByRole() {
        String app_sid = App.getSessionId();
        Fragment fragment;
        FragmentManager fragmentManager;
        if ("vender".equals(app_sid)) {
            BetRegistry.initBets();
            MainScreen.refreshList();
        } else {
            fragment = new MainScreen();
            Activity activity = App.getActivity();
            fragmentManager = activity.getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }
    }
}
