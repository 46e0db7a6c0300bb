/*
 * Turns the argument arrays of Player's commands into OperateCenter, LeaderboardApi, OperateApi,
 * OperateApi2 and UserSessionManager calls, and logs each result through GameActivity.hear. Two
 * static fields carry state between commands. upgrade is filled by a progress callback whenever a
 * call finishes with a PaymentInfo, and the upgrade-download and upgrade-install commands read it.
 * session is set by the listener from cloudInit and is the receiver of save, list and read.
 * Results are rendered by describe, which walks lists, PaymentInfo and public fields, so the
 * transcript shows what a game could read.
 */
package org.example.game;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.List;

import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PaymentInfo;
import cn.m4399.operate.StatusInfo;
import cn.m4399.operate.UserSessionManager;
import cn.m4399.operate.api.DataCallback;
import cn.m4399.operate.api.LeaderboardApi;
import cn.m4399.operate.api.OperateApi;
import cn.m4399.operate.api.OperateApi2;
import stub.server.UpgradeEndpoints;

/**
 * The example game's side of the upgrade, game-service and cloud-save calls: callbacks that print
 * what the game hears, and the upgrade info the game keeps between check, download and install.
 */
public final class GameServiceCalls {
    /** The upgrade info from the last checkUpgrade. */
    public static PaymentInfo upgrade;
    /** The cloud-save session of the current user. */
    public static UserSessionManager session;

    private GameServiceCalls() {
    }

    /** game-box WHICH [ARGS]: the OperateCenter.openGameBox* call named by WHICH. */
    public static void openGameBox(Activity game, String[] a) {
        OperateCenter oc = OperateCenter.getInstance();
        // a[0] picks the call. Any word not listed, such as post, falls to default and needs a
        // numeric a[1]: game-box post 12 calls openGameBoxForum(game, 12). activity needs an
        // integer id in a[1] and a name in a[2].
        switch (a[0]) {
            case "coupons": oc.openGameBox(game); break;
            case "gift": oc.openGameBoxForGame(game); break;
            case "activity": oc.openGameBoxWithId(game, Integer.parseInt(a[1]), a[2]); break;
            case "plain": oc.openGameBoxPlain(game); break;
            case "activities": oc.openGameBoxIfReady(game); break;
            case "details": oc.openGameBoxDefault(game); break;
            case "forum": oc.openGameForum(game); break;
            default: oc.openGameBoxForum(game, Integer.parseInt(a[1])); break;
        }
    }

