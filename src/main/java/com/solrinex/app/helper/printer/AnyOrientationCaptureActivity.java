package com.solrinex.app.helper.printer;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The barcode scanner screen, declared without a fixed orientation so it follows the device.
 */
public class AnyOrientationCaptureActivity extends CaptureActivity
{
}
