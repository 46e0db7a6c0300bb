/*
 * Receives an access code and a list of one-key login results.
 */
package cn.m4399.operate;

import java.util.List;

public interface ListResultCallback {
    void onResult(String accessCode, List<OneKeyResult> results);
}
