/*
 * Lets the user gather pictures for an order in a three-column grid and then hand them back to the
 * caller or send them to the server. Each picture is a key in positionList, which sets display
 * order, and in pathMap, which maps the key to a path or URL. Negative keys are negated server
 * picture ids, keys from 0 up to just below MIN_TAKE_PICTURE_ID are album picker positions, and
 * keys from MIN_TAKE_PICTURE_ID up are camera shots. onCreate asks for storage permission, then
 * initData fills the grid from the intent or the server; album, camera and preview results return
 * through onActivityResult and end in refreshPictureState. Confirm splits the keys in
 * submitSelection, while uploadPictures and submitPictures send files, upload keys and server
 * pictures to the server and finish on success.
 */
package com.sylara.bshop;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.sylara.bshop.bean.BaseNetBean;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.hybrid.js.JsCallback;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.CameraUtils;
import com.sylara.bshop.utils.DialogHelper;
import com.sylara.bshop.utils.ImageLoader;
import com.sylara.bshop.utils.LocationUtil;
import com.sylara.bshop.utils.Logger;
import com.sylara.bshop.utils.PermissionRequest;
import com.sylara.bshop.utils.PrefsUtil;
import com.sylara.bshop.utils.ToastUtil;
import com.sylara.bshop.widget.TitleBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewUploadPictureActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = NewUploadPictureActivity.class.getSimpleName();
    /**
     * Extra key for the count of server and camera pictures, handed to the album picker in
     * showPhotoChooser.
     */
    public static final String NUM = "web_number";
    /**
     * Extra key for the order id; initData reads it from the launching intent, and
     * showPhotoChooser passes it on to the album picker.
     */
    public static final String ORDER_ID = "orderId";
    public JsCallback callback;

    /**
     * These serve both as values of the "type" extra read in initData and as request codes for
     * startActivityForResult: NATIVE for the album picker, WEB for the preview screen and TAKE for
     * the camera.
     */
    public static final int NATIVE = 1;
    public static final int WEB = 2;
    public static final int UPLOAD = 3;
    public static final int TAKE = 4;

    /**
     * refreshPictureState enables the confirm button only when pathMap holds at least this many
     * pictures.
     */
    public static final int UPLOAD_MIN_NUM = 1;
    /**
     * Message what that makes handler run uploadPictures.
     */
    public static final int MSG_UPLOAD = 1;
    /**
     * Lower bound for camera keys. generateLocalId never returns less, so camera keys never
     * collide with album positions below it or with negative server keys.
     */
    public static final int MIN_TAKE_PICTURE_ID = 10000;

    private RecyclerView photoRecyclerView;
    private Button confirmButton;
    private PictureAdapter adapter;

    /**
     * File path of the last photo requested in takePhoto, read back when the TAKE result arrives.
     */
    private String cameraPath;
    /**
     * Both callbacks are created on first use and then reused.
     */
    private HttpLogCallback<BaseNetBean> fetchWebPicturesCallback;
    private HttpLogCallback<BaseNetBean> uploadCallback;

    private List<String> localFilePaths;
    /**
     * submitSelection fills these with the ids and URLs of server pictures, and submitPictures
     * clears them when its request ends.
     */
    private ArrayList<String> remoteIds = new ArrayList<>();
    private ArrayList<String> remoteUrls = new ArrayList<>();
    /**
     * Key to image path or URL, kept in step with positionList. pathMap.size() is also used as the
     * index of the add tile.
     */
    private Map</* positionId */Integer,/* path*/String> pathMap;
    /**
     * Picture keys in display order; adapter position n shows pathMap.get(positionList.get(n)).
     */
    private ArrayList<Integer> positionList;
    /**
     * Holds the "type" extra, NATIVE or WEB; setResultGoto sets a result only for NATIVE.
     */
    private int uploadType;
    private int orderId;
    /**
     * The handler is created with no looper argument while the activity is constructed, so its
     * messages run on the main thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_UPLOAD:
                    uploadPictures();
                    break;
            }
        }
    };

    /**
     * Sends every file in localFilePaths as one multipart "file[]" field. On success the returned
     * keys go to submitPictures together with the server pictures. On failure the local
     * files are deleted.
     */
    private void uploadPictures() {
        Map<Object, Object> params = new HashMap<>();
        List<File> files = new ArrayList<>();
        for (String uploadUrl : localFilePaths){
            File file = new File(uploadUrl);
            files.add(file);
        }
        params.put("file[]", files);
        if (uploadCallback == null){
            uploadCallback = new HttpLogCallback<BaseNetBean>(){
                @Override
                public void onSuccess2(Request request, Response response, String responseString , BaseNetBean entity) {
                    try {
                        // The loading dialog is dismissed first, so it closes even when the reply
                        // has no keys or a missing key array throws.
                        dismissLoadingDialog();
                        JSONObject jsonObject = new JSONObject(responseString);
                        JSONObject data = jsonObject.optJSONObject("data");
                        JSONArray keys = data.getJSONArray("key");
                        List<String> dataList = new ArrayList<String>();
                        for (int i = 0; i < keys.length(); i++) {
                            dataList.add(keys.getString(i));
                        }
                        // An empty key list stops here without calling submitPictures, so nothing
                        // is saved for the order.
                        if (dataList.size() ==0){
                            return;
                        }
                        submitPictures(remoteIds, remoteUrls, dataList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure2(Request request, Response response, String str , String errorMessage){
                    super.onFailure2(request,response,str,errorMessage);
                    // Local files are deleted before any error is shown, whatever the server
                    // replied.
                    for (String s : localFilePaths) {
                        new File(s).delete();
                    }
                    dismissLoadingDialog();
                    // With no response body there is nothing to parse, and this method shows no
                    // dialog or toast.
                    if (str == null) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        int errCode = jsonObject.getInt("code");
                        // Code 3029 shows the server's own message in a dialog, with a fixed text
                        // when that message is empty. Any other code, or a body that is not JSON,
                        // falls through to the generic error toast.
                        if (errCode == 3029){
                            String msgError = jsonObject.getString("msg");
                            if (TextUtils.isEmpty(msgError)){
                                msgError = "上传失败，请重新上传";
                            }
                            showSingleDialog("上传失败",msgError);
                            return;
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    ToastUtil.showError(mContext, "上传失败");
                }
            };
        }
        HttpUtil.getInstance().postMultipart(ApiUrls.UPLOAD_PICTURE, params, uploadCallback, BaseNetBean.class, this);
    }


    /**
     * Picks a random key in 10000..999999 for a camera shot, drawing again by recursion while the
     * value is below MIN_TAKE_PICTURE_ID or already in positionList. Example: a draw of 4321 is
     * rejected and redrawn; 523781 is returned if unused.
     */
    private int generateLocalId() {
        int random = (int) (Math.random() * 1000000);
        if (positionList.contains(random)||random<MIN_TAKE_PICTURE_ID){
            return generateLocalId();
        }else {
            return random;
        }
    }

    private void fetchWebPictures() {
        showLoadingDialog(true);
        Map<Object, Object> params = new HashMap<>();
        params.put("ucid", PrefsUtil.getUcId(mContext));
        params.put("orderInfoId", orderId);
        if (fetchWebPicturesCallback == null){
            fetchWebPicturesCallback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onSuccess2(Request request, Response response ,String result  , BaseNetBean entity) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String data = jsonObject.optString("data");
                        JSONObject dataObject = new JSONObject(data);
                        JSONArray listArray = dataObject.getJSONArray("list");
                        for (int i = 0; i < listArray.length(); i++) {

                            JSONObject each = listArray.getJSONObject(i);
                            // Negating the id keeps server keys below zero, apart from album and
                            // camera keys. Id 42 becomes key -42, and submitSelection negates it
                            // back.
                            positionList.add(-each.getInt("id"));
                            pathMap.put(-each.getInt("id"),each.getString("url"));
                        }
                        // The loading dialog is dismissed on success, on a parse error and on
                        // failure alike.
                        refreshPictureState();
                        dismissLoadingDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dismissLoadingDialog();
                    }
                }

                @Override
                public void onFailure2(Request request , Response response , String content , String errorMessage){
                    super.onFailure2(request,response,content,errorMessage);
                    dismissLoadingDialog();
                }
            };
            HttpUtil.getInstance().get2(ApiUrls.ORDER_PICTURE_LIST, params, fetchWebPicturesCallback, BaseNetBean.class, this);
        }
    }

    /**
     * Sets up a three-column vertical grid. The title bar's left button and the confirm button
     * both route to onClick.
     */
    private void initView() {
        TitleBar title = (TitleBar) findViewById(R.id.title);
        title.setTitle("材料上传");
        title.getLeftBtn().setOnClickListener(this);

        photoRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        LinearLayoutManager linearLayoutManager = new GridLayoutManager(this, 3);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        photoRecyclerView.setLayoutManager(linearLayoutManager);
        adapter = new PictureAdapter();
        photoRecyclerView.setAdapter(adapter);
        confirmButton = (Button) findViewById(R.id.confirm_bt);
        confirmButton.setOnClickListener(this);
    }

    /**
     * Results other than RESULT_OK are ignored. A camera result needs no data because the photo
     * was written to cameraPath. The preview and album results need a selectPositionList extra,
     * and the album result also needs a pathList of the same size.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logWarn(TAG, "requestCode:" + requestCode + "\tresultCode" + resultCode + "\ttype:" + uploadType);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == TAKE) {
            CameraUtils.scanImageFile(this, cameraPath);
            int generateId = generateLocalId();
            positionList.add(generateId);
            pathMap.put(generateId , "file:///"+cameraPath);
            refreshPictureState();
            return;
        }else if (data == null) {
            return;
        }
        ArrayList<Integer> selectPositionList = data.getIntegerArrayListExtra("selectPositionList");
        if (selectPositionList == null ) {
            return;
        }
        // The preview screen returns the indexes, within the current positionList, of the pictures
        // kept, and both collections are rebuilt from them. Example: positionList [-5, 12345, 3]
        // with a returned [0, 2] leaves [-5, 3].
        if (requestCode == WEB) {
            ArrayList<Integer> newPositionList = new ArrayList<>();
            Map<Integer, String> newPathMap = new HashMap<>();
            for (int i = 0; i < selectPositionList.size(); i++) {
                int position = positionList.get(selectPositionList.get(i));
                newPositionList.add(position);
                newPathMap.put(position,pathMap.get(position));
            }
            positionList = newPositionList;
            pathMap = newPathMap;
            refreshPictureState();
            return;
        }
        // The album picker also returns paths, paired by index with its keys; a size mismatch
        // drops the whole result.
        List<String> pathList = data.getStringArrayListExtra("pathList");
        if (pathList == null || pathList.size() != selectPositionList.size()) {
            return;
        }
        switch (requestCode) {
            case NATIVE:
                //处理本地图片的选择
                int dropped = 0;
                // Example: positionList [-5, 2, 10234, 7] with a returned [7, 3]. -5 goes in at 0,
                // 2 is dropped, 10234 goes in at 2 - 1 = 1, and 7 is already present, giving [-5,
                // 10234, 7, 3].
                for (int i = 0; i < positionList.size(); i++) {
                    int storePosition = positionList.get(i);
                    // The album picker returns only album keys, so server pictures and camera
                    // shots are put back at their old index, less the album keys dropped before
                    // them, to keep display order. Album keys missing from the returned list were
                    // deselected and drop out here.
                    if (!selectPositionList.contains(storePosition) && (storePosition < 0 || storePosition >= MIN_TAKE_PICTURE_ID)) {
                        selectPositionList.add(i - dropped, storePosition);
                        pathList.add(i - dropped, pathMap.get(storePosition));
                    } else if (!selectPositionList.contains(storePosition)) {
                        dropped++;
                    }
                }
                // pathMap is rebuilt from the merged lists. Server and camera paths were copied
                // into pathList above, so clearing the map loses nothing.
                positionList = selectPositionList;
                pathMap.clear();
                for (int j=0;j<selectPositionList.size();j++){
                    pathMap.put(selectPositionList.get(j),pathList.get(j));
                }
                refreshPictureState();
                break;
        }
    }

    /**
     * The result must be set before super.onBackPressed finishes the activity, or the caller would
     * not receive it.
     */
    @Override
    public void onBackPressed() {
        setResultGoto();
        super.onBackPressed();
    }

    /**
     * Only for type NATIVE does this tell the caller, through the goto extra, to finish as well.
     * For WEB no result is set here.
     */
    private void setResultGoto() {
        if (uploadType == NATIVE) {
            Intent intent = new Intent();
            intent.putExtra("goto", NewSelectPictureActivity.GO_FINISH);
            setResult(RESULT_OK,intent);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.picture:
                // The tag holds the adapter position set in onBindViewHolder. A position equal to
                // pathMap.size() is the add tile.
                int position = (int) v.getTag(R.id.tag_position);
                if (position == pathMap.size()) {
                    showPhotoChooser();
                    return;
                }
                // Any other picture opens the preview in delete mode with all paths in display
                // order. Its result comes back under request code WEB.
                intent = new Intent(this, NewPreviewPictureActivity.class);
                intent.putExtra("type", NewPreviewPictureActivity.DELETE);
                intent.putExtra("position", position);
                ArrayList<String> oldPathList = new ArrayList<>();
                for (int i = 0; i < positionList.size(); i++) {
                    oldPathList.add(pathMap.get(positionList.get(i)));
                }
                intent.putStringArrayListExtra("pathList", oldPathList);
                startActivityForResult(intent, WEB);
                break;
            case R.id.choose:
                // The key is removed from pathMap first, while positionList still holds it at this
                // index.
                position = (int) v.getTag(R.id.tag_position);
                pathMap.remove(positionList.get(position));
                // position is a primitive int, so this removes by index, not by value.
                positionList.remove(position);
                refreshPictureState();
                break;
            case R.id.confirm_bt:
                submitSelection();
                break;
            case R.id.title_button_left:
                onBackPressed();
                break;
            default:
        }
    }

    /**
     * Shows a two-choice dialog. The first text takes a photo once camera and storage permissions
     * are granted; the other opens the album picker.
     */
    private void showPhotoChooser() {
        DialogHelper dialogHelper = new DialogHelper(this);
        final Dialog dialog = dialogHelper.createExitDialog();
        dialogHelper.getFirstText().setText("拍照");
        dialogHelper.getFirstText().setTextColor(getResources().getColor(R.color.color_22));
        dialogHelper.getFirstText().setTextSize(18);
        dialogHelper.getDoneText().setText("从手机相册选择");
        dialogHelper.getDoneText().setTextColor(getResources().getColor(R.color.color_22));
        dialogHelper.bindCallback(new DialogHelper.DialogCallback() {

            @Override
            public void onDone() {
                Intent intent = new Intent(NewUploadPictureActivity.this, SelectPictureActivity.class);
                ArrayList<Integer> oldPositions = new ArrayList<>();
                // Only album keys go back to the picker as already selected, and NUM carries the
                // count of the rest. Example: keys {-5, 12345, 2, 7} give oldPositions [2, 7] and
                // NUM 2.
                for (int key : pathMap.keySet()){
                    if (key>=0&&key<MIN_TAKE_PICTURE_ID){
                        oldPositions.add(key);
                    }
                }
                intent.putExtra(ORDER_ID, orderId);
                intent.putExtra(NUM,pathMap.keySet().size()-oldPositions.size());
                intent.putIntegerArrayListExtra("selectPositionList", oldPositions);
                startActivityForResult(intent, NATIVE);
                dialog.dismiss();
            }

            @Override
            public void onFirstTextClick() {
                List<String> permissionList = new ArrayList<>();
                permissionList.add(Manifest.permission.CAMERA);
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                PermissionRequest permissionRequest = PermissionRequest.with(NewUploadPictureActivity.this);
                permissionRequest.addPermissions(permissionList);
                permissionRequest.whenGranted(new PermissionRequest.Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean granted) {
                        if (granted) {
                            takePhoto();
                        } else {
                            ToastUtil.showError(mContext, "请先开始相机权限，才可上传资料");
                        }
                    }
                });
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Called after each change to the picture collections, so the button state and the grid both
     * follow the new contents.
     */
    private void refreshPictureState() {
        if (pathMap.size() < UPLOAD_MIN_NUM) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * This never calls setResultGoto, so the caller gets only the paths extra and makes no server
     * request here.
     */
    private void submitSelection() {
        showLoadingDialog(true);
        ArrayList<String> upUrlList = new ArrayList<>();
        // Negative keys are server pictures; they are appended to remoteIds with the id restored,
        // and their URLs to remoteUrls. All other keys go back as paths in the result, which uses
        // code 100.
        for (int key: positionList){
            if (key< 0){
                remoteUrls.add(pathMap.get(key));
                remoteIds.add(String.valueOf(-key));
            }else {
                upUrlList.add(pathMap.get(key));
            }
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("paths", upUrlList);
        setResult(100,intent);
        finish();
    }


    /**
     * Builds "pic" as a JSON array: {id, url} for each server picture, then {key} for each
     * uploaded file. ids and urls are paired by index, so they must be the same length. The
     * request is still sent when both lists are empty.
     */
    private void submitPictures(final List<String> ids, final List<String> urls, final List<String> dataList) {
        Map<Object, Object> params = new HashMap<>();
        try {
            params.put("orderInfoId", orderId);
            JSONArray picJsonArray = new JSONArray();
            if (ids != null){
                for (int i = 0; i < ids.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", ids.get(i));
                    jsonObject.put("url", urls.get(i));
                    picJsonArray.put(jsonObject);
                }
            }
            if (dataList != null){
                for (String key : dataList ){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("key", key);
                    picJsonArray.put(jsonObject);
                }
            }

            params.put("pic", picJsonArray.toString());
            // lbsInfo is the last known location, in the format splitLocation produces.
            params.put("lbsInfo", LocationUtil.getInstance().getLastLocation().splitLocation());
            HttpLogCallback<BaseNetBean> uploadPictureCallback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onFailure2(Request request, Response response
                        , String str , String errorMessage){
                    super.onFailure2(request,response,str,errorMessage);
                    // ids and urls are the activity's own remote lists, passed in by reference,
                    // so clearing them resets them for the next submit. The same happens on
                    // success.
                    ids.clear();
                    urls.clear();
                    if (localFilePaths != null) {
                        for (String s : localFilePaths) {
                            new File(s).delete();
                        }
                    }
                    dismissLoadingDialog();
                    if (str == null) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        int errCode = jsonObject.getInt("code");
                        if (errCode == 3029){
                            String msgError = jsonObject.getString("msg");
                            if (TextUtils.isEmpty(msgError)){
                                msgError = "上传失败，请重新上传";
                            }
                            showSingleDialog("上传失败",msgError);
                            return;
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    ToastUtil.showError(mContext, "上传失败");
                }

                // On completion the lists are cleared and local files deleted. For a NATIVE caller
                // the goto result is set before the activity finishes.
                @Override
                public void onComplete(Request request, Response response, BaseNetBean entity) {
                    dismissLoadingDialog();
                    ids.clear();
                    urls.clear();
                    ToastUtil.showSuccess(mContext, "上传成功");
                    if (localFilePaths != null) {
                        for (String s : localFilePaths) {
                            new File(s).delete();
                        }
                    }
                    setResultGoto();
                    finish();
                }
            };
            HttpUtil.getInstance().post2(ApiUrls.SAVE_ORDER_PICTURES, params, uploadPictureCallback, BaseNetBean.class, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * True only when external storage reports MEDIA_MOUNTED; read-only or absent storage gives
     * false.
     */
    public static boolean hasSDcard() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads type and orderId from the intent. Any type other than NATIVE or WEB, including a
     * missing one that reads as 0, finishes the activity.
     */
    private void initData() {
        Intent intent = getIntent();
        uploadType = intent.getIntExtra("type", 0);
        orderId = intent.getIntExtra(ORDER_ID, 0);
        switch (uploadType) {
            case NATIVE:
                List<String> pathList = intent.getStringArrayListExtra("pathList");
                ArrayList<Integer> selectPositionList = intent.getIntegerArrayListExtra("selectPositionList");
                // NATIVE needs two non-empty lists of equal size, the keys and their paths, paired
                // by index; otherwise the activity finishes.
                if (pathList == null || pathList.isEmpty() ||
                        selectPositionList == null || selectPositionList.isEmpty()
                        || pathList.size() != selectPositionList.size()) {
                    //数据传输错误的情况
                    finish();
                    return;
                }
                for (int i = 0; i < selectPositionList.size(); i++) {
                    int position = selectPositionList.get(i);
                    pathMap.put(position,pathList.get(i));
                    positionList.add(position);
                }
                break;
            case WEB:
                fetchWebPictures();
                break;
            default:
                finish();
                return;
        }
        // For WEB this runs before the server reply, so the grid shows only the add tile and
        // confirm stays disabled until the fetch callback refreshes again.
        refreshPictureState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_picture);
        initView();
        // The collections are created here, before initData fills them in either branch below.
        pathMap = new HashMap<>();
        positionList = new ArrayList<>();
        // From API 16 (JELLY_BEAN) read storage permission is asked for first. If it is denied, an
        // error is shown and the activity finishes without loading data.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            PermissionRequest request = PermissionRequest.with(this);
            request.addPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            request.request(new PermissionRequest.Callback<PermissionRequest.PermissionResult>() {
                @Override
                public void onResult(PermissionRequest.PermissionResult result) {
                    if (result.isGranted()) {
                        initData();
                    } else {
                        ToastUtil.showError(mContext, "请先开始存储权限，才可上传资料");
                        finish();
                    }
                }
            });
        } else {
            initData();
        }
    }

    /**
     * cameraPath must be set before the camera starts, since the TAKE branch of onActivityResult
     * reads it to add the photo.
     */
    public void takePhoto() {
        //1. 生成一个文件来存放图片
        File cameraFile = CameraUtils.createImageFile(this);
        cameraPath = cameraFile.getPath();
        //2. 调用拍照来完成写入文件的操作系统中
        CameraUtils.captureImage(this, new File(cameraPath), TAKE);
    }


    /**
     * Both image views send clicks to the activity's onClick, which tells them apart by view id
     * and reads the tag_position tag set in onBindViewHolder.
     */
    class PictureViewHolder extends RecyclerView.ViewHolder {

        private ImageView pictureView;
        private ImageView chooseView;

        public PictureViewHolder(View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(R.id.picture);
            chooseView = (ImageView) itemView.findViewById(R.id.choose);
            pictureView.setOnClickListener(NewUploadPictureActivity.this);
            chooseView.setOnClickListener(NewUploadPictureActivity.this);
        }

    }

    class PictureAdapter extends RecyclerView.Adapter<PictureViewHolder>{

        @Override
        public int getItemCount() {
            // One extra item, the add tile, is shown while there are fewer than 10 pictures.
            // Example: 3 pictures give 4 items, and 10 give 10.
            int pictureCount = pathMap.size();
            return pictureCount < 10 ? pictureCount + 1 : pictureCount;
        }

        @Override
        public void onBindViewHolder(PictureViewHolder viewHolder, int position) {
            viewHolder.pictureView.setTag(R.id.tag_position, position);
            viewHolder.chooseView.setTag(R.id.tag_position, position);
            // The add tile sits at index pathMap.size(), after all pictures, and hides its delete
            // button.
            if (position == pathMap.size()) {
                viewHolder.pictureView.setImageResource(R.mipmap.btn_addphoto);
                viewHolder.chooseView.setVisibility(View.GONE);
                viewHolder.chooseView.setClickable(false);
            } else {
                viewHolder.chooseView.setVisibility(View.VISIBLE);
                viewHolder.chooseView.setClickable(true);
                // Images load at a 101dp square, converted to pixels for this device.
                int px = AppUtils.dp2px(NewUploadPictureActivity.this, 101);
                ImageLoader.loadImageSized(pathMap.get(positionList.get(position)) , viewHolder.pictureView , px, px);

            }
        }

        @Override
        public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(NewUploadPictureActivity.this).inflate(R.layout.item_upload_picture, parent, false);
            return new PictureViewHolder(itemView);
        }

    }
}
