package cn.m4399.operate;

/**
 * 回调接口
 */
public interface ResultCallback2 {

    /**
     * 返回业务信息
     * @param result 判断业务是否成功 true 成功，false 失败
     */
    void onResult(boolean result, String message);
}
