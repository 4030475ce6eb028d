/*
 * ViewPager adapter that shows one image per path in pathList and reuses the single ImageView left
 * by destroyItem. Each page is tagged with its position. updatePosition makes getItemPosition mark
 * the current page and its two neighbours as changed, so the pager rebuilds and reloads them.
 */
package com.sylara.bshop.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sylara.bshop.R;
import com.sylara.bshop.utils.ImageLoader;

import java.util.List;

public class PreviewPictureAdapter extends PagerAdapter {

    private Context          context;
    private List<String>     pathList;

    private ImageView        recycledView;

    /**
     * Starts at -2 so the rebuilt range, -3 to -1, matches no page until updatePosition is called.
     */
    private int              currentPosition = -2;

    public PreviewPictureAdapter(Context context) {
        this.context = context;
    }

    public void setPathList(List<String> pathList) {
        // Keeps the caller's list and does not redraw, so a notify call such as updatePosition is
        // needed before the pager sees it.
        this.pathList = pathList;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Only the last removed view is kept; a second removal before the next instantiateItem
        // replaces it.
        recycledView = (ImageView) object;
    }

    @Override
    public int getCount() {
        return pathList == null ? 0 : pathList.size();
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
    @Override
    public int getItemPosition(Object object) {
        int position = (Integer) ((View) object).getTag(R.id.tag_position);
        // After updatePosition(5), pages 4, 5 and 6 return POSITION_NONE and are rebuilt; all
        // others stay.
        if (position == currentPosition - 1 || position == currentPosition || position == currentPosition + 1) {
            return POSITION_NONE;
        } else {
            return POSITION_UNCHANGED;
        }
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = recycledView;
        if (imageView == null) {
            imageView = new ImageView(context);
        } else {
            recycledView = null;
        }
        imageView.setTag(R.id.tag_position, position);
        container.addView(imageView);
        ImageLoader.loadImage(context, pathList.get(position), imageView);
        return imageView;
    }

    public void updatePosition(int position) {
        currentPosition = position;
        notifyDataSetChanged();
    }
}
