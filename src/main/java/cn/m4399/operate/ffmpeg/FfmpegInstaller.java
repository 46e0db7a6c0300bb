package cn.m4399.operate.ffmpeg;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.FfmpegLoader;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

import java.util.Observable;
import java.util.Observer;

/**
 * FFmpeg binary installer
 */

public class FfmpegInstaller {
    /**
     * The install status.
     */
    private enum Status {
        /**
         * Only SUCCESS and FAILURE are terminal. Observers ignore the other two.
         */
        NOT_START, STARTED, FAILURE, SUCCESS
    }

    private final FfmpegLoader installer;
    private final StatusObservable status = new StatusObservable();

    /**
     * Loading begins as soon as the installer is constructed. install only attaches a callback to
     * the status.
     */
    public FfmpegInstaller(@NonNull Activity activity) {
        installer = new FfmpegLoader(activity, new LibLoadingCallback());
        start();
    }

    /**
     * Mark the install as started and start loading the binary.
     */
    private void start() {
        // STARTED is set before loading begins. If the loader reports a result synchronously, its
        // terminal status then comes last instead of being overwritten by STARTED.
        status.setStatus(Status.STARTED);
        installer.startLoad();
    }

    public void install(@NonNull ResultCallback<Void> callback) {
        installWithCallback(true, callback);
    }

    /**
     * Observe the install status and invoke the customized callback
     * once it succeeds or fails.
     *
     * @param autoDismiss Whether to show the loading dialog and dismiss it when done.
     * @param callback    Customized action after install status returned.
     */
    public void installWithCallback(boolean autoDismiss, @NonNull ResultCallback<Void> callback) {
        if (autoDismiss) {
            installer.showLoadingDialog();
        }

        final boolean _autoDismiss = autoDismiss;
        final ResultCallback<Void> _callback = callback;

        // addObserver immediately replays the current status. A callback attached after the load
        // has finished therefore still fires right away.
        status.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Status status = FfmpegInstaller.this.status.getStatus();
                if (status != Status.SUCCESS && status != Status.FAILURE) {
                    return;
                }
                if (_autoDismiss) {
                    installer.dismissProgressDialog();
                }
                // Observers are never removed, so any later terminal setStatus would invoke this
                // callback again.
                _callback.onResult(status == Status.SUCCESS ? Result.SUCCESS : Result.FAILURE);
            }
        });
    }

    /**
     * Registration, replay and notification share one lock. A new observer either sees the
     * terminal status in its replay or is notified of it afterwards, never neither.
     */
    private static class StatusObservable extends Observable {
        private Status status = Status.NOT_START;

        public synchronized Status getStatus() {
            return status;
        }

        @Override
        public synchronized void addObserver(Observer o) {
            super.addObserver(o);
            o.update(this, status);
        }

        public synchronized void setStatus(@NonNull Status status) {
            this.status = status;
            // notifyObservers reaches observers only after setChanged; Observable clears the flag
            // after notifying.
            setChanged();
            notifyObservers(status);
        }
    }

    // Install process callback
    private class LibLoadingCallback implements ResultCallback<Void> {
        @Override
        public void onResult(Result<Void> u) {
            // Try to update status, if there are listeners waiting for the
            // latest status, who will be notified and return S/F.
            status.setStatus(u.isSuccess() ? Status.SUCCESS : Status.FAILURE);
        }
    }
}
