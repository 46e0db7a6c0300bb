package cn.m4399.operate;

/**
 * Action name strings, grouped by the FV_ and TX_ prefixes; the START and END constants come in
 * pairs.
 */
public interface ActionKeys {

    String FV_NEW_ORDER = "action_fv_new_order";
    String FV_CHECK_START = "action_fv_check_start";
    String FV_CHECK_END = "action_fv_check_end";
    String FV_FETCH_START = "action_fv_fetch_start";
    String FV_FETCH_END = "action_fv_fetch_end";

    String TX_INIT = "action_tx_init";
    String TX_LOGIN = "action_tx_login";
    String TX_OPEN_CAMERA = "action_tx_open_camera";
    String TX_FV_START = "action_tx_fv_start";
    String TX_FV_END = "action_tx_fv_end";
}
