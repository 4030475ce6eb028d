/*
 * Common envelope for network responses: a result code, where CODE_OK (0) means success, and a
 * message. Subclasses add a typed data field.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class BaseNetBean implements Serializable {
    public static final int CODE_OK = 0;
    public static final int CODE_TICKET_EXPIRED = 2000020;
    public static final int CODE_ERROR = 500;
    public static final int CODE_PARAM_ERROR = 400;
    public int code;//网络返回码 0 为正确
    public String msg;//返回提示信息
}
