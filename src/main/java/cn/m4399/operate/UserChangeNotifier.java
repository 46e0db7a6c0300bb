/*
 * Calls a listener on the main thread whenever the SDK's current user uid changes. start builds a
 * notifier, registers it as a user observer, and dispatches the current user at once if already
 * logged in. dispatchUser drops a uid equal to the last one seen.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

public class UserChangeNotifier {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts as an empty string, so a first user whose uid is empty is never dispatched.
     */
    private final AtomicReference<String> lastUid = new AtomicReference<>("");
    private final UserListener listener;

    public interface UserListener {
        void onUserChanged(@NonNull UserModel user);
    }

    private UserChangeNotifier(@NonNull UserListener listener) {
        this.listener = listener;
    }

    private void observeUser() {
        SdkProvider.getInstance().addUserObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (arg instanceof UserModel) {
                    dispatchUser((UserModel) arg);
                }
            }
        });

        if (OperateCenter.getInstance().isLoggedIn()) {
            dispatchUser(SdkProvider.getInstance().getUser());
        }
    }

    public static void start(@NonNull UserListener listener) {
        new UserChangeNotifier(listener).observeUser();
    }

    private void dispatchUser(@NonNull UserModel user) {
        String newUid = user.uid;
        // getAndSet reads and swaps in one atomic step, so two concurrent notifications with the
        // same new uid dispatch only once.
        if (TextUtils.equals(newUid, lastUid.getAndSet(newUid))) {
            return;
        }

        // Posting to the main looper runs the listener on the main thread even when the observer
        // fires on another thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUserChanged(user);
            }
        });
    }
}
