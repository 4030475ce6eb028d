/*
 * Empty marker event that carries no data, only its type.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

@Keep
public class RefreshHomeDataEvent {

}
