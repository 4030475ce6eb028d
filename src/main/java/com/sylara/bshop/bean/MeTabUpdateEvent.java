/*
 * Immutable event carrying a message count, fixed at construction and read through getMsgCount.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

@Keep
public class MeTabUpdateEvent {

    private int count;

    public MeTabUpdateEvent(int count) {
        this.count = count;
    }

    /**
     * 获取消息的条数
     *
     * @return int 消息条数
     */
    public int getMsgCount() {
        return count;
    }

}
