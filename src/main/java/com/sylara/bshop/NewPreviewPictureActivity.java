/*
 * Shows images full screen in a pager, in one of two modes chosen by the TYPE extra. In ADD mode a
 * worker thread loads every non-empty gallery image, newest first, and the user toggles the
 * current image as selected; a new selection is refused when the selected count plus webNumber
 * already equals one. In DELETE mode the pager shows the paths passed in PATH_LIST and removes the
 * current one after a confirm dialog. In both modes currentPosition follows the pager, and back
 * returns selectedPositions and web_number as the result, while the select text returns the
 * positions with a goto extra instead. Message 1 on the handler is where the adapter gets built,
 * posted after gallery loading or directly in DELETE mode.
 */
package com.sylara.bshop;

import android.app.Dialog;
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

public class NewPreviewPictureActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = NewPreviewPictureActivity.class.getSimpleName();

    /**
     * 传递进来第几张图片
     */
    public static final String POSITION = "position";
    /**
     * 类型
     */
    public static final String TYPE = "type";
    /**
     * 添加
     */
    public static final int ADD = 1;
    /**
     * 删除
     */
    public static final int DELETE = 2;
    /**
     * 预览
     */
    public static final int PREVIEW = 2;
    /**
     * 传递进来的文件列表
     */
    public static final String PATH_LIST = "pathList";

    /**
     * 回传选择的位置集合
     */
    public static final String SELECT_POSITION_LIST = "selectPositionList";

    /**
     * 当前页面的类型
     */
    private int pickType;

    /**
     * 当前图片的位置
     */
    private int currentPosition;

    /**
     * 图片的地址列表
     */
    private ArrayList<String> pathList;

    /**
     * 已选择的位置列表
     */
    private ArrayList<Integer> selectedPositions;

    private ViewPager viewPager;
    private PreviewPictureAdapter previewAdapter;
    private TextView positionText;
    private ImageView chooseIcon;
    private TextView numberText;
    private TextView selectText;
    /**
     * Created during construction on the main thread, so handleMessage runs there and can touch
     * views even when the gallery thread posts the message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message builds a new adapter over pathList and restores currentPosition;
            // updatePageInfo runs first so the counter shows the loaded total.
            if (msg.what == 1) {
                updatePageInfo();
                previewAdapter = new PreviewPictureAdapter(NewPreviewPictureActivity.this);
                previewAdapter.setPathList(pathList);
                viewPager.setAdapter(previewAdapter);
                viewPager.setCurrentItem(currentPosition);
            }
        }
    };
    /**
     * The count received and returned under the web_number extra; in ADD mode it is added to the
     * selected count for the one-image limit.
     */
    private int webNumber;

    /**
     * 更新选择按钮
     */
    private void updateSelectionUi() {
        // With nothing selected the count badge hides and neither text reacts to clicks; otherwise
        // the badge shows the count, for example "1".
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
     * 上传或删除图片时弹弹框
     */
    private void onChooseClick() {
        switch (pickType) {
            case ADD:
                // 已选中则取消选择
                if (selectedPositions.contains(currentPosition)) {
                    // Integer.valueOf makes this remove(Object), which drops the position value;
                    // with [5] and current position 5, remove(5) by index would instead go out of
                    // bounds.
                    selectedPositions.remove(Integer.valueOf(currentPosition));
                } else {
                    // 已选图片与网络图片合计只能是1张
                    if (selectedPositions.size() + webNumber == 1) {
                        ToastUtil.showToastWithIcon(this, "只能选择1张图片", R.mipmap.img_toest_exclamation);
                        return;
                    }
                    selectedPositions.add(currentPosition);
                }
                updateSelectionUi();
                updatePageInfo();
                break;
            case DELETE:
                // The dialog's texts are set after it is created, through the helper's views.
                DialogHelper helper = new DialogHelper(this);
                final Dialog exitDialog = helper.createExitDialog();
                helper.getFirstText().setText("要删除这张照片吗？");
                helper.getDoneText().setText("删除");
                helper.getCancelText().setText("取消");
                helper.bindCallback(new DialogHelper.DialogCallback() {
                    @Override
                    public void onDone() {
                        selectedPositions.remove(currentPosition);
                        // Removes the current path by index, shifting the later paths down by one.
                        pathList.remove(currentPosition);
                        // The pager must hear of every removal, the last one too, or its next
                        // layout throws.
                        previewAdapter.updatePosition(currentPosition);
                        // Emptying the list dismisses the dialog before leaving through
                        // onBackPressed, so the dialog does not outlive the activity and the
                        // caller still gets the result.
                        if (pathList.isEmpty()) {
                            exitDialog.dismiss();
                            onBackPressed();
                        } else {
                            updatePageInfo();
                            exitDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFirstTextClick() {
                        exitDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        exitDialog.dismiss();
                    }
                });
                break;
        }
    }

    /**
     * 打开相册时加载图片
     */
    private void loadGalleryImages() {
        new Thread() {
            @Override
            public void run() {
                Cursor cursor = MediaStore.Images.Media.query(getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media.DATA}, null, "datetaken DESC");
                // A null cursor means message 1 is never sent, and the pager stays without an
                // adapter.
                if (cursor != null) {
                    int pathIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(pathIdx);
                        File file = new File(path);
                        if (file.exists() && file.length() > 0) {
                            pathList.add("file:///" + path);
                        }
                    }
                    // The cursor is closed before the main thread is told to build the adapter.
                    cursor.close();
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    /**
     * 更新页面文字等信息
     */
    private void updatePageInfo() {
        // The counter is one-based: position 0 of 12 images shows "1/12".
        positionText.setText((currentPosition + 1) + "/" + pathList.size());
        // Only ADD mode swaps the check icon; in DELETE mode the delete icon set in initView
        // stays.
        if (pickType == ADD) {
            if (selectedPositions.contains(currentPosition)) {
                chooseIcon.setImageResource(R.mipmap.btn_choose_pressed);
            } else {
                chooseIcon.setImageResource(R.mipmap.btn_choose);
            }
        }
    }

    /**
     * 布局初始化
     */
    private void initView() {
        positionText = (TextView) findViewById(R.id.position);
        chooseIcon = (ImageView) findViewById(R.id.right);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // numberText and selectText are looked up only in the ADD branch, so updateSelectionUi
        // depends on being in ADD mode.
        switch (pickType) {
            case ADD:
                findViewById(R.id.add).setVisibility(View.VISIBLE);
                numberText = (TextView) findViewById(R.id.number);
                selectText = (TextView) findViewById(R.id.select);
                numberText.setOnClickListener(this);
                selectText.setOnClickListener(this);
                selectText.setVisibility(View.INVISIBLE);
                updateSelectionUi();
                break;

            case DELETE:
                findViewById(R.id.add).setVisibility(View.GONE);
                chooseIcon.setImageResource(R.mipmap.btn_titilebar_del);
                break;

            // An unknown type finishes at once and returns before the page listener is attached.
            default:
                finish();
                return;
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentPosition in step with swipes, which choose and delete both act on.
                currentPosition = position;
                updatePageInfo();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logWarn(TAG, "requestCode:" + requestCode + "\tresultCode" + resultCode + "\ttype:" + pickType);
        // Without data the state stays as it is; data without the position list finishes this
        // screen; otherwise the returned selection and web_number replace the current ones.
        if (data == null) {
            return;
        }
        ArrayList<Integer> list = data.getIntegerArrayListExtra(SELECT_POSITION_LIST);
        if (list == null) {
            finish();
            return;
        } else {
            webNumber = data.getIntExtra("web_number", 0);
            selectedPositions.clear();
            selectedPositions.addAll(list);
            updateSelectionUi();
            updatePageInfo();
        }
    }

    @Override
    public void onBackPressed() {
        // Every exit through back returns RESULT_OK with the current selection and web_number,
        // including after the last image is deleted.
        Intent intent = new Intent();
        intent.putExtra("web_number", webNumber);
        intent.putIntegerArrayListExtra(SELECT_POSITION_LIST, selectedPositions);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.right_btn:
                onChooseClick();
                break;
            case R.id.select:
                // The select text returns the positions with goto set to PREVIEW; finish() skips
                // onBackPressed, so web_number is not added here.
                Intent intent = new Intent();
                intent.putIntegerArrayListExtra(SELECT_POSITION_LIST, selectedPositions);
                intent.putExtra("goto", PREVIEW);
                setResult(RESULT_OK, intent);
                finish();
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
        // Both extras default to 0, and a TYPE of 0 matches no mode.
        currentPosition = intent.getIntExtra(POSITION, 0);
        pickType = intent.getIntExtra(TYPE, 0);
        // A missing list becomes an empty one; initView below needs it set because it calls
        // updateSelectionUi.
        selectedPositions = intent.getIntegerArrayListExtra(SELECT_POSITION_LIST);
        if (selectedPositions == null) {
            selectedPositions = new ArrayList<Integer>();
        }
        webNumber = intent.getIntExtra("web_number", 0);
        initView();
        switch (pickType) {
            //相册
            case ADD:
                // ADD mode starts with an empty list that the gallery thread fills.
                pathList = new ArrayList<String>();
                loadGalleryImages();
                break;
            case DELETE:
                pathList = intent.getStringArrayListExtra(PATH_LIST);
                if (pathList == null ||
                        pathList.isEmpty()) {
                    finish();
                } else {

                    // With no incoming selection every path starts selected; three paths give [0,
                    // 1, 2].
                    if (selectedPositions.isEmpty()) {
                        for (int i = 0; i < pathList.size(); i++) {
                            selectedPositions.add(i);
                        }
                    }
                    // Posted from the main thread, so the adapter is built only after onCreate
                    // returns.
                    handler.sendEmptyMessage(1);
                }
                break;
            default:
                finish();
                break;
        }

    }

}
