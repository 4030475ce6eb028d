/*
 * Plain holder for an integral amount, its description and time, all as strings.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

@Keep
public class IntegralBean {
    public String desc;
    public String integral;
    public String time;
}