    /** Puts a view the SDK made over the game's screen. */
    public static void show(Activity game, View view) {
        // The view is logged even when null, so an empty result shows as view: null. Only a
        // non-null view is added over the content, filling the parent both ways.
        GameActivity.hear("view: " + view);
        if (view != null) {
            game.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** achievement init|list|add|set|max SERVER ROLE [ID STEPS]: LeaderboardApi. */
    public static void achievement(String[] a) {
        // init and list take SERVER and ROLE in a[1] and a[2]. Any other first word is treated as
        // an update.
        if ("init".equals(a[0])) {
            LeaderboardApi.uploadRecord(a[1], a[2], GameServiceCalls.<Void>data("uploadRecord"));
        } else if ("list".equals(a[0])) {
            LeaderboardApi.fetchRoleRanks(a[1], a[2], GameServiceCalls.<List<cn.m4399.operate.api.RankEntry>>data("fetchRoleRanks"));
        } else {
            // Anything other than add or set means UPDATE_MAX. For example, achievement max s1 r1
            // ach7 3 updates ach7 by 3 steps in max mode.
            LeaderboardApi.UpdateType type = "add".equals(a[0]) ? LeaderboardApi.UpdateType.UPDATE_ADD
                    : "set".equals(a[0]) ? LeaderboardApi.UpdateType.UPDATE_SET : LeaderboardApi.UpdateType.UPDATE_MAX;
            LeaderboardApi.updateRankData(a[1], a[2], type, a[3], Integer.parseInt(a[4]), GameServiceCalls.<Void>data("updateRankData"));
        }
    }

    /** ranking boards | submit BOARD ROLE NAME SCORE | top BOARD FROM COUNT | around BOARD ROLE: OperateApi2. */
    public static void ranking(String[] a) {
        // Only boards, submit and top are matched by name. Any other word, such as around, runs
        // queryByPage with board a[1] and role a[2].
        if ("boards".equals(a[0])) {
            OperateApi2.queryAll(GameServiceCalls.<List<cn.m4399.operate.api.RankingInfo>>data("queryAll"));
        } else if ("submit".equals(a[0])) {
            // SCORE is parsed as a float. The second argument is 0 and the fifth is an empty
            // string.
            OperateApi2.submitFeedback(a[1], 0, a[2], a[3], "", Float.parseFloat(a[4]), GameServiceCalls.<Boolean>data("submitFeedback"));
        } else if ("top".equals(a[0])) {
            OperateApi2.queryByRange(a[1], Integer.parseInt(a[2]), Integer.parseInt(a[3]), 0,
                    GameServiceCalls.<List<cn.m4399.operate.api.RoleRank>>data("queryByRange"));
        } else {
            OperateApi2.queryByPage(a[1], 0, a[2], 0, 0, GameServiceCalls.<List<cn.m4399.operate.api.RoleRank>>data("queryByPage"));
        }
    }

    /** friends following|follower|friends|blacklist [PAGE] | search NICK | follow UID | unfollow UID | invite UID: OperateApi. */
    public static void friends(Activity game, String[] a) {
        switch (a[0]) {
            case "search": OperateApi.queryRecord(a[1], GameServiceCalls.<cn.m4399.operate.api.ApiModels>data("queryRecord")); break;
            case "follow": OperateApi.reportCrash(a[1], GameServiceCalls.<Void>data("reportCrash")); break;
            case "unfollow": OperateApi.deleteRecord(a[1], GameServiceCalls.<Void>data("deleteRecord")); break;
            case "invite": OperateApi.openGuardian(game, a[1], GameServiceCalls.<Void>data("openGuardian")); break;
            default:
                // The page lists map to 0 to 3 in the order following, follower, friends,
                // blacklist. Any other word gives -1, and PAGE defaults to 1 when absent.
                int type = java.util.Arrays.asList("following", "follower", "friends", "blacklist").indexOf(a[0]);
                OperateApi.queryRecords(type, a.length > 1 ? Integer.parseInt(a[1]) : 1,
                        GameServiceCalls.<cn.m4399.operate.api.ApiModels>data("queryRecords"));
        }
    }

    /** cloud init | save INDEX TITLE DATA | list | get INDEX: UserSessionManager. */
    public static void cloud(String[] a) {
        // cloud init must come first: save, list and read all call through session, which only the
        // cloudInit listener fills. Anything other than init, save or list is taken as get INDEX.
        switch (a[0]) {
            // The public key PEM from UpgradeEndpoints is handed over together with the session
            // listener.
            case "init": UserSessionManager.refreshUser(UpgradeEndpoints.publicKeyPem(), cloudInit()); break;
            case "save": save(Integer.parseInt(a[1]), a[2], a[3]); break;
            case "list": list(); break;
            default: read(Integer.parseInt(a[1]));
        }
    }

    /**
     * Progress callback factory for long-running calls. Its finish handler also records upgrade
     * info, so upgrade-check must run before upgrade-download or upgrade-install for those to get
     * a non-null PaymentInfo.
     */
    public static <T> ActionCallback<T> progress(final String call) {
        return new ActionCallback<T>() {
            @Override
            public void onStart() {
                GameActivity.hear(call + ".onStart()");
            }

            @Override
            public void onProgress(long... progress) {
                // The varargs values are printed as an array, e.g. onProgress([512, 2048]).
                GameActivity.hear(call + ".onProgress(" + java.util.Arrays.toString(progress) + ")");
            }

            @Override
            public void onFinished(int code, String message, T data) {
                // Only a PaymentInfo result replaces upgrade. Other results, including null, leave
                // the last one in place.
                if (data instanceof PaymentInfo) {
                    upgrade = (PaymentInfo) data;
                }
                GameActivity.hear(call + ".onFinished(" + code + ", " + message + ", " + describe(data) + ")");
            }
        };
    }

    /**
     * Generic result factory. T only has to satisfy the SDK method's signature at each call site,
     * since describe accepts any Object.
     */
    public static <T> DataCallback<T> data(final String call) {
        return new DataCallback<T>() {
            @Override
            public void onResult(int code, String msg, T data) {
                GameActivity.hear(call + ".onResult(" + code + ", " + msg + ", " + describe(data) + ")");
            }
        };
    }

    /**
     * Both onSessionChanged and onSuccess update session: the first with the new session, which
     * may be null, the second with UserSessionManager.getInstance().
     */
    public static UserSessionManager.SessionChangeListener cloudInit() {
        return new UserSessionManager.SessionChangeListener() {
            @Override
            public void onSessionChanged(UserSessionManager oldSession, UserSessionManager newSession) {
                session = newSession;
                // Logs only whether a session exists, not its contents.
                GameActivity.hear("cloud.onSessionChanged(" + (newSession != null) + ")");
            }

            @Override
            public void onFailure(int code, @NonNull String errorInfo) {
                GameActivity.hear("cloud.onFailure(" + code + ", " + errorInfo + ")");
            }

            @Override
            public void onSuccess() {
                session = UserSessionManager.getInstance();
                GameActivity.hear("cloud.onSuccess()");
            }
        };
    }

    public static void save(int index, String title, String data) {
        // Needs the session from cloud init. Index, title and data go into a StatusInfo with 0 as
        // its third value, and are written through bindAccount.
        session.bindAccount(new StatusInfo(index, title, 0, data), new UserSessionManager.SimpleResultListener() {
            @Override
            public void onFailure(int code, @NonNull String errorInfo) {
                GameActivity.hear("cloud.save.onFailure(" + code + ", " + errorInfo + ")");
            }

            @Override
            public void onSuccess() {
                GameActivity.hear("cloud.save.onSuccess()");
            }
        });
    }

    public static void read(int index) {
        session.queryAccount(index, new UserSessionManager.SingleAccountListener() {
            @Override
            public void onAccountLoaded(@NonNull StatusInfo info) {
                // The listener has two success methods; both end in the same cloud.get log line.
                onSuccess(info);
            }

            @Override
            public void onSuccess(@NonNull StatusInfo data) {
                GameActivity.hear("cloud.get.onSuccess(" + describe(data) + ")");
            }

            @Override
            public void onFailure(int code, @NonNull String errorInfo) {
                GameActivity.hear("cloud.get.onFailure(" + code + ", " + errorInfo + ")");
            }
        });
    }

    public static void list() {
        session.queryAccounts(new UserSessionManager.AccountListListener() {
            @Override
            public void onAccountsLoaded(@NonNull List<StatusInfo> configs) {
                // As in read, the list-loaded callback forwards to onSuccess, so both forms log
                // identically.
                onSuccess(configs);
            }

            @Override
            public void onSuccess(@NonNull List<StatusInfo> data) {
                GameActivity.hear("cloud.list.onSuccess(" + describe(data) + ")");
            }

            @Override
            public void onFailure(int code, @NonNull String errorInfo) {
                GameActivity.hear("cloud.list.onFailure(" + code + ", " + errorInfo + ")");
            }
        });
    }

    /** Public fields of the SDK's result objects, as the game would read them. */
    static String describe(Object data) {
        // Lists are described element by element. sb.length() > 1 means something already follows
        // the bracket, so [a, b] gets no leading comma.
        if (data instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (List<?>) data) {
                sb.append(sb.length() > 1 ? ", " : "").append(describe(o));
            }
            return sb.append("]").toString();
        }
        // PaymentInfo is read through its getters, e.g. PaymentInfo{version=v12(12), force=true,
        // apkSize=..., patch=false}.
        if (data instanceof PaymentInfo) {
            PaymentInfo info = (PaymentInfo) data;
            return "PaymentInfo{version=" + info.getVersionName() + "(" + info.getVersionCode() + "), force="
                    + info.isForceUpgrade() + ", apkSize=" + info.getApkSize() + ", patch=" + info.hasPatch() + "}";
        }
        // null and scalars go through String.valueOf, so a null result prints as null.
        if (data == null || data instanceof String || data instanceof Number || data instanceof Boolean) {
            return String.valueOf(data);
        }
        // Any other object prints as its simple class name followed by its public instance fields,
        // described recursively, e.g. Foo{a=1, b=[x]}.
        StringBuilder sb = new StringBuilder(data.getClass().getSimpleName()).append("{");
        for (java.lang.reflect.Field f : data.getClass().getFields()) {
            // Static fields, constants included, are left out.
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                try {
                    // A comma goes in only when the builder does not end in the opening brace. A
                    // field that cannot be read shows as ?.
                    sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(f.getName()).append("=")
                            .append(describe(f.get(data)));
                } catch (IllegalAccessException e) {
                    sb.append("?");
                }
            }
        }
        return sb.append("}").toString();
    }
}
