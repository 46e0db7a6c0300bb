/*
 * Groups string error codes into sets that are queried by membership: all known codes, blocking,
 * retryable and warning. The sets are filled once in the static initializer and nothing here
 * changes them afterwards, so every lookup is a plain HashSet check.
 */
package cn.m4399.operate;

import java.util.HashSet;
import java.util.Set;

public final class GameBoxErrorCodes {
    public static final String CODE_ZERO = "0";
    public static final String CODE_39 = "39";
    public static final String CODE_54 = "54";
    public static final String CODE_55 = "55";
    public static final String CODE_77 = "77";
    public static final String CODE_126 = "126";
    public static final String CODE_136 = "136";
    public static final String CODE_160 = "160";
    public static final String CODE_222 = "222";
    public static final String CODE_161 = "161";
    public static final String CODE_162 = "162";
    public static final String CODE_163 = "163";

    /**
     * Every constant above is in this set; 0, 77, 126 and 136 belong to no other set.
     */
    private static final Set<String> allCodes = new HashSet<>();
    private static final Set<String> blockingCodes = new HashSet<>();
    private static final Set<String> retryableCodes = new HashSet<>();
    private static final Set<String> warningCodes = new HashSet<>();

    static {
        // 所有错误码
        allCodes.add(CODE_ZERO);
        allCodes.add(CODE_39);
        allCodes.add(CODE_54);
        allCodes.add(CODE_55);
        allCodes.add(CODE_77);
        allCodes.add(CODE_126);
        allCodes.add(CODE_136);
        allCodes.add(CODE_222);
        allCodes.add(CODE_160);
        allCodes.add(CODE_161);
        allCodes.add(CODE_162);
        allCodes.add(CODE_163);
        
        // 阻塞错误码
        blockingCodes.add(CODE_160);
        blockingCodes.add(CODE_222);
        blockingCodes.add(CODE_161);
        blockingCodes.add(CODE_162);
        blockingCodes.add(CODE_163);

        // 可重试错误码
        retryableCodes.add(CODE_161);
        // 161, 162 and 163 are also in the blocking set, so every retryable code here is blocking
        // too.
        retryableCodes.add(CODE_162);
        retryableCodes.add(CODE_163);

        // 警告错误码
        warningCodes.add(CODE_39);
        warningCodes.add(CODE_54);
        warningCodes.add(CODE_55);
    }

    /**
     * Checks membership only. Null or an unlisted string such as "999" returns false, and the same
     * holds for each query below.
     */
    public static boolean isBlockingCode(String code) {
        return blockingCodes.contains(code);
    }

    public static boolean isRetryableCode(String code) {
        return retryableCodes.contains(code);
    }

    public static boolean isWarningCode(String code) {
        return warningCodes.contains(code);
    }

    public static boolean isKnownCode(String code) {
        return allCodes.contains(code);
    }
}
