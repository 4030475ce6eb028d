/*
 * Shows the device's images in a four-column grid and lets the user tick some of them. The choice
 * goes back to the caller as result extras or on to an upload screen. onCreate builds the views,
 * then the data and adapter, then asks for storage read permission. Once that is granted, a
 * background thread reads image paths from MediaStore and posts them to the main-thread handler,
 * which appends them to the list the adapter was given. Ticks are kept as positions into that path
 * list, and every change reruns updateButtons, while preview and upload screens report back
 * through onActivityResult.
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
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylara.bshop.adapter.SinglePictureSelectAdapter;
import com.sylara.bshop.utils.PermissionRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class NewSelectPictureActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private ArrayList<String> imagePaths;

    private SinglePictureSelectAdapter adapter;
    /**
     * Indexes into imagePaths, not paths, so they only make sense once the scan has filled that
     * list in the same order.
     */
    private HashSet<Integer> selectedPositions;

    private TextView previewButton;
    private View selectButton;
    private TextView selectLabel;
    private TextView numberLabel;
    private RecyclerView pictureList;
    /**
     * Passed along to the preview screen and the adapter; it is only read from an intent, never
     * computed here.
     */
    private int webNumber;
    /**
     * True only when the launching intent carried a selectPositionList; it makes finishing a
     * selection return a result instead of opening the upload screen.
     */
    private boolean fromIntentSelection;

    public static final int RC_CODE_SELECT_PHOTO = 0x6F;

    /**
     * Extra key that returning screens use to tell onActivityResult what to do next; the GO_
     * values are also reused as request codes.
     */
    public static final String GO = "goto";

    public static final int GO_FINISH = 1;

    public static final int GO_UPLOAD = 2;

    public static final int GO_REFRESH = 3;

    /**
     * Sent as the type extra; it equals GO_FINISH numerically, but the two are read from different
     * extras.
     */
    public static final int SELECT = 1;

    /**
     * Created on the thread that builds the activity, so handleMessage runs there. The loader
     * thread posts message 1 with the paths here instead of touching the adapter's list itself.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The adapter check drops a message that arrives before initView has created the
            // adapter.
            if (msg.what == 1 && adapter != null) {
                imagePaths.addAll((ArrayList<String>) msg.obj);
                adapter.notifyDataSetChanged();
                updateButtons();
            }
        }
    };
    /**
     * Taken from the launching intent (0 if absent) and copied into every outgoing selection
     * intent.
     */
    private int orderId;

    /**
     * An empty selection makes preview and select unclickable and hides the count, as does an
     * unfinished scan. This keeps both actions from running with nothing chosen or no paths.
     */
    private void updateButtons() {
        if (selectedPositions.isEmpty() || imagePaths.isEmpty()) {
            selectButton.setClickable(false);
            previewButton.setClickable(false);
            numberLabel.setVisibility(View.INVISIBLE);
            previewButton.setTextColor(getResources().getColor(R.color.color_cc));
            selectLabel.setTextColor(getResources().getColor(R.color.color_b4daf1));
        } else {
            selectButton.setClickable(true);
            previewButton.setClickable(true);
            numberLabel.setVisibility(View.VISIBLE);
            numberLabel.setText(String.valueOf(selectedPositions.size()));
            previewButton.setTextColor(getResources().getColor(R.color.color_22));
            selectLabel.setTextColor(getResources().getColor(R.color.color_5db5eb));
        }
    }

    private void loadImages() {
        new Thread() {
            public void run() {
                // Only the file path column is read, newest first by DATE_TAKEN, so position 0 is
                // the latest photo.
                Cursor cursor = MediaStore.Images.Media.query(getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, null,
                        MediaStore.Images.Media.DATE_TAKEN + " DESC");
                if (cursor != null) {
                    ArrayList<String> paths = new ArrayList<String>();
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // This runs off the main thread, so it fills its own list, not the one the
                    // adapter was given. Files that are missing or zero-length are skipped.
                    while (cursor.moveToNext()) {
                        String filePath = cursor.getString(columnIndex);
                        File file = new File(filePath);
                        if (file.exists() && file.length() > 0) {
                            paths.add(filePath);
                        }
                    }
                    cursor.close();
                    // Message code 1 matches the handler's check; if the cursor is null, nothing
                    // is posted and the grid stays empty.
                    messageHandler.obtainMessage(1, paths).sendToTarget();
                }
            }
        }.start();
    }

    private void onSelectionDone() {
        // A caller that supplied positions gets them back as a result; otherwise the selection
        // moves on to the upload screen, whose reply returns with request code GO_REFRESH.
        if (fromIntentSelection) {
            Intent intent = new Intent();
            putSelectionExtras(intent, SELECT);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Intent intent = new Intent(context, NewUploadPictureActivity.class);
            putSelectionExtras(intent, SELECT);
            startActivityForResult(intent, GO_REFRESH);
        }
    }

    private void putSelectionExtras(Intent intent, int go) {
        intent.putExtra("type", go);
        ArrayList<String> selectPathList = new ArrayList<String>();
        ArrayList<Integer> selectList = new ArrayList<Integer>();
        // Each entry is inserted at index 0, so both lists come out in the reverse of the set's
        // iteration order and stay paired index by index.
        for (int position : selectedPositions) {
            selectList.add(0, position);
            selectPathList.add(0, imagePaths.get(position));
        }
        intent.putStringArrayListExtra("pathList", selectPathList);
        intent.putIntegerArrayListExtra("selectPositionList", selectList);
        intent.putExtra("orderId", orderId);
    }

    private void initData() {
        imagePaths = new ArrayList<String>();
        selectedPositions = new HashSet<Integer>();
        // Hands the adapter these list and set instances; the handler later adds to this same list
        // and then calls notifyDataSetChanged.
        adapter.setData(imagePaths, selectedPositions);
        adapter.setListener(new SinglePictureSelectAdapter.PictureActionListener() {

            @Override
            public void onPictureClick(View anchorView, int position) {
                // 跳转到到全屏预览
                Intent intent = new Intent(context, NewPreviewPictureActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("type", SELECT);
                intent.putExtra("web_number", webNumber);
                intent.putIntegerArrayListExtra("selectPositionList",
                        new ArrayList<Integer>(selectedPositions));
                // The reply is handled by its go extra, not by this request code.
                startActivityForResult(intent, GO_UPLOAD);
            }

            @Override
            public void onChooseChanged(int position, boolean isChecked) {
                if (isChecked) {
                    selectedPositions.add(position);
                } else {
                    // The int is autoboxed, so this removes the value position from the set rather
                    // than acting as an index.
                    selectedPositions.remove(position);
                }
                updateButtons();
            }
        });
        // Must run after setData, because it adds incoming positions to the set created just
        // above.
        getIntentData();
        updateButtons();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.folder).setOnClickListener(this);
        TextView titleView = (TextView) findViewById(R.id.title);
        ImageView moreView = (ImageView) findViewById(R.id.img_more);
        previewButton = (TextView) findViewById(R.id.preview);
        previewButton.setOnClickListener(this);
        selectButton = findViewById(R.id.select_btn);
        selectButton.setOnClickListener(this);

        selectLabel = (TextView) findViewById(R.id.select);
        numberLabel = (TextView) findViewById(R.id.number);
        pictureList = (RecyclerView) findViewById(R.id.picture_list);

        // GridLayoutManager is a LinearLayoutManager, so orientation is set through it; 4 is the
        // column count.
        LinearLayoutManager layoutManager = new GridLayoutManager(context, 4);
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        pictureList.setLayoutManager(layoutManager);
        adapter = new SinglePictureSelectAdapter(context);
        // Created here so that initData, which runs next, can give it data and a listener.
        pictureList.setAdapter(adapter);

    }

    public void getIntentData() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        orderId = intent.getIntExtra("orderId", 0);
        ArrayList<Integer> positionList = intent.getIntegerArrayListExtra("selectPositionList");
        // Without a position list, the method returns before webNumber and fromIntentSelection are
        // set, and both keep their defaults.
        if (positionList == null) {
            return;
        }
        selectedPositions.addAll(positionList);
        webNumber = intent.getIntExtra("web_number", 0);
        adapter.setSelectedPositions(positionList, webNumber);
        adapter.notifyDataSetChanged();
        fromIntentSelection = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed replies leave the current selection unchanged; the request code is
        // never checked.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data != null) {
            // A missing go extra counts as GO_REFRESH, for example a reply that carries only
            // positions just redraws the ticks.
            int go = data.getIntExtra(GO, GO_REFRESH);
            if (go == GO_FINISH) {
                finish();
                return;
            }
            ArrayList<Integer> positionList = data.getIntegerArrayListExtra("selectPositionList");
            if (positionList == null) {
                return;
            }
            // The returned list replaces the selection entirely rather than merging with it.
            selectedPositions.clear();
            selectedPositions.addAll(positionList);

            // GO_UPLOAD finishes the selection straight away; any other go value except GO_FINISH
            // updates the adapter's ticks and the buttons.
            if (go == GO_UPLOAD) {
                onSelectionDone();
            } else {
                webNumber = data.getIntExtra("web_number", 0);
                adapter.setSelectedPositions(positionList, webNumber);
                adapter.notifyDataSetChanged();
                updateButtons();
            }
        }
    }

    String lastSelectedPath;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.preview:
                Intent intent = new Intent(context, NewPreviewPictureActivity.class);
                putSelectionExtras(intent, GO_UPLOAD);
                intent.putExtra("web_number", webNumber);
                startActivityForResult(intent, GO_UPLOAD);
                break;
            case R.id.select_btn:
                Intent intent2 = new Intent();
                ArrayList<String> selectPathList = new ArrayList<String>();
                ArrayList<Integer> selectList = new ArrayList<Integer>();
                // The result holds a single string, the path of whichever position the loop visits
                // last; with one ticked picture, that is the picture.
                for (int position : selectedPositions) {
                    selectList.add(0, position);
                    selectPathList.add(0, imagePaths.get(position));
                    lastSelectedPath = imagePaths.get(position);
                }
                intent2.putExtra("pathList", lastSelectedPath);
                setResult(RESULT_OK, intent2);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_picture);
        context = this;
        // initView must come before initData, since initData calls methods on the adapter that
        // initView creates.
        initView();
        initData();
        // Below JELLY_BEAN the scan starts without asking; a refused permission closes the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            PermissionRequest request = PermissionRequest.with(this);
            request.addPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            request.request(new PermissionRequest.Callback<PermissionRequest.PermissionResult>() {
                @Override
                public void onResult(PermissionRequest.PermissionResult result) {
                    if (result.isGranted()) {
                        loadImages();
                    } else {
                        finish();
                    }
                }
            });
        } else {
            loadImages();
        }
    }

}
