/*
 * Keeps one serial port per application process. The port is opened lazily from values in private
 * shared preferences and the same instance is returned to every caller until closeSerialPort drops
 * it; the next openSerialPort then builds a fresh one.
 */
package app.serial2;

import android.app.Application;
import android.content.SharedPreferences;

import com.solrinex.app.activity.SerialPort;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

public class SerialApplication extends Application {
    // 应用设置
    public AppSettings settings = new AppSettings();

    // 串口实例
    public SerialPort serialPort = null;

    /**
     * 关闭串口
     */
    public void closeSerialPort() {
        if (serialPort != null) {
            serialPort.close();
            // Clearing the field makes the next openSerialPort open a new port instead of
            // returning the closed one.
            serialPort = null;
        }
    }

    /**
     * 打开串口
     * @return 串口实例
     * @throws IOException 打开失败时抛出
     */
    public SerialPort openSerialPort() throws IOException {
        // Preferences are read only on the first call, or on the first call after closeSerialPort.
        if (serialPort == null) {
            // 从偏好设置中获取串口配置
            SharedPreferences sharedPreferences =
                    getSharedPreferences("android_serialport_api.sample_preferences", MODE_PRIVATE);
            // A missing DEVICE entry yields an empty path, which is rejected below.
            String devicePath = sharedPreferences.getString("DEVICE", "");
            String baudRateStr = sharedPreferences.getString("BAUDRATE", "-1");
            // Integer.decode accepts decimal, 0x hex or leading-zero octal, so "9600" and "0x2580"
            // both give 9600; non-numeric text throws NumberFormatException here.
            int baudRate = Integer.decode(baudRateStr);

            // 参数校验
            if (devicePath.length() == 0 || baudRate == -1) {
                // Thrown before any port is built, so serialPort stays null and a later call reads
                // the preferences again.
                throw new InvalidParameterException();
            }

            // 创建串口实例
            serialPort = new SerialPort(new File(devicePath), baudRate, 0);
        }
        return serialPort;
    }
}
