/*
 * Feeds a RecyclerView grid of pictures given as path strings, where each cell holds the picture
 * and a choose toggle. setData supplies the paths and the positions already chosen.
 * onBindViewHolder loads each picture as an 83dp square and draws the toggle from
 * selectedPositions. Both views in every cell send clicks to onClick, which reads the position
 * stored in the view's tag. It either forwards a picture click or flips the choice, reporting both
 * through PictureActionListener, and does nothing until setListener has been called.
 */
package com.sylara.bshop.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sylara.bshop.R;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.ImageLoader;
import com.sylara.bshop.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MultiPictureSelectAdapter extends RecyclerView.Adapter<MultiPictureSelectAdapter.PictureViewHolder>
        implements View.OnClickListener {

    private Context context;
    /**
     * Positions, not paths, of chosen pictures. They are held as Integer objects so onClick can
     * remove them by value.
     */
    private List<Integer> selectedPositions;
    private ArrayList<String> paths;
    private PictureActionListener listener;
    /**
     * Added to the selection size in onClick's limit check; it is 0 until setSelectedPositions
     * sets it, and setData leaves it unchanged.
     */
    private int maxCount;

    public MultiPictureSelectAdapter(Context context) {
        this.context = context;
        selectedPositions = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return paths == null ? 0 : paths.size();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.picture:
                    // The tag holds the adapter position written in onBindViewHolder.
                    listener.onPictureClick(v, (Integer) v.getTag(R.id.tag_position));
                    break;
                case R.id.choose:
                    if (v instanceof ImageView) {
                        boolean checked;
                        Integer position = (Integer) v.getTag(R.id.tag_position);
                        // A tap on an unchosen position means select, and on a chosen one means
                        // deselect.
                        checked = !selectedPositions.contains(position);
                        if (checked) {
                            // Choosing is refused once selected count plus maxCount reaches 10.
                            // For example, maxCount 3 with 7 chosen gives 10, so the toast shows
                            // and nothing changes or is reported.
                            if (selectedPositions.size() + maxCount == 10) { //不能选择超过10张照片
                                ToastUtil.showToastWithIcon(context, "请选择1-10张图片", R.mipmap.img_toest_exclamation);
                                return;
                            }
                            selectedPositions.add(position);
                            ((ImageView) v).setImageResource(R.mipmap.btn_choose_pressed);
                        } else {
                            // position is an Integer, so this is List.remove(Object), dropping
                            // that value rather than the element at that index.
                            selectedPositions.remove(position);
                            ((ImageView) v).setImageResource(R.mipmap.btn_choose);
                        }

                        // Reported only after the list and the toggle icon already match the new
                        // state.
                        listener.onChooseChanged(position, checked);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBindViewHolder(PictureViewHolder holder, int position) {
        holder.pictureView.setTag(R.id.tag_position, position);
        holder.chooseView.setTag(R.id.tag_position, position);
        // 83dp converted to pixels and used for both width and height, so the load request is
        // square.
        int imageWidth = AppUtils.dp2px(context, 83.0F);
        ImageLoader.loadImageSized(paths.get(position), holder.pictureView, imageWidth, imageWidth);
        // The toggle is redrawn from the stored selection on every bind, since recycled holders
        // keep the previous icon.
        if (selectedPositions.contains(position)) {
            holder.chooseView.setImageResource(R.mipmap.btn_choose_pressed);
        } else {
            holder.chooseView.setImageResource(R.mipmap.btn_choose);
        }
    }

    @Override
    public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for layout params but not attached, as RecyclerView expects.
        return new PictureViewHolder(LayoutInflater.from(context).inflate(R.layout.item_select_picture, parent, false));
    }

    public void setListener(PictureActionListener listener) {
        this.listener = listener;
    }

    //设置数据
    public void setData(ArrayList<String> paths, Collection<Integer> checkedPositions) {
        // Keeps the caller's list itself, not a copy, so later changes to it show up in
        // getItemCount and onBindViewHolder. Neither setter notifies the RecyclerView.
        this.paths = paths;
        selectedPositions.clear();
        selectedPositions.addAll(checkedPositions);
    }

    //设置已选的照片数量
    public void setSelectedPositions(Collection<Integer> selectedPositions, int maxCount) {
        // Replaces the selection as setData does and also sets maxCount for the limit check; a
        // null collection throws in addAll.
        this.maxCount = maxCount;
        this.selectedPositions.clear();
        this.selectedPositions.addAll(selectedPositions);
    }

    class PictureViewHolder extends RecyclerView.ViewHolder {
        public ImageView pictureView;
        public ImageView chooseView;

        public PictureViewHolder(View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(R.id.picture);
            chooseView = (ImageView) itemView.findViewById(R.id.choose);
            // Listeners are attached once per holder, not per bind, which is why the current
            // position has to travel in the view tag.
            pictureView.setOnClickListener(MultiPictureSelectAdapter.this);
            chooseView.setOnClickListener(MultiPictureSelectAdapter.this);
        }
    }

    /**
     * onPictureClick receives the tapped picture view; onChooseChanged receives the position and
     * true when it became chosen, false when it was cleared.
     */
    public interface PictureActionListener {
        void onPictureClick(View clickedView, int position);

        void onChooseChanged(int position, boolean checked);
    }
}
