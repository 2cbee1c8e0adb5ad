package app.device;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows a rolling log in a TextView, with the newest entry on top.
 */
public final class LogHandler extends Handler {

    public TextView textView;
    public StringBuffer logBuffer = new StringBuffer();
    public int maxLines = 20;
    @SuppressLint("SimpleDateFormat")
    public static DateFormat timeFormat = new SimpleDateFormat("MM/dd HH:mm:ss");

    public LogHandler(TextView tv) {
        // Messages run on the looper of the constructing thread, so build this on the thread
        // owning the TextView. sendLog may then be called from any thread.
        super(Looper.myLooper());
        textView = tv;
    }

    public LogHandler(TextView tv, int maxLines) {
        super(Looper.myLooper());
        textView = tv;
        this.maxLines = maxLines;
    }

    public void sendLog(String str) {
        Message msg = Message.obtain();
        msg.obj = str;
        this.sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        Date now = new Date();
        logBuffer.append(timeFormat.format(now)).append(":");
        logBuffer.append(msg.obj);
        String text = textView.getText().toString();
        if (text != null && !"".equals(text)) {
            String[] strs = text.split("\r\n");
            if (strs != null) {
                // Keeps at most maxLines older lines under the new one. With the default of 20,
                // the view shows up to 21 lines.
                for (int i = 0; i < maxLines && i < strs.length; i++) {
                    logBuffer.append("\r\n");
                    logBuffer.append(strs[i]);
                }
            }
        }
        textView.setText(logBuffer.toString());
        logBuffer.setLength(0);
    }
}
