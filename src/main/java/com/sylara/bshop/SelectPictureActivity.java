/*
 * Shows the device's MediaStore images in a four-column grid, lets the user tick several of them,
 * and passes the chosen paths and grid positions to a preview screen, to an upload screen, or back
 * to the caller as a result. onCreate builds the views and adapter, loads the intent's starting
 * selection, then asks for storage read permission and starts a background scan whose paths reach
 * the main thread through the handler. The selectedPositions set is the shared selection state:
 * the adapter's chooser callback, the starting intent and returned results all change it. Each
 * change ends in updateButtons, which enables or greys out the preview and confirm buttons.
 */
package com.sylara.bshop;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylara.bshop.adapter.MultiPictureSelectAdapter;
import com.sylara.bshop.utils.PermissionRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class SelectPictureActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 上传点击按钮 {@link UploadPictureActivity}，'选择' 按钮为1，其他为2.
     */
    public static final int SELECT = 1;

    /**
     * Read from the GO result extra in onActivityResult, where a missing extra counts as
     * GO_REFRESH; GO_FINISH and GO_UPLOAD are also sent out as the "type" extra.
     */
    public static final int GO_FINISH = 1;
    public static final int GO_UPLOAD = 2;
    public static final int GO_REFRESH = 3;

    /**
     * Key of the result extra that onActivityResult reads to pick finish, upload or refresh.
     */
    public static final String GO = "goto";

    /**
     * 为true时表示启动时传入了已选图片，选择后直接返回结果，不跳转上传页面。<br/>
     */
    private boolean hasInitialSelection;

    /**
     * Created in initView, so initData and getIntentData must run after it or they meet a null
     * adapter.
     */
    private MultiPictureSelectAdapter adapter;

    private RecyclerView pictureList;
    private View selectButton;
    private TextView previewText;
    private TextView selectText;
    private TextView numberText;

    private Context context;

    private ArrayList<String> pathList;

    /**
     * A set, so ticking the same position twice counts once; numberText shows its size.
     */
    private HashSet<Integer> selectedPositions;

    /**
     * Taken from the starting intent, 0 when absent, and forwarded unchanged with every selection.
     */
    private int orderId;

    /**
     * Comes from the starting intent or a preview result, 0 when absent, and goes to the adapter
     * and preview screen.
     */
    private int webNumber;

    /**
     * The Handler is built on the main thread during construction, so notifyDataSetChanged() runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the only one sent, by loadImages() when the scan ends, with the paths.
            if (msg.what == 1) {
                pathList.addAll((ArrayList<String>) msg.obj);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateButtons();
            }
        }
    };

    private void updateButtons() {
        // With nothing selected, or before the scan has filled pathList, both buttons stop taking
        // clicks, so preview and confirm never send an empty selection or look up a missing path.
        if (selectedPositions.isEmpty() || pathList.isEmpty()) {
            selectButton.setClickable(false);
            previewText.setClickable(false);

            numberText.setVisibility(View.INVISIBLE);
            previewText.setTextColor(getResources().getColor(R.color.color_cc));
            selectText.setTextColor(getResources().getColor(R.color.color_b4daf1));
        } else {
            selectButton.setClickable(true);
            previewText.setClickable(true);

            numberText.setVisibility(View.VISIBLE);
            numberText.setText(String.valueOf(selectedPositions.size()));
            previewText.setTextColor(getResources().getColor(R.color.color_22));
            selectText.setTextColor(getResources().getColor(R.color.color_5db5eb));
        }
    }


    /**
     * 异步加载图片
     */
    private void loadImages() {
        // The query and the file checks run off the main thread, so a large gallery does not block
        // the UI.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Cursor cursor = MediaStore.Images.Media.query(
                        getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Images.ImageColumns.DATA,
                        },
                        null,
                        MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC"
                );
                // With a null cursor no message is sent, so the grid stays empty and the buttons
                // stay disabled.
                if (cursor != null) {
                    ArrayList<String> paths = new ArrayList<>();
                    // Looked up once, outside the loop, since every row has the same column
                    // layout.
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(columnIndex);
                        File file = new File(path);
                        // Rows whose file is gone or has zero length are dropped.
                        if (!file.exists() || file.length() <= 0) {
                            continue;
                        }
                        // Collected apart from pathList, which the adapter holds; message 1 adds
                        // them on the main thread after the loop.
                        paths.add("file:///" + path);
                    }
                    cursor.close();
                    // Hands the list to the handler, whose message 1 branch appends it and
                    // refreshes the grid.
                    handler.obtainMessage(1, paths).sendToTarget();
                }
            }
        };
        thread.start();
    }

    /**
     * 选择按钮跳转
     */
    private void confirmSelection() {
        if (hasInitialSelection) {// 直接返回选择结果，不进行上传操作
            Intent data = new Intent();
            putSelectionExtras(data, GO_FINISH);
            setResult(RESULT_OK, data);
            finish();
        } else {
            // Request code 3; onActivityResult does not check request codes, so this result is
            // handled like a preview's.
            Intent intent = new Intent(context, UploadPictureActivity.class);
            putSelectionExtras(intent, GO_FINISH);
            startActivityForResult(intent, 3);
        }
    }

    /**
     * 发送枚举，选择的图片
     */
    private void putSelectionExtras(Intent intent, int type) {
        intent.putExtra("type", type);
        ArrayList<String> paths = new ArrayList<String>();
        ArrayList<Integer> list = new ArrayList<>();
        // Each position and its path go to the front of their lists together, so paths[i] always
        // matches list[i]; for positions 2 then 5 this gives list [5, 2] and paths [path5, path2].
        for (int position : selectedPositions) {
            list.add(0, position);
            paths.add(0, pathList.get(position));
        }
        intent.putStringArrayListExtra("pathList", paths);
        intent.putIntegerArrayListExtra("selectPositionList", list);
        intent.putExtra("orderId", orderId);
    }

    private void initData() {

        pathList = new ArrayList<>();
        selectedPositions = new HashSet<>();

        adapter.setData(pathList, selectedPositions);
        // Tapping a picture opens the preview; ticking it updates the shared selection.
        adapter.setListener(new MultiPictureSelectAdapter.PictureActionListener() {
            @Override
            public void onPictureClick(View view, int position) {
                Intent intent = new Intent(context, PreviewPictureActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("type", SELECT);
                intent.putExtra("web_number", webNumber);
                // Copied into a list because the intent extra needs an ArrayList, not a set.
                ArrayList<Integer> list = new ArrayList<>(selectedPositions);
                intent.putIntegerArrayListExtra("selectPositionList", list);
                startActivityForResult(intent, 2);
            }

            @Override
            public void onChooseChanged(int position, boolean chosen) {
                if (chosen) {
                    selectedPositions.add(position);
                } else {
                    // The int is boxed, so this removes the matching Integer element, not an
                    // index.
                    selectedPositions.remove(position);
                }
                updateButtons();
            }
        });

        // Must follow setData so selectedPositions exists when the intent's positions are added to
        // it.
        getIntentData();

        updateButtons();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.folder).setOnClickListener(this);
        TextView textView = (TextView) findViewById(R.id.title);
        ImageView img = (ImageView) findViewById(R.id.img_more);

        previewText = (TextView) findViewById(R.id.preview);
        previewText.setOnClickListener(this);

        selectButton = findViewById(R.id.select_btn);
        selectButton.setOnClickListener(this);
        selectText = (TextView) findViewById(R.id.select);
        numberText = (TextView) findViewById(R.id.number);

        pictureList = (RecyclerView) findViewById(R.id.picture_list);
        // Four columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 4);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        pictureList.setLayoutManager(layoutManager);

        adapter = new MultiPictureSelectAdapter(context);
        pictureList.setAdapter(adapter);
    }

    /**
     * 接受枚举
     */
    public void getIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        orderId = intent.getIntExtra("orderId", 0);
        ArrayList<Integer> list = intent.getIntegerArrayListExtra("selectPositionList");
        // Without a starting selection, webNumber and hasInitialSelection keep their defaults, so
        // confirming opens the upload screen instead of returning a result.
        if (list == null) {
            return;
        }
        selectedPositions.addAll(list);
        webNumber = intent.getIntExtra("web_number", 0);
        adapter.setSelectedPositions(list, webNumber);
        adapter.notifyDataSetChanged();
        hasInitialSelection = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results leave the current selection untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data != null) {
            // A result without the GO extra is treated as GO_REFRESH.
            int go = data.getIntExtra(GO, GO_REFRESH);
            if (go == GO_FINISH) {
                finish();
                return;
            }
            ArrayList<Integer> list = data.getIntegerArrayListExtra("selectPositionList");
            if (list == null) {
                return;
            }
            // Clearing first makes the returned list replace the selection instead of merging with
            // it; a list missing from the result leaves the selection unchanged.
            selectedPositions.clear();
            selectedPositions.addAll(list);
            // GO_UPLOAD goes straight on to confirm with the returned selection; any other value
            // refreshes the grid and buttons.
            if (go == GO_UPLOAD) {
                this.confirmSelection();
            } else {
                webNumber = data.getIntExtra("web_number", 0);
                adapter.setSelectedPositions(list, webNumber);
                adapter.notifyDataSetChanged();
                updateButtons();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.back) {
            finish();
        } else if (i == R.id.preview) {
            Intent intent = new Intent(context, PreviewPictureActivity.class);
            // Tagged GO_UPLOAD so the preview screen knows it shows only the current selection.
            putSelectionExtras(intent, GO_UPLOAD);
            intent.putExtra("web_number", webNumber);
            startActivityForResult(intent, 2);
        } else if (i == R.id.select_btn) {
            this.confirmSelection();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_picture);
        context = SelectPictureActivity.this;
        // initView creates the adapter that initData configures, so this order is required.
        this.initView();
        this.initData();

        // The storage read permission is requested on API 16 and later; below that the scan starts
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            PermissionRequest permissionRequest = PermissionRequest.with(this);
            permissionRequest.addPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionRequest.request(new PermissionRequest.Callback<PermissionRequest.PermissionResult>() {
                @Override
                public void onResult(PermissionRequest.PermissionResult permissionResult) {
                    if (permissionResult.isGranted()) {
                        loadImages();
                    } else {
                        // Without read access there is nothing to show, so the screen closes.
                        finish();
                    }
                }
            });
        } else {
            loadImages();
        }
    }
}
