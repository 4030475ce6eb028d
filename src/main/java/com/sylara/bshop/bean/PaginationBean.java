/*
 * Paging metadata: current page, page count, page size, total item count and a timeline string.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

import java.io.Serializable;

@Keep
public class PaginationBean implements Serializable {
    public int page;//	当前页数
    public int pageCount;//	页数
    public int pageSize;//	每页条数
    public String timeline;
    public int total;//	 总条数


}
