/*
 * Base activity that opens the application's shared serial port when it is created, takes the
 * port's two streams and starts a background thread. That thread passes each chunk it reads to the
 * subclass through onDataReceived, which therefore runs on the reader thread, not the UI thread.
 * Subclasses send bytes through outputStream. onDestroy interrupts the reader and closes the port
 * held by SerialApplication, so any other holder of that same instance loses it too.
 */
package app.serial2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.util.LogUtils;

import com.solrinex.app.activity.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * 串口操作基类
 * 提供串口读写基础功能
 */
public abstract class SerialPortActivity extends Activity {
    public SerialPort serialPort;           // 串口实例
    /**
     * Subclasses write through this stream; it stays null if opening the port failed.
     */
    public OutputStream outputStream;       // 输出流(写数据)
    public InputStream inputStream;         // 输入流(读数据)
    /**
     * Stays null when setup fails before the thread is created, which is why onDestroy checks it.
     */
    public ReaderThread readerThread;       // 数据读取线程
    public SerialApplication application;   // 应用实例

    /**
     * 数据接收回调方法
     * @param buffer 接收的数据缓冲区
     * @param size 接收的数据长度
     */
    public abstract void onDataReceived(byte[] buffer, int size);

    /**
     * 显示错误对话框
     * @param resId 错误信息资源ID
     */
    private void showError(int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage(resId);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SerialPortActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * 数据读取线程
     * 持续监听串口数据
     */
    /* ************************************ START 内部类 ************************************ */
    public class ReaderThread extends Thread {
        @Override
        public void run() {
            // isInterrupted is tested only before each read, so after an interrupt the loop stops
            // once the current read returns.
            super.run();
            /** 自检 是否需要中断此线程 */
            while (!isInterrupted()) {
                /** 接受串口数据 */
                int size;
                try {
                    // A new 64-byte array on each pass lets a subclass keep the array it was given
                    // without the next read overwriting it; each callback delivers at most 64
                    // bytes.
                    byte[] buffer = new byte[64];

                    /** 获取 输入流inputStream 是否被创建 */
                    if (inputStream == null) {
                        // Ends the thread quietly if the stream was never assigned.
                        return;
                    }
                    // 读取数据到缓冲区
                    size = inputStream.read(buffer);
                    // Counts of zero or less, including -1 at end of stream, are skipped and the
                    // loop reads again.
                    if (size > 0) {
                        /** 将缓冲区数据传递给实现类 */
                        onDataReceived(buffer, size);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any read failure ends the thread for good; nothing here restarts it.
                    return;
                }
            }
        }
    }
    /* ************************************ END 内部类 ************************************ */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* *************************** START 打开SerialPort & 初始化操作 *************************** */
        // 获取应用实例
        application = (SerialApplication) getApplication();

        // The cast above requires the running Application to be a SerialApplication. err is
        // reassigned in each catch block, so the logged value names the kind of failure.
        String err = "error_configuration";
        try {
            // 1. 打开串口
            serialPort = application.openSerialPort();
            // 2. 获取输出流(发送数据)
            outputStream = serialPort.getOutputStream();
            // 3. 获取输入流(接收数据)
            inputStream = serialPort.getInputStream();
            // 4. 启动数据读取线程
            readerThread = new ReaderThread();
            // Both streams are assigned before start because the thread reads the inputStream
            // field on its first pass and would exit at once if it were null.
            readerThread.start();
            // A successful setup returns here and skips the error logging below.
            return;
        } catch (SecurityException e) {
            // 安全权限错误
            err = "error_security";
        } catch (IOException e) {
            // IO错误
            err = "error_unknown";
        } catch (InvalidParameterException e) {
            // 参数错误
            err = "error_configuration";
        }
        /* *************************** END 打开SerialPort & 初始化操作 *************************** */

        // 记录错误
        LogUtils.logDebug(err);
    }

    /**
     * 生命周期 onDestroy
     */
    @Override
    public void onDestroy() {
        // 停止读取线程
        if (readerThread != null) {
            // The interrupt comes before the port is closed, so the loop stops at its next check.
            readerThread.interrupt();
        }
        // 关闭串口
        application.closeSerialPort();
        // Only the local reference is dropped here; closeSerialPort has already cleared the
        // application's copy.
        serialPort = null;
        super.onDestroy();
    }

}
