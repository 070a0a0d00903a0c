package com.seltarex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

import com.seltarex.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Stays disabled while counting down, shows the remaining seconds, then restores its label and
 * enables itself.
 */
public class DisabledCountdownButton extends Button implements Handler.Callback {
    private Timer timer;
    private Handler handler;
    private int seconds = 5;
    private boolean autoload = false;
    private String text;

    public DisabledCountdownButton(Context context) {
        super(context);

        initView(context);
    }

    public DisabledCountdownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The XML text is kept as the label restored at the end. The one-argument constructor
        // leaves it null.
        text = getText().toString();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DisabledCountdownButton);
        autoload = a.getBoolean(R.styleable.DisabledCountdownButton_autoload, autoload);
        seconds = a.getInt(R.styleable.DisabledCountdownButton_seconds, seconds);
        a.recycle();

        initView(context);
    }

    private void initView(Context context) {
        handler = new Handler(this);
        setEnabled(false);
        timer = new Timer();
    }

    /**
     * A cancelled Timer cannot schedule again, so a fresh one replaces it.
     */
    private void clearTimer() {
        timer.cancel();
        timer = new Timer();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoload) {
            start(seconds);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // No ticks off the screen; with autoload, attaching again resumes the countdown.
        stop();
    }

    private TimerTask createTimertask() {
        return new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer thread; the handler moves the UI update to the thread that
                // created it.
                seconds--;
                handler.sendEmptyMessage(0);
            }
        };
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (seconds < 1) {
            super.setText(text);
            setEnabled(true);
            clearTimer();
        } else {
            // super is used because this class's setText(String) only stores the label.
            super.setText(String.valueOf(seconds));
        }
        return true;
    }

    /**
     * Disable the button and start the timer at seconds.
     *
     * @param seconds The seconds on which the button get enabled again.
     */
    public void start(int seconds) {
        setEnabled(false);
        // The first tick runs immediately and decrements. So start(5) shows 5 right away, then 4
        // through 1, and enables on the sixth tick, about 5 seconds later.
        this.seconds = seconds + 1;
        clearTimer();
        timer.schedule(createTimertask(), 0, 1000);
    }

    /**
     * Disable the button and continue the countdown from the current value.
     */
    public void restart() {
        // Nothing is added here, so the immediate first tick already lowers the current value.
        setEnabled(false);
        clearTimer();
        timer.schedule(createTimertask(), 0, 1000);
    }

    public void stop() {
        clearTimer();
    }

    /**
     * Use this method to set the buttontext so that you can switch between the timer-values and the given text.
     */
    public void setText(String text) {
        // Only stores the label, shown when the countdown ends. Calls with another CharSequence
        // type reach TextView.setText instead.
        this.text = text;
    }
}
