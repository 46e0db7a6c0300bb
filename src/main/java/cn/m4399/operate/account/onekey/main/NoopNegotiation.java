package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.ListResultCallback;
import cn.m4399.operate.OneKeyResult;

import java.util.List;

/**
 * Placeholder negotiation used when the caller gives none.
 */
class NoopNegotiation implements ListResultCallback {

    /**
     * Left empty on purpose: TokenExchanger checks for this type and finishes the login instead of
     * calling it.
     */
    @Override
    public void onResult(String encryptedPhone, List<OneKeyResult> accounts) {
    }
}
