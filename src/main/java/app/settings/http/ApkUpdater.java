/*
 * Downloads an updated APK from the app's server over a plain TCP socket and hands the file to the
 * system package installer. connectToServer checks connectivity, opens the socket on a worker
 * thread, stores it and its streams in static fields and then calls downloadApk. downloadApk shows
 * a pie progress HUD, sends one JSON request and writes every received byte to a file until the
 * server closes the stream. It then closes the socket, dismisses the HUD and calls installApk. All
 * UI work is posted to App.getActivity() with runOnUiThread, so the static fields are shared
 * between worker threads and the UI thread.
 */
package app.settings.http;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import androidx.core.content.FileProvider;

import app.core.App;
import app.core.DialogHelper;
import app.util.DeviceUtils;
import app.core.Strings;
import app.server.net.ServerManager;
import app.util.LogUtils;

import com.kaopiz.kprogresshud.KProgressHUD;

import com.fmlottery.app.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkUpdater {
    /**
     * Shared connection state: written by connectToServer's worker thread and read by
     * downloadApk's worker. There is no locking, so the ordering comes from downloadApk being
     * started only after all three are set.
     */
    public static Socket socket;
    public static InputStream inputStream;
    public static OutputStream outputStream;
    /**
     * The download target inside App.getExternalDir(); FileOutputStream truncates it, so each
     * download replaces the previous file.
     */
    public static final String APK_FILE_NAME = "fmapp.apk";
    /**
     * Created on the UI thread by showProgress and read by updateProgress and hideProgress.
     */
    public static KProgressHUD progressDialog;

    /**
     * Returns the value it just stored, which lets showProgress set the field and keep the freshly
     * shown HUD in one expression.
     */
    public static KProgressHUD setProgressDialog(KProgressHUD progressDialog) {
        ApkUpdater.progressDialog = progressDialog;
        return ApkUpdater.progressDialog;
    }

    public static InputStream setInputStream(InputStream inputStream) {
        ApkUpdater.inputStream = inputStream;
        return ApkUpdater.inputStream;
    }

    public static OutputStream setOutputStream(OutputStream outputStream) {
        ApkUpdater.outputStream = outputStream;
        return ApkUpdater.outputStream;
    }

    public static Socket getSocket() {
        return socket;
    }

    public static Socket setSocket(Socket socket) {
        ApkUpdater.socket = socket;
        return ApkUpdater.socket;
    }

    /**
     * Called from the download worker, so the update is posted to the UI thread. runOnUiThread
     * from a non-UI thread queues in order, so showProgress's earlier post has already created the
     * HUD by the time this runs. i is a percentage against setMaxProgress(100).
     */
    public static void updateProgress(final int i) {
        App.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                getProgressDialog().setProgress(i);
            }
        });
    }

    public static void installApk(File file) {
        launchInstaller(file);
    }

    public static InputStream getInputStream() {
        return inputStream;
    }

    /**
     * On Android N and later the file is exposed through a FileProvider content URI with a one-off
     * read grant, and INSTALL_PACKAGE is used. Older versions get a file URI with VIEW, the APK
     * MIME type and NEW_TASK. setFlags replaces all flags, so each branch keeps exactly one. A
     * missing file shows the bad-APK error dialog instead.
     */
    public static void launchInstaller(final File apkFile) {
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent promptInstall;
                int flags;
                Uri data;
                File file = new File(apkFile.getAbsolutePath());
                if (file.exists()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        data = FileProvider.getUriForFile(App.getActivity(), "com.fmlottery.app.provider", file);
                        promptInstall = new Intent("android.intent.action.INSTALL_PACKAGE").setData(data);
                        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    } else {
                        data = Uri.fromFile(file);
                        promptInstall = new Intent("android.intent.action.VIEW").setDataAndType(data, "application/vnd.android.package-archive");
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                    }

                    promptInstall.setFlags(flags);
                    App.getActivity().startActivity(promptInstall);
                } else {
                    DialogHelper.showErrorDialog(Strings.getStringById(R.string.update_bad_apk));
                }
            }
        });
    }

    public static OutputStream getOutputStream() {
        return outputStream;
    }

    public static KProgressHUD getProgressDialog() {
        return progressDialog;
    }

    /**
     * The HUD is requested before the worker starts, so its UI post is queued ahead of any
     * progress update.
     */
    public static void downloadApk() {
        showProgress();

        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fileOutputStream = null;
                BufferedOutputStream bufferedOutputStream = null;

                File dir = new File(App.getExternalDir());
                File file = new File(dir, APK_FILE_NAME);
                boolean downloaded = false;

                try {
                    fileOutputStream = new FileOutputStream(file);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    // Each read fills at most 100,000 bytes, and whatever arrives is written
                    // straight through.
                    byte[] buffer = new byte[100000];
                    int bytesRead;
                    int total = 0;
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("action", "DL_APK");
                    // The request is framed as the JSON text followed by a "|" delimiter, for
                    // example {"action":"DL_APK"}|.
                    getOutputStream().write((jsonObject.toString() + "|").getBytes());
                    getOutputStream().flush();

                    // There is no length header. Everything the server sends until it closes the
                    // stream (read returns -1) is taken as the APK.
                    while ((bytesRead = getInputStream().read(buffer)) > -1) {
                        // For example, after 4,500,000 bytes the progress computes to 4500000 /
                        // 9000000 * 100 = 50.
                        total += bytesRead;
                        bufferedOutputStream.write(buffer, 0, bytesRead);

                        // Progress is measured against an assumed APK size of 9,000,000 bytes
                        updateProgress((int) ((double) total / 9000000 * 100));
                    }

                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    fileOutputStream.close();
                    // Set only after every write, flush and close has succeeded, so any exception
                    // leaves it false.
                    downloaded = true;
                } catch (UnknownHostException u) {
                    LogUtils.logTrace("UnknownHostException");
                } catch (FileNotFoundException f) {
                    LogUtils.logTrace("FileNotFoundException");
                } catch (IOException i) {
                    LogUtils.logTrace("IOException");
                } catch (JSONException j) {
                    LogUtils.logTrace("JSONException");
                } finally {
                    // Closing the socket also closes the streams stored in the static fields.
                    try {
                        if (bufferedOutputStream != null)
                            bufferedOutputStream.close();
                        if (getSocket() != null)
                            getSocket().close();
                    } catch (IOException e) {
                        LogUtils.logTrace("IOException");
                    } finally {
                        // Runs whether or not the closes threw, so the HUD is always dismissed and
                        // the installer step always reached.
                        hideProgress();

                        // a broken download is not installed: the installer reports the missing file
                        if (!downloaded)
                            file.delete();
                        installApk(file);
                    }
                }
            }
        }).start();
    }

    /**
     * Returns with an error dialog when there is no network, before any thread or HUD is created.
     */
    public static void connectToServer() {
        if (!DeviceUtils.isNetworkConnected()) {
            DialogHelper.showErrorDialog(Strings.getStringById(R.string.str_error_no_internet));
            return;
        }

        // Replaces the calling thread's StrictMode policy with one that permits every operation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // Each step wraps its failure in an Exception with its own tag, so the log
                        // shows which step failed. Any failure is logged and returns before
                        // downloadApk, so no HUD is shown.
                        setSocket(new Socket(ServerManager.getServerIp(), ServerManager.getSecondaryPort()));
                    } catch (UnknownHostException e) {
                        throw new Exception("Soc.SERVER_NO_CONECTADO: " + e.getMessage());
                    } catch (IOException e) {
                        throw new Exception("Soc.SERVER_NO_CONECTADO2: " + e.getMessage());
                    }

                    try {
                        setInputStream(getSocket().getInputStream());
                    } catch (IOException e) {
                        throw new Exception("Soc.SERVER_NO_CONECTADO3: " + e.getMessage());
                    }

                    try {
                        setOutputStream(getSocket().getOutputStream());
                    } catch (IOException e) {
                        throw new Exception("Soc.SERVER_NO_CONECTADO4: " + e.getMessage());
                    }
                } catch (Exception e) {
                    LogUtils.logException(e);
                    return;
                }

                // downloadApk starts its own thread, so this connection thread ends right after
                // the call.
                downloadApk();
            }
        }).start();
    }

    /**
     * A determinate pie HUD with maximum 100, matching the percentages passed to updateProgress.
     */
    public static void showProgress() {
        Activity activity = App.getActivity();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                setProgressDialog(KProgressHUD.create(App.getActivity())
                        .setStyle(KProgressHUD.Style.PIE_DETERMINATE)
                        .setLabel(Strings.getStringById(R.string.downloading))
                        .setMaxProgress(100)
                        .show());
            }
        });
    }

    public static void hideProgress() {
        App.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getProgressDialog().dismiss();
            }
        });
    }
}
