/*
 * Public entry point for cloud archives that runs each operation on a background thread pool and
 * delivers results on the main thread. Each public method submits a task that calls
 * CloudArchiveService. A return value goes to the success listener through the main-thread
 * Handler. Any exception is logged and turned into a failure code for the failure listener. The
 * service rejects get, save and list calls until init has succeeded, so initCloudArchive has to
 * complete first. Every listener is optional, and a null listener simply means nothing is posted
 * for that outcome.
 */
package cn.m4399.operate.service.archive;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.GameService;
import cn.m4399.operate.StatusInfo;
import cn.m4399.operate.StringTriple;
import cn.m4399.operate.UserChangeNotifier;
import cn.m4399.operate.provider.OperateCode;
import cn.m4399.operate.provider.UserModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 云存档，对外接口
 *
 * 用于处理外部发起的调用，为其提供异步任务执行环境，反馈执行结果等
 */
public class ApiCloudArchive {

    /**
     * Static, so all instances share one unbounded cached pool. Tasks submitted back to back can
     * run at the same time and finish in any order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every listener runs on the UI thread, never on the pool thread
     * that did the work.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each facade owns its own service, so the initialized state and isReady apply to this
     * instance only.
     */
    private final CloudArchiveService service;

    /**
     * 实例化 API 接口门面
     */
    public ApiCloudArchive() {
        service = new CloudArchiveService();
    }

    private void postFailure(final @Nullable OnFailureListener listener, final int code, final @Nullable String message) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The string concatenation makes sure the listener never gets null: a null
                    // message arrives as the text "null".
                    listener.onFailure(code, "" + message);
                }
            });
        }
    }

    private void failWithException(final @Nullable OnFailureListener listener, @NonNull Exception e) {
        if (listener != null) {
            // A CloudArchiveException is reported as code 3 and any other exception as 5,
            // including IllegalStateException, IllegalArgumentException, IOException and
            // JSONException. The server's own code in the exception is not passed on, only the
            // message.
            postFailure(listener,
                    (e instanceof CloudArchiveException) ? 3 : 5,
                    e.getMessage()
            );
        }
    }

    private <T> void postSuccessWithData(final @Nullable OnSuccessHaveDataListener<T> listener, final @NonNull T data) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(data);
                }
            });
        }
    }

    private void postSuccess(final @Nullable OnSuccessNoDataListener listener) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    private void notifyUserChanged(@Nullable final OnUserChangedListener listener) {
        if (listener != null) {
            UserChangeNotifier.start(new UserChangeNotifier.UserListener() {
                @Override
                public void onUserChanged(@NonNull UserModel user) {
                    listener.onUserChanged();
                }
            });
        }
    }

    /**
     * 获取用户的游戏存档。
     *
     * @param user           由三元组描述的用户
     * @param index          存档槽位编号
     * @param successListener 获取成功的回调
     * @param failureListener 获取失败的回调
     */
    public void getArchive(final @NonNull StringTriple user,
                           final int index,
                           @Nullable final OnSuccessHaveDataListener<StatusInfo> successListener,
                           @Nullable final OnFailureListener failureListener) {
        // Returns right away; the service call, which blocks on network I/O, runs on a pool
        // thread.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Success is posted only if the service call returns without throwing, so each
                    // call ends in at most one of the two listeners.
                    StatusInfo statusInfo = service.getArchive(user, index);
                    postSuccessWithData(successListener, statusInfo);
                } catch (Exception e) {
                    GameService.LOG.error("get archive failed", e);
                    failWithException(failureListener, e);
                }
            }
        });
    }

    /**
     * 保存或者更新用户的游戏存档。
     *
     * @param user 由三元组描述的用户
     * @param statusInfo 要提交到更新的存档
     * @param successListener 提交成功的回调
     * @param failureListener 提交失败的回调
     */
    public void submitArchive(final @NonNull StringTriple user,
                              final @NonNull StatusInfo statusInfo,
                              @Nullable final OnSuccessNoDataListener successListener,
                              @Nullable final OnFailureListener failureListener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    service.saveArchive(user, statusInfo);
                    postSuccess(successListener);
                } catch (Exception e) {
                    GameService.LOG.error("submit archive failed", e);
                    failWithException(failureListener, e);
                }
            }
        });
    }

    /**
     * 列出用户的游戏存档。
     *
     * @param user 由三元组描述的用户
     * @param successListener 获取成功的回调
     * @param failureListener 获取失败的回调
     */
    public void listArchives(final @NonNull StringTriple user,
                             final @Nullable OnSuccessHaveDataListener<List<StatusInfo>> successListener,
                             final @Nullable OnFailureListener failureListener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The list can be empty, and an empty list is still delivered as a success.
                    List<StatusInfo> archives = service.listArchives(user);
                    postSuccessWithData(successListener, archives);
                } catch (Exception e) {
                    GameService.LOG.error("submit archive failed", e);
                    failWithException(failureListener, e);
                }
            }
        });
    }

    /**
     * Init cloud archive.
     *
     * @param publicKey The public key to verify the response.
     *
     * @param successListener success callback
     * @param failureListener failure callback
     * @param userListener user change callback
     */
    public void initCloudArchive(final @NonNull String publicKey,
                                 final @Nullable OnSuccessNoDataListener successListener,
                                 final @Nullable OnFailureListener failureListener,
                                 final @Nullable OnUserChangedListener userListener) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // A second init on the same instance throws, so it ends in a failure callback
                    // and not a silent success.
                    service.init(publicKey);
                    postSuccess(successListener);
                    // Listening for user changes starts only after init succeeds, and only after
                    // the success callback is queued; a failed init never registers the user
                    // listener.
                    notifyUserChanged(userListener);
                } catch (Exception e) {
                    GameService.LOG.error("cloud archive init failed", e);
                    failWithException(failureListener, e);
                }
            }
        });
    }

    /**
     * 云存档是否就绪。
     *
     * @return 就绪返回 true，否则 false
     */
    public boolean isReady() {
        // Reads the service's flag without waiting for work in progress, so it can still be false
        // while an init task is queued or running.
        return service.isInited();
    }

    @Keep
    public interface OnSuccessHaveDataListener<T> {
        void onSuccess(@NonNull T data);
    }

    @Keep
    public interface OnSuccessNoDataListener {
        void onSuccess();
    }

    @Keep
    public interface OnFailureListener extends OperateCode {
        /**
         * Failure callback.
         *
         * @param code error code
         * @param msg  error message
         */
        void onFailure(int code, @NonNull String msg);
    }

    /**
     * 用户改变的回调
     */
    @Keep
    public interface OnUserChangedListener {
        void onUserChanged();
    }
}
