/*
 * Animates a determinate progress bar that fills over GlobalData.SELF_TEST_TIME_IN_SEC seconds at
 * about 30 ticks a second, on the shared GlobalData handler. start posts a runnable that reposts
 * itself each tick, and stop only clears mShouldRun, so the loop ends on its next tick. The
 * Listener gets onStart once per loop, onProgress every tick, and onStop only when the bar
 * actually reached its maximum.
 */
package com.cymeria.mydolphin.views;

import android.view.View;
import android.widget.ProgressBar;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.GlobalData;

public class ViewSelfTestProgress {
    /**
     * A large maximum keeps the integer step fine-grained.
     */
    private static final int MAX_PROGRESS = 100000;
    private static int DEFAULT_FPS = 30;
    private int mDelayMillis, mStep;
    private ProgressBar mProgressBar;
    private View mView;
    private boolean mIsRunning, mShouldRun;
    private Listener mListener;

    private final String TAG = getClass().getName();

    public void setListener(Listener listener){
        mListener = listener;
    }

    public interface Listener {
        void onProgress(int progress);
        void onStart();
        void onStop();
    }

    public ViewSelfTestProgress(View view){
        // 1000 / 30 is integer division, giving 33 ms before rounding, so rounding changes
        // nothing. If the test time were 60 s, there would be 60000 / 33 = 1818 intervals and a
        // step of 100000 / 1818 = 55. The bar would then reach 99990 after 1818 ticks and need one
        // more tick, which ProgressBar clamps to 100000.
        mDelayMillis = (int) Math.round((double) (1000 / DEFAULT_FPS));
        int numberOfIntervals = GlobalData.SELF_TEST_TIME_IN_SEC * 1000 / mDelayMillis;
        mStep = (int) Math.round((double) (MAX_PROGRESS / numberOfIntervals));
        mIsRunning = false;
        mShouldRun = true;

        mView = view;
        mView.setVisibility(View.INVISIBLE);
        mProgressBar = view.findViewById(R.id.self_test_progressbar);
        mProgressBar.setMax(MAX_PROGRESS);
    }

    synchronized public void start(){
        mShouldRun = true;
        mView.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(0);
        // A call while running clears a pending stop() and starts the progress over, so the
        // running loop goes on.
        if(mIsRunning) return;

        if(mListener != null) mListener.onStart();

        Runnable communicationRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops when stop() cleared the flag or the bar is full; only a full bar reports
                // onStop.
                mShouldRun = mShouldRun && mProgressBar.getProgress() < MAX_PROGRESS;
                if (!mShouldRun) {
                    mIsRunning = false;
                    mView.setVisibility(View.INVISIBLE);
                    if (mProgressBar.getProgress() == MAX_PROGRESS) {
                        if(mListener!=null) {
                            mListener.onStop();
                        }
                    }
                } else {
                    mIsRunning = true;
                    mProgressBar.setProgress(mProgressBar.getProgress() + mStep);
                    if(mListener!=null){
                        mListener.onProgress(mProgressBar.getProgress());
                    }
                    GlobalData.getInstance().getHandler().postDelayed(this, mDelayMillis);
                }
            }
        };
        // Running from here on, so a second start() before the first tick adds no second loop.
        mIsRunning = true;
        GlobalData.getInstance().getHandler().post(communicationRunnable);
    }

    /**
     * Hides the view at once, but mIsRunning stays true until the next tick sees the cleared flag.
     */
    synchronized public void stop(){
        mView.setVisibility(View.INVISIBLE);
        mShouldRun = false;
    }

    public boolean isRuunning(){return mIsRunning;}
}
