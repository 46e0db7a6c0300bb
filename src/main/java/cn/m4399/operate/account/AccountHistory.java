/*
 * Keeps a most-recent-first, comma-separated list of up to five usernames in the history_accounts
 * preference store under one key.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.support.persist.PropsStore;

class AccountHistory {
    private final static String HISTORY_PREF = "history_accounts";
    private final static String ACCOUNTS_KEY = "accounts";
    /**
     * Total entries kept, counting the newly saved name.
     */
    private final static int MAX_HISTORY = 5;

    static String getHistoryAccounts() {
        // Returns the raw comma-joined string, or "" when nothing has been saved.
        return PropsStore.open(HISTORY_PREF).getString(ACCOUNTS_KEY, "");
    }

    // not thread safe
    static void saveHistoryAccount(String username) {
        PropsStore pref = PropsStore.open(HISTORY_PREF);
        String oldAccountString = pref.getString(ACCOUNTS_KEY, "");

        if (oldAccountString == null) {
            pref.put(ACCOUNTS_KEY, username);
            return;
        }

        // The new name goes first and old entries follow in their stored order, skipping copies of
        // the new name and empty pieces, until four older names are kept. Saving "c" over
        // "a,b,c,d,e" gives "c,a,b,d,e"; saving "f" gives "f,a,b,c,d".
        String[] accountArray = oldAccountString.split(",");
        StringBuilder accounts = new StringBuilder(username);
        int num = 0;
        for (String account : accountArray) {
            if (username.equals(account) || account.isEmpty()) {
                continue;
            }
            // Checked before appending, so at most MAX_HISTORY - 1 old names follow the new one.
            if (num >= MAX_HISTORY - 1) {
                break;
            }
            accounts.append(",").append(account);
            num++;
        }

        pref.put(ACCOUNTS_KEY, accounts.toString()).save();
    }
}
