/*
 * Response describing an image by name, size and URL.
 */
package com.sylara.bshop.bean;

import android.support.annotation.Keep;

@Keep
public class ImageBean extends BaseNetBean {
	public ImageDataBean data;

	@Keep
	public class ImageDataBean {
		public String name;
		public double size;
		public String url;
	}
}
