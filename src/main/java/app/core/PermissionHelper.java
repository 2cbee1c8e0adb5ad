/*
 * Answers whether the app still lacks various Android runtime permissions and starts the location
 * permission request. Every method first calls isRuntimePermissionSupported, so below API 23
 * (Marshmallow) each returns false without asking the system. All checks run against
 * App.getActivity(), so an activity must be current when they are called. The location request's
 * outcome arrives through the activity's permission result callback under LOCATION_REQUEST_CODE.
 */
package app.core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.util.LogUtils;

import com.fmlottery.app.R;

public class PermissionHelper {

    /**
     * Request code 99 identifies the location request in the activity's
     * onRequestPermissionsResult; a handler there must compare against this same constant.
     */
    public static final int LOCATION_REQUEST_CODE = 99;

    public static boolean needsCameraPermission(){
        if (!isRuntimePermissionSupported())
            return false;

        return ContextCompat.checkSelfPermission(App.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean needsAudioPermission(){
        if (!isRuntimePermissionSupported())
            return false;

        return ContextCompat.checkSelfPermission(App.getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
    }


    public static boolean needsStoragePermission(){
        if (!isRuntimePermissionSupported())
            return false;

        return ContextCompat.checkSelfPermission(App.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Devuelve `true` si el usuario debe otorgar el permiso para dibujar en primer plano.
     * */
    public static boolean needsOverlayPermission(){
        if (!isRuntimePermissionSupported())
            return false;

        // Overlay drawing is a special permission not covered by checkSelfPermission, so
        // Settings.canDrawOverlays is used instead; the SDK test on this line keeps that API 23
        // call guarded right where it is made.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(App.getActivity());
    }

    public static boolean needsInternetPermission(){
        if (!isRuntimePermissionSupported())
            return false;

        return ContextCompat.checkSelfPermission(App.getActivity(), Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED;
    }


    public static boolean isRuntimePermissionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean needsPhoneStatePermission() {
        if (!isRuntimePermissionSupported())
            return false;

        return ContextCompat.checkSelfPermission(App.getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when fine location is not yet granted and a request has been started, either
     * directly or after a rationale dialog; returns false when already granted or below API 23.
     * True does not mean granted: the user's answer comes later and asynchronously.
     */
    public static boolean requestLocationPermission() {
        if (!isRuntimePermissionSupported())
            return false;

        if (ContextCompat.checkSelfPermission(App.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            LogUtils.logTrace("no hay permisos");

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(App.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                new AlertDialog.Builder(App.getActivity())
                        .setTitle(R.string.title_location_permission)
                        .setMessage(R.string.text_location_permission)
                        .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                            // The system prompt is requested only from this OK handler, so a user
                            // who dismisses the explanation dialog gets no request even though the
                            // method has already returned true.
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(App.getActivity(),
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        LOCATION_REQUEST_CODE);
                            }
                        })
                        .create()
                        .show();


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(App.getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_REQUEST_CODE);

            }

            return true;
        }

        return false;
    }
}
