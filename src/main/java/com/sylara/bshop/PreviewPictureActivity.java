/*
 * Pages through images full screen in one of two modes, chosen by the "type" extra. ADD lists the
 * device gallery and lets the user tick images, up to a total of 10 counting webNumber; DELETE
 * shows the paths passed in and removes one after a confirmation dialog. The selection is a list
 * of indices into pathList that comes in and goes back out under SELECT_POSITION_LIST. The pager
 * is only built when handler message 1 arrives after pathList is filled: from a background thread
 * in ADD mode, or at once in DELETE mode. Going back returns the selection and web_number with
 * RESULT_OK, while the select button returns the selection with a goto flag.
 */
package com.sylara.bshop;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylara.bshop.adapter.PreviewPictureAdapter;
import com.sylara.bshop.utils.DialogHelper;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;

public class PreviewPictureActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = PreviewPictureActivity.class
            .getSimpleName();


    /**
     * 上传类型 : 添加
     */
    public static final int ADD = 1;

    /**
     * 上传类型 : 删除
     */
    public static final int DELETE = 2;
    /**
     * 预览
     */
    public static final int PREVIEW = 2;

    /**
     * 图片路径列表
     */
    public static final String PATH_LIST = "pathList";

    /**
     * 图片位置
     */
    public static final String POSITION = "position";

    /**
     * 上传类型
     */
    public static final String TYPE = "type";

    /**
     * Extra key for the selected indices into pathList; it is read on start and written on every
     * exit path.
     */
    public static final String SELECT_POSITION_LIST = "selectPositionList";

    /**
     * 显示位置
     */
    private TextView positionText;

    /**
     * 已选的数字
     */
    private TextView numberText;

    /**
     * 选择
     */
    private TextView selectText;


    /**
     * 右侧按钮（选择或删除）
     */
    private ImageView rightImage;

    /**
     * 翻页控件
     */
    private ViewPager viewPager;

    /**
     * 图片路径列表
     */
    private ArrayList<String> pathList;

    /**
     * 已选的图片位置
     */
    private ArrayList<Integer> selectedPositions;

    /**
     * 当前位置
     */
    private int currentPosition;


    /**
     * Adapter
     */
    private PreviewPictureAdapter adapter;

    /**
     * 上传图片类型 1:添加图片 2删除图片
     */
    private int type;

    /**
     * 网页加载图片个数
     */
    private int webNumber;

    /**
     * 消息处理类
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        // The handler is created along with the activity on the main thread, so the gallery
        // thread's message is handled here, where views may be touched.
        @Override
        public void handleMessage(Message msg) {
            // This rebuilds the adapter over the now-filled pathList and jumps to the starting
            // page. It also calls updatePositionText first so the counter shows the full count,
            // for example "3/40".
            if (msg.what == 1) {
                updatePositionText();
                adapter = new PreviewPictureAdapter(
                        PreviewPictureActivity.this);
                adapter.setPathList(pathList);
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(currentPosition);
            }
        }
    };


    /**
     * 刷新已经选择图片数量
     */
    private void refreshSelectCount() {
        // With nothing selected, the count is hidden and neither the count nor the select text
        // responds to taps, so an upload cannot be started with an empty selection.
        if (selectedPositions.isEmpty()) {
            numberText.setVisibility(View.INVISIBLE);
            numberText.setClickable(false);
            selectText.setClickable(false);
        } else {
            numberText.setVisibility(View.VISIBLE);
            numberText.setText(String.valueOf(selectedPositions.size()));
            numberText.setClickable(true);
            selectText.setClickable(true);
        }
    }

    /**
     * 选择、取消选择或删除图片
     */
    private void onSelectToggle() {
        switch (type) {
            case ADD:
                // In ADD mode the current page's index is toggled in or out of the selection.
                if (selectedPositions.contains(currentPosition)) {
                    // This boxes the index so that ArrayList.remove(Object) removes the matching
                    // value; remove(int) would remove whatever entry sits at that index instead.
                    selectedPositions.remove(Integer.valueOf(currentPosition));
                } else {
                    // Adding is refused once the images picked here plus webNumber reach 10. For
                    // example, with webNumber 7 and 3 picked, the fourth pick only shows the
                    // toast.
                    if (selectedPositions.size() + webNumber == 10) {
                        ToastUtil.showToastWithIcon(PreviewPictureActivity.this, "请选择1-10张图片", R.mipmap.img_toest_exclamation);
                        return;
                    }
                    selectedPositions.add(currentPosition);
                }
                refreshSelectCount();
                updatePositionText();
                break;
            case DELETE:

                // In DELETE mode nothing changes until the dialog's done button calls onDone; the
                // other two buttons only dismiss the dialog.
                DialogHelper dialogHelper = new DialogHelper(this);
                final Dialog dialog = dialogHelper.createExitDialog();

                dialogHelper.getFirstText().setText("要删除这张照片吗？");
                dialogHelper.getDoneText().setText("删除");
                dialogHelper.getCancelText().setText("取消");

                dialogHelper.bindCallback(new DialogHelper.DialogCallback() {

                    @Override
                    public void onDone() {
                        // Here remove(int) drops the entry at index currentPosition, not the
                        // value. For example [0,1,2,3] with currentPosition 1 becomes [0,2,3].
                        selectedPositions.remove(currentPosition);
                        pathList.remove(currentPosition);
                        // The pager must hear of every removal, the last one too, or its next
                        // layout throws.
                        adapter.updatePosition(currentPosition);
                        // When the last image is removed the screen closes through onBackPressed,
                        // which also returns the result.
                        if (pathList.isEmpty()) {
                            dialog.dismiss();
                            onBackPressed();
                        } else {
                            updatePositionText();
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onFirstTextClick() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }
                });

                break;
        }
    }

    /**
     * 读取相册
     */
    private void loadLocalImages() {
        // The gallery query runs off the main thread; the paths are appended to pathList, and the
        // views are only updated through the handler.
        new Thread() {
            @Override
            public void run() {
                ContentResolver cr = getContentResolver();
                // Only the DATA column (the file path) is read, newest DATE_TAKEN first, so page 0
                // is the most recent photo.
                Cursor cursor = MediaStore.Images.Media.query(cr,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media.DATA}, null,
                        MediaStore.Images.Media.DATE_TAKEN + " DESC");
                if (cursor != null) {
                    int columnIndex = cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA);
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(columnIndex);
                        File file = new File(path);
                        if (file.exists() && file.length() > 0) {
                            pathList.add("file:///" + path);
                        }
                    }
                    cursor.close();
                    // If the query returns no cursor, no message is sent and the pager never gets
                    // an adapter.
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    /**
     * 更新位置
     */
    private void updatePositionText() {
        // The counter is 1-based: currentPosition + 1 is added as a number before the string join,
        // so index 0 of 12 shows "1/12".
        positionText.setText(currentPosition + 1 + "/" + pathList.size());

        // The tick icon is only switched in ADD mode; DELETE mode keeps the delete icon set in
        // initView.
        if (type == ADD) {
            if (selectedPositions.contains(currentPosition)) {
                rightImage.setImageResource(R.mipmap.btn_choose_pressed);
            } else {
                rightImage.setImageResource(R.mipmap.btn_choose);
            }
        }
    }

    private void initView() {
        positionText = (TextView) this.findViewById(R.id.position);
        rightImage = (ImageView) this.findViewById(R.id.right);
        viewPager = (ViewPager) this.findViewById(R.id.view_pager);

        // The layout depends on the type. An unknown type closes the screen and returns before the
        // page listener is added.
        switch (type) {
            case ADD:
                findViewById(R.id.add).setVisibility(View.VISIBLE);
                numberText = (TextView) this.findViewById(R.id.number);
                selectText = (TextView) this.findViewById(R.id.select);
                numberText.setOnClickListener(this);
                selectText.setOnClickListener(this);
                // This relies on onCreate having read selectedPositions before it calls initView.
                refreshSelectCount();
                break;
            case DELETE:
                findViewById(R.id.add).setVisibility(View.GONE);
                rightImage.setImageResource(R.mipmap.btn_titilebar_del);
                break;
            default:
                finish();
                return;

        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // This keeps currentPosition in step with swiping, since toggling, deleting and
                // the counter all act on it.
                currentPosition = position;
                updatePositionText();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logWarn(TAG, "requestCode:" + requestCode + "\tresultCode" + resultCode + "\ttype:" + type);
        // When the finished screen returns no data, the current selection stays as it is.
        if (data == null) {
            return;
        }

        // A result that carries no selection list closes this screen too.
        ArrayList<Integer> tempPositions = data.getIntegerArrayListExtra(SELECT_POSITION_LIST);
        if (tempPositions == null) {
            finish();
            return;
        }

        webNumber = data.getIntExtra("web_number", 0);

        // The returned list replaces the contents of the current selection, and webNumber is
        // replaced as well (0 when the result lacks it).
        selectedPositions.clear();
        selectedPositions.addAll(tempPositions);
        refreshSelectCount();
        updatePositionText();

    }

    @Override
    public void onBackPressed() {
        // Every back exit, including the one after the last deletion, returns RESULT_OK with the
        // current selection and webNumber.
        Intent data = new Intent();
        data.putExtra("web_number", webNumber);
        data.putIntegerArrayListExtra(SELECT_POSITION_LIST, selectedPositions);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            // The right button ticks or unticks the image in ADD mode and asks to delete it in
            // DELETE mode.
            case R.id.right_btn:
                onSelectToggle();
                break;
            case R.id.select:
                // Unlike going back, this result carries goto = SelectPictureActivity.GO_UPLOAD
                // and no web_number.
                Intent data = new Intent();
                data.putIntegerArrayListExtra(SELECT_POSITION_LIST, selectedPositions);
                data.putExtra("goto", SelectPictureActivity.GO_UPLOAD);
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_picture);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.right_btn).setOnClickListener(this);

        Intent intent = getIntent();

        // Both extras default to 0. A type of 0 matches neither mode, so the screen finishes.
        currentPosition = intent.getIntExtra(POSITION, 0);
        type = intent.getIntExtra(TYPE, 0);
        // The selection extra is optional; when it is absent, an empty list is used.
        selectedPositions = intent.getIntegerArrayListExtra(SELECT_POSITION_LIST);
        if (selectedPositions == null) {
            selectedPositions = new ArrayList<Integer>();
        }
        webNumber = intent.getIntExtra("web_number", 0);
        // initView needs type and selectedPositions, so it runs only after both are read.
        initView();
        switch (type) {
            case ADD:
                // ADD mode starts with an empty list that the gallery thread fills.
                pathList = new ArrayList<String>();
                loadLocalImages();
                break;
            case DELETE:
                // DELETE mode needs at least one path and otherwise closes at once.
                pathList = intent.getStringArrayListExtra(PATH_LIST);
                if (pathList == null || pathList.isEmpty()) {
                    finish();
                    return;
                }
                // When no selection is passed in, every image is selected by index; for example 3
                // paths give [0,1,2].
                if (selectedPositions.isEmpty()) {
                    for (int i = 0; i < pathList.size(); i++) {
                        selectedPositions.add(i);
                    }
                }
                // The paths are already known, so the pager setup is queued straight away and runs
                // after onCreate returns.
                handler.sendEmptyMessage(1);
                break;
            default:
                finish();
                break;
        }
    }
}
