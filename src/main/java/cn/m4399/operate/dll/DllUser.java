/*
 * Plain account data returned by DllImplApi.user: token, user id and user name.
 */
package cn.m4399.operate.dll;

public class DllUser {
    public String token;
    public String userId;
    public String userName;
}
