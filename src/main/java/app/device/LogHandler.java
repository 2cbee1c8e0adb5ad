/*
 * Shows timestamped log lines in a TextView, newest first, through an Android Handler. sendLog
 * wraps the text in a Message and posts it. handleMessage then runs on the looper of the thread
 * that built the handler, so only that thread touches the view.
 */
package app.device;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LogHandler extends Handler {

    public TextView textView;
    public StringBuffer logBuffer = new StringBuffer();
    public int maxLines = 20;
    @SuppressLint("SimpleDateFormat")
    public static DateFormat timeFormat = new SimpleDateFormat("MM/dd HH:mm:ss");

    public LogHandler(TextView textView) {
        super(Looper.myLooper());
        this.textView = textView;
    }

    public LogHandler(TextView textView, int maxLines) {
        super(Looper.myLooper());
        this.textView = textView;
        this.maxLines = maxLines;
    }

    public void sendLog(String message) {
        Message msg = Message.obtain();
        msg.obj = message;
        this.sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        Date now = new Date();
        logBuffer.append(timeFormat.format(now)).append(":");
        logBuffer.append(msg.obj);
        // Builds the new text as the timestamp, ":", the message, and then at most maxLines of the
        // lines already shown, split on "\r\n". With maxLines 20 the view holds up to 21 lines,
        // and older lines drop off. logBuffer is emptied afterwards so each message starts fresh.
        String text = textView.getText().toString();
        if (text != null && !"".equals(text)) {
            String[] lines = text.split("\r\n");
            if (lines != null) {
                for (int i = 0; i < maxLines && i < lines.length; i++) {
                    logBuffer.append("\r\n");
                    logBuffer.append(lines[i]);
                }
            }
        }
        textView.setText(logBuffer.toString());
        logBuffer.setLength(0);
    }
}
