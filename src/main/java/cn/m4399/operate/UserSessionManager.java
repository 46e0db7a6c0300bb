package cn.m4399.operate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.service.archive.ApiCloudArchive;

import java.util.List;

/**
 * Manage user account operations.
 */
public class UserSessionManager {
    private static UserSessionManager instance;
    private static final ApiCloudArchive archive = new ApiCloudArchive();
    private final StringTriple session;

    private UserSessionManager() {
        UserModel account = SdkProvider.getInstance().getUser();
        session = new StringTriple(account.uid, account.state, account.level);
    }

    @Nullable
    private static UserSessionManager createIfLoggedIn() {
        return SdkProvider.getInstance().isUserValid() ? new UserSessionManager() : null;
    }

    /**
     * Get the cached session, or a new one for the current user.
     *
     * @return the user archive session
     */
    @NonNull
    public static UserSessionManager getInstance() {
        return instance == null ? new UserSessionManager() : instance;
    }

    /**
     * Initialize the archive for a user.
     *
     * @param user     The user to load.
     * @param listener Receives the results and the session change.
     */
    public static void refreshUser(@NonNull String user, @Nullable final SessionChangeListener listener) {
        archive.initCloudArchive(user, listener, listener, new ApiCloudArchive.OnUserChangedListener() {
            @Override
            public void onUserChanged() {
                UserSessionManager last = instance;
                instance = createIfLoggedIn();
                if (listener != null) {
                    listener.onSessionChanged(last, instance);
                }
            }
        });
    }

    public static boolean isLoggedIn() {
        return archive.isReady();
    }

    /**
     * Get a user account by request type.
     *
     * @param requestType The request type
     * @param listener    Receives the result
     */
    public void queryAccount(int requestType, @Nullable SingleAccountListener listener) {
        archive.getArchive(this.session, requestType, listener, listener);
    }

    /**
     * Get all account details.
     *
     * @param listener Receives the result
     */
    public void queryAccounts(@Nullable AccountListListener listener) {
        archive.listArchives(this.session, listener, listener);
    }

    /**
     * Submit account information.
     *
     * @param modification The information to submit
     * @param listener     Receives the result
     */
    public void bindAccount(@NonNull StatusInfo modification, @Nullable SimpleResultListener listener) {
        archive.submitArchive(this.session, modification, listener, listener);
    }

    public interface SessionChangeListener
            extends ApiCloudArchive.OnSuccessNoDataListener, ApiCloudArchive.OnFailureListener {
        /**
         * Called when the user session changes.
         *
         * @param oldSession Previous session
         * @param newSession New session
         */
        void onSessionChanged(@Nullable UserSessionManager oldSession,
                              @Nullable UserSessionManager newSession);

        @Override
        void onFailure(int code, @NonNull String errorInfo);

        @Override
        void onSuccess();
    }

    public interface SimpleResultListener
            extends ApiCloudArchive.OnSuccessNoDataListener, ApiCloudArchive.OnFailureListener {
        @Override
        void onFailure(int code, @NonNull String errorInfo);

        @Override
        void onSuccess();
    }

    public interface SingleAccountListener
            extends ApiCloudArchive.OnSuccessHaveDataListener<StatusInfo>,
            ApiCloudArchive.OnFailureListener {
        /**
         * @param info user info.
         */
        void onAccountLoaded(@NonNull StatusInfo info);

        @Override
        void onFailure(int code, @NonNull String errorInfo);
    }

    public interface AccountListListener
            extends ApiCloudArchive.OnSuccessHaveDataListener<List<StatusInfo>>,
            ApiCloudArchive.OnFailureListener {
        /**
         * @param configs The accounts
         */
        void onAccountsLoaded(@NonNull List<StatusInfo> configs);

        @Override
        void onFailure(int code, @NonNull String errorInfo);
    }

}
