/*
 * Starts a QR-code scan through the ZXing IntentIntegrator using AnyOrientationCaptureActivity,
 * with a prompt from string resources, a beep and rotation allowed. Each launcher writes its code
 * to the static Main.pendingScanAction before building the integrator, so the value is already
 * stored when the scan starts. A missing scan activity is reported as an orange toast carrying the
 * exception message.
 */
package app.core;

import android.content.ActivityNotFoundException;

import com.google.zxing.integration.android.IntentIntegrator;

import com.fmlottery.app.R;
import com.solrinex.app.Main;
import com.solrinex.app.helper.printer.AnyOrientationCaptureActivity;

/**
 * The three launchers differ only in the code stored in Main.pendingScanAction: CANCEL_SCAN_CODE,
 * COPY_SCAN_CODE or PAY_SCAN_CODE. That stored code is the only thing that tells the scans apart.
 */
public class ScannerLauncher {

    // Iniciar Scanner
    public static void launchCancelScanner() {
        try {
            // The code is assigned first, so it stays set even when initiateScan throws and the
            // toast is shown instead.
            Main.pendingScanAction = Main.CANCEL_SCAN_CODE;
            IntentIntegrator integrator = new IntentIntegrator(App.getActivity());
            integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
            // Only QR codes are accepted; other barcode formats are not decoded by this scan.
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setPrompt(Strings.getStringById(R.string.scanner_code));
            integrator.setOrientationLocked(false);
            integrator.setBeepEnabled(true);
            integrator.initiateScan();

        } catch (ActivityNotFoundException anfe) {
            DialogHelper.showOrangeToast(anfe.getMessage());
        }

    }

    // Iniciar Scanner
    public static void launchCopyScanner() {

        try {
            Main.pendingScanAction = Main.COPY_SCAN_CODE;
            IntentIntegrator integrator = new IntentIntegrator(App.getActivity());
            integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setPrompt(Strings.getStringById(R.string.scanner_code));
            integrator.setOrientationLocked(false);
            integrator.setBeepEnabled(true);
            integrator.initiateScan();

        } catch (ActivityNotFoundException anfe) {
            DialogHelper.showOrangeToast(anfe.getMessage());
        }
    }

    // Iniciar Scanner
    public static void launchPayScanner() {
        try {
            // Besides this stored code, the pay launcher repeats the same integrator setup as the
            // other two, so a change to that setup must be made in all three.
            Main.pendingScanAction = Main.PAY_SCAN_CODE;
            IntentIntegrator integrator = new IntentIntegrator(App.getActivity());
            integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setPrompt(Strings.getStringById(R.string.scanner_code));
            integrator.setOrientationLocked(false);
            integrator.setBeepEnabled(true);
            integrator.initiateScan();

        } catch (ActivityNotFoundException anfe) {
            DialogHelper.showOrangeToast(anfe.getMessage());
        }

    }
}
