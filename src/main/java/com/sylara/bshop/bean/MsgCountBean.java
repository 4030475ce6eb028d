/*
 * Response with a message count and a timeline value stored as a long.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

@Keep
public class MsgCountBean extends BaseNetBean {
    public MsgCount data;

    @Keep
    public class MsgCount {
        /**
         * 消息数量
         */
        public int msgCount;
        /**
         * 时间戳
         */
        public long timeline;
    }
}
