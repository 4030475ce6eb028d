/*
 * Keeps an ordered set of pictures for one order, shows them in a grid and submits them to the
 * server. Each picture has an integer id in pictureIds, which sets the display order, and in
 * pictureUrls, which maps the id to a path or URL. Negative ids are server pictures, ids from 0 to
 * 9999 are album positions from SelectPictureActivity, and ids of 10000 or more are camera shots.
 * initData seeds the set from the intent or the server list, and onActivityResult merges picker,
 * preview and camera results back in. On confirm, a worker thread compresses local files into the
 * cache, the handler starts the multipart upload on the main thread, and the returned keys are
 * submitted with the server ids.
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
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.sylara.bshop.bean.BaseNetBean;
import com.sylara.bshop.http.HttpLogCallback;
import com.sylara.bshop.http.HttpUtil;
import com.sylara.bshop.hybrid.js.JsCallback;
import com.sylara.bshop.utils.ApiUrls;
import com.sylara.bshop.utils.AppUtils;
import com.sylara.bshop.utils.CameraUtils;
import com.sylara.bshop.utils.DialogHelper;
import com.sylara.bshop.utils.FileDirUtil;
import com.sylara.bshop.utils.ImageLoader;
import com.sylara.bshop.utils.ImageUtils;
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

/**
 * Lets the user build a list of pictures (from the server, the album or the camera) and submit
 * them for order orderId. Local files are first sent to the file endpoint, and the returned keys
 * are then submitted with the server picture ids.
 */
public class UploadPictureActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = UploadPictureActivity.class.getSimpleName();

    /**
     * Extra sent to SelectPictureActivity with the number of pictures that are not album pictures
     * (server plus camera).
     */
    public static final String NUM = "web_number";
    public static final String ORDER_ID = "orderId";

    /**
     * Lower bound for camera picture ids; non-negative ids below it are treated as album positions
     * everywhere in this class.
     */
    public static final int MIN_TAKE_PICTURE_ID = 10000;
    public static final int UPLOAD = 3;
    /**
     * Request code for the camera intent, handled first in onActivityResult.
     */
    public static final int TAKE = 4;
    /**
     * Message sent by the copy thread in startUpload once the compressed cache files are ready.
     */
    public static final int MSG_UPLOAD = 1;

    /**
     * NATIVE and WEB serve both as "type" intent values and as request codes: NATIVE for the album
     * picker, WEB for the preview screen.
     */
    public static final int NATIVE = 1;
    public static final int WEB = 2;
    /**
     * refreshPictureGrid disables the confirm button while fewer pictures than this are present.
     */
    public static final int UPLOAD_MIN_NUM = 1;

    public JsCallback callback;

    /**
     * Read from the intent in initData; picks how the set is seeded and whether finishWithResult
     * sets a result.
     */
    private int type;

    private RecyclerView pictureRecycler;
    private PictureAdapter pictureAdapter;
    private Button confirmButton;

    /**
     * Every id in pictureIds should be a key in pictureUrls; the adapter, the preview and the
     * merge code read both together.
     */
    private Map<Integer, String> pictureUrls; // 图片集合
    private ArrayList<Integer> pictureIds; //图片的index (负数表示服务器图片,非负数表示本地图片)

    /**
     * Set by takePhoto before the camera opens and read back when the TAKE result arrives.
     */
    private String takenPhotoPath;
    /**
     * Cache copies written by the worker thread in startUpload and read on the main thread after
     * MSG_UPLOAD; deleted after submit or failure.
     */
    private List<String> localPicPaths;
    private int orderId;
    /**
     * Paired by index, filled by startUpload and cleared by the submit callback and a failed file
     * upload. startUpload only appends, so they must be empty before each new upload.
     */
    private ArrayList<String> remoteIds = new ArrayList<>();
    private ArrayList<String> remoteUrls = new ArrayList<>();
    /**
     * Built on the first loadPictureList call and kept for later calls.
     */
    private HttpLogCallback<BaseNetBean> loadListCallback;
    private HttpLogCallback<BaseNetBean> uploadCallback;
    //本地图片复制完成后发起上传
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPLOAD://上传图片
                    uploadPictures();
                    break;
                default:
                    break;
            }
        }
    };

    //上传本地图片文件
    private void uploadPictures() {

        // All cache files go under the single multipart field "file[]".
        Map<Object, Object> map = new HashMap<Object, Object>();
        List<File> files = new ArrayList<>();
        for (String path : localPicPaths) {
            files.add(new File(path));
        }
        map.put("file[]", files);
        // Built once and reused for every later upload of this activity.
        if (uploadCallback == null) {
            uploadCallback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onSuccess2(Request request, Response response, String content, BaseNetBean bean) {

                    try {
                        dismissLoadingDialog();

                        JSONObject jsonObject = new JSONObject(content);
                        // The server's keys are read from data.key in the order it returns them.
                        JSONObject data = jsonObject.optJSONObject("data");
                        JSONArray key = data.getJSONArray("key");
                        List<String> fileKeys = new ArrayList<>();
                        for (int i = 0; i < key.length(); i++) {
                            fileKeys.add(key.getString(i));
                        }
                        // With no keys nothing is submitted; it ends as a failed upload.
                        if (fileKeys.size() == 0) {
                            onFailure2(request, response, content, null);
                            return;
                        }
                        // The remoteIds and remoteUrls fields filled by startUpload are passed
                        // here, so the submit callbacks clear these same lists.
                        submitUpload(remoteIds, remoteUrls, fileKeys);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure2(Request request, Response response, String content, String message) {
                    super.onFailure2(request, response, content, message);
                    // Clearing lets the next startUpload rebuild the remote lists without
                    // duplicate entries.
                    remoteIds.clear();
                    remoteUrls.clear();
                    //上传失败需要删除缓存文件
                    for (String path : localPicPaths) {
                        File file = new File(path);
                        file.delete();
                    }
                    dismissLoadingDialog();
                    // With no body there is nothing to parse, so no dialog or toast is shown.
                    if (content == null){
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        int code = jsonObject.getInt("code");
                        //3029时弹窗显示服务端提示
                        if (code == 3029) {
                            String msg = jsonObject.getString("msg");
                            if (TextUtils.isEmpty(msg)) {
                                msg = "上传失败，请重新上传";
                            }
                            showSingleDialog("上传失败", msg);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached for any code other than 3029 and for a body that is not JSON with a
                    // code.
                    ToastUtil.showError(mContext, "上传失败");

                }
            };
        }

        HttpUtil.getInstance().postMultipart(ApiUrls.UPLOAD_FILE_URL, map, uploadCallback, BaseNetBean.class, this);
    }

    private List copyPicturesToCache(List<String> pictures) {

        List<String> urls = new ArrayList<>();
        File cacheFile = FileDirUtil.getCacheDir(mContext);
        for (int i = 0; i < pictures.size(); i++) {
            String item = pictures.get(i);
            String localAbsolutePath = item.substring("file:///".length()); //这里需要去除头部的file:///
            File imageFile = new File(localAbsolutePath);
            if (imageFile.exists() && imageFile.length() != 0) {
                String path = new File(cacheFile, imageFile.getName()).getAbsolutePath();
                ImageUtils.compressToFile(localAbsolutePath, path);
                urls.add(path);
            } else {
                return urls;
            }
        }
        return urls;
    }

    /**
     * Draws from 0 to 999999 and retries on ids below 10000 or already in pictureIds, so a camera
     * id never clashes with an album position, a server id or an earlier shot; about one draw in a
     * hundred is retried for being too small.
     */
    private int randomPictureId() {
        int id = (int) (Math.random() * 1000000);
        if (pictureIds.contains(id) || id < MIN_TAKE_PICTURE_ID) {
            return randomPictureId();
        } else {
            return id;
        }
    }

    /**
     * Fetches the order's server pictures and appends them with negated ids, so server id 57 is
     * stored as -57 and stays apart from local ids.
     */
    private void loadPictureList() {
        showLoadingDialog(true);
        Map<Object, Object> map = new HashMap<>();
        map.put("ucid", PrefsUtil.getUcId(mContext));
        map.put("orderInfoId", orderId);
        // The request is sent only on the call that creates the callback.
        if (loadListCallback == null) {
            loadListCallback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onSuccess2(Request request, Response response, String content, BaseNetBean bean) {
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // data is read as a string and parsed again, so a nested object and a JSON
                        // string both reach dataObject.
                        String data = jsonObject.optString("data");
                        JSONObject dataObject = new JSONObject(data);
                        JSONArray list = dataObject.getJSONArray("list");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject item = list.getJSONObject(i);
                            pictureIds.add(-item.getInt("id")); //服务器图片id取负数，使用时转回正数
                            pictureUrls.put(-item.getInt("id"), item.getString("url"));
                        }
                        // The grid refreshes only after all items are appended; initData already
                        // drew it empty.
                        refreshPictureGrid();
                        dismissLoadingDialog();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dismissLoadingDialog();
                    }
                }

                @Override
                public void onFailure2(Request request, Response response, String content, String message) {
                    super.onFailure2(request, response, content, message);
                    dismissLoadingDialog();
                }
            };
            HttpUtil.getInstance().get2(ApiUrls.PICTURE_LIST_URL, map, loadListCallback, BaseNetBean.class, this);
        }
    }

    /**
     * Only sets the result; callers still finish the activity themselves, after calling this.
     */
    private void finishWithResult() {
        if (type == NATIVE) { //原生流程时带回goto标记
            Intent intent = new Intent();
            intent.putExtra("goto", SelectPictureActivity.GO_FINISH);
            setResult(RESULT_OK, intent);
        }
    }


    /**
     * NATIVE needs pathList and selectPositionList non-empty and of equal size, pairing position i
     * with path i. WEB loads the server list asynchronously, and any other type closes the screen.
     */
    private void initData() {
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
        orderId = intent.getIntExtra("orderId", 0);
        switch (type) {
            case NATIVE: {
                ArrayList<String> pathList = intent.getStringArrayListExtra("pathList");
                ArrayList<Integer> selectPositionList = intent.getIntegerArrayListExtra("selectPositionList");
                if (pathList == null || pathList.isEmpty() || selectPositionList == null || selectPositionList.isEmpty() || pathList.size() != selectPositionList.size()) {
                    finish();
                    return;
                }
                for (int i = 0; i < selectPositionList.size(); i++) {
                    int index = selectPositionList.get(i);
                    pictureUrls.put(index, pathList.get(i));
                    pictureIds.add(index);
                }
            }
            break;
            case WEB: {
                loadPictureList();
            }
            break;
            default:
                finish();
                return;
        }
        refreshPictureGrid();
    }

    private void initView() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title);
        titleBar.setTitle("材料上传");
        titleBar.getLeftBtn().setOnClickListener(this);


        pictureRecycler = (RecyclerView) findViewById(R.id.recycle_view);
        // Three columns per row, matching the 101dp thumbnails loaded by the adapter.
        GridLayoutManager manager = new GridLayoutManager(UploadPictureActivity.this, 3);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        pictureRecycler.setLayoutManager(manager);
        pictureAdapter = new PictureAdapter();
        pictureRecycler.setAdapter(pictureAdapter);

        confirmButton = (Button) findViewById(R.id.confirm_bt);
        confirmButton.setOnClickListener(this);
    }

    /**
     * A non-OK result changes nothing. The camera case comes before the null check because the
     * camera result may carry no intent. The other cases need selectPositionList.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        Logger.logWarn(TAG, "requestCode:" + requestCode + "\tresultCode" + resultCode + "\ttype:" + type);
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == TAKE) { //拍照返回
            CameraUtils.scanImageFile(this, takenPhotoPath);
            int pictureId = randomPictureId();
            pictureIds.add(pictureId);
            pictureUrls.put(pictureId, "file:///" + takenPhotoPath);
            refreshPictureGrid();
            return;
        }

        if (result == null) {
            return;
        }
        ArrayList<Integer> selectPositionList = result.getIntegerArrayListExtra("selectPositionList");
        if (selectPositionList == null) {
            return;
        }
        // The preview returns the positions it kept, which are indices into pictureIds. With
        // pictureIds [-5, 3, 10234] and kept [0, 2], the set becomes [-5, 10234].
        if (requestCode == WEB) { //预览页删除图片时返回，只保留没删除的
            ArrayList<Integer> resultIds = new ArrayList<>();
            Map<Integer, String> resultPath = new HashMap<>();
            for (int i = 0; i < selectPositionList.size(); i++) {
                int id = pictureIds.get(selectPositionList.get(i));
                resultIds.add(id);
                resultPath.put(id, pictureUrls.get(id));
            }
            pictureIds = resultIds;
            pictureUrls = resultPath;
            refreshPictureGrid();
            return;
        }
        ArrayList<String> pathList = result.getStringArrayListExtra("pathList");
        if (pathList == null) {
            return;
        }
        // Picker results pair positions with paths by index, so a length mismatch drops the whole
        // result.
        if (pathList.size() != selectPositionList.size()) {
            return;
        }

        if (requestCode == NATIVE) { //相册选择返回，需要合并其余图片
            //将服务器图片和拍照图片加到selectPositionList和pathList
            int dropped = 0;
            for (int i = 0; i < pictureIds.size(); i++) {
                int pictureId = pictureIds.get(i);
                // Re-inserts ids that the picker did not return and are not album positions, so
                // server and camera pictures survive; album ids left out by the picker count as
                // dropped.
                if (!selectPositionList.contains(pictureId) && !(pictureId >= 0 && pictureId < MIN_TAKE_PICTURE_ID)) {
                    // Inserting at i less the dropped pictures before it keeps each kept picture
                    // at its old place. With pictureIds [3, 4, 10234] and the picker returning
                    // [4], the merged list is [4, 10234].
                    selectPositionList.add(i - dropped, pictureId);
                    pathList.add(i - dropped, pictureUrls.get(pictureId));
                } else if (!selectPositionList.contains(pictureId)) {
                    dropped++;
                }
            }
            // The merged picker list becomes the new order and pictureUrls is rebuilt from its
            // path pairs.
            pictureIds = selectPositionList;
            pictureUrls.clear();
            for (int i = 0; i < selectPositionList.size(); i++) {
                pictureUrls.put(selectPositionList.get(i), pathList.get(i));
            }
            refreshPictureGrid();
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity.
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.choose: {
                // The tag holds the adapter position set in onBindViewHolder.
                int i = (int) view.getTag(R.id.tag_position);
                // pictureIds.get(i) is an Integer, so this removes by key; the next line passes
                // the int i and removes by index.
                pictureUrls.remove(pictureIds.get(i));
                pictureIds.remove(i);
                refreshPictureGrid();
            }
            break;
            case R.id.title_button_left:
                onBackPressed();
                break;
            case R.id.picture: {
                int i = (int) view.getTag(R.id.tag_position);
                // The position one past the last picture is the add tile.
                if (i == pictureUrls.size()) { //选择图片
                    showPickerDialog();
                } else {
                    Intent intent = new Intent(UploadPictureActivity.this, PreviewPictureActivity.class);
                    intent.putExtra("type", PreviewPictureActivity.DELETE);
                    intent.putExtra("position", i);
                    // Paths are sent in grid order, so the positions the preview returns index
                    // pictureIds.
                    ArrayList<String> pathList = new ArrayList<>();
                    for (int j = 0; j < pictureIds.size(); j++) {
                        int id = pictureIds.get(j);
                        pathList.add(pictureUrls.get(id));
                    }
                    intent.putStringArrayListExtra("pathList", pathList);
                    UploadPictureActivity.this.startActivityForResult(intent, WEB);
                }
            }
            break;
            case R.id.confirm_bt:
                // Pressing confirm again before the upload ends appends the same remote entries a
                // second time.
                startUpload();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_picture);
        initView();
        // The collections are made after initView; the adapter reads them only at layout, after
        // onCreate returns.
        pictureUrls = new HashMap<>();
        pictureIds = new ArrayList<>();
        // READ_EXTERNAL_STORAGE is requested from API 16 on; initData waits for the grant and the
        // screen closes if it is refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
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
     * The first option asks for camera and storage permission before shooting; the done option
     * opens the album picker.
     */
    private void showPickerDialog() {
        DialogHelper helper = new DialogHelper(this);
        final Dialog exitDialog = helper.createExitDialog();
        helper.getFirstText().setText("拍照");
        helper.getFirstText().setTextColor(getResources().getColor(R.color.color_22));
        helper.getFirstText().setTextSize(18);
        helper.getDoneText().setText("从手机相册选择");
        helper.getDoneText().setTextColor(getResources().getColor(R.color.color_22));
        helper.bindCallback(new DialogHelper.DialogCallback() {
            @Override
            public void onDone() {
                Intent intent = new Intent(UploadPictureActivity.this, SelectPictureActivity.class);
                //只传入相册选择的本地图片
                ArrayList<Integer> selectPositionList = new ArrayList<>();
                // Only album ids are preselected. With keys {-5, 2, 7, 10234} the picker gets [2,
                // 7] and NUM 2, in HashMap key order.
                for (Integer id : pictureUrls.keySet()) {
                    if (id >= 0 && id < MIN_TAKE_PICTURE_ID) {
                        selectPositionList.add(id);
                    }
                }
                intent.putExtra(ORDER_ID, orderId);
                intent.putExtra(NUM, pictureUrls.keySet().size() - selectPositionList.size());
                intent.putIntegerArrayListExtra("selectPositionList", selectPositionList);
                startActivityForResult(intent, NATIVE);
                exitDialog.dismiss();
            }

            @Override
            public void onFirstTextClick() {
                // set permissions
                List<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.CAMERA);
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                PermissionRequest request = PermissionRequest.with(UploadPictureActivity.this);
                request.addPermissions(permissions);
                request.whenGranted(new PermissionRequest.Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        // takePhoto runs only when the callback reports the permissions granted;
                        // otherwise only an error toast is shown.
                        if (result) {
                            takePhoto();
                        } else {
                            ToastUtil.showError(mContext, "请先开始相机权限，才可上传资料");
                        }
                    }
                });
                exitDialog.dismiss();
            }

            @Override
            public void onCancel() {
                exitDialog.dismiss();
            }
        });
    }

    /**
     * Called after every change to the set; enables confirm at one picture or more and redraws all
     * tiles.
     */
    private void refreshPictureGrid() {
        if (pictureUrls.size() < UPLOAD_MIN_NUM) {
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
        }
        pictureAdapter.notifyDataSetChanged();
    }


    public void takePhoto() {
        // The path is stored before the camera starts so the TAKE result can find the file.
        takenPhotoPath = CameraUtils.createImageFile(UploadPictureActivity.this).getPath();
        CameraUtils.captureImage(this, new File(takenPhotoPath), TAKE);
    }

    //上传图片
    private void startUpload() {
        showLoadingDialog(true);
        final ArrayList<String> localPaths = new ArrayList<>();
        //分离服务器图片和本地图片
        for (Integer id : pictureUrls.keySet()) {
            if (id < 0) {
                remoteUrls.add(pictureUrls.get(id));
                remoteIds.add((-id) + "");
            } else {
                localPaths.add(pictureUrls.get(id));
            }
        }
        if (localPaths.size() == 0) {
            submitUpload(remoteIds, remoteUrls, null);
        } else {
            //异步线程，否则阻塞主线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //复制本地图片到缓存文件夹
                    localPicPaths = copyPicturesToCache(localPaths);
                    //发送上传图片的请求
                    handler.sendEmptyMessage(MSG_UPLOAD);
                }
            }).start();
        }
    }

    /**
     * The parameters shadow the fields of the same name; both callers pass the fields, so the
     * clear calls below empty them.
     */
    private void submitUpload(List<String> remoteIds, List<String> remoteUrls, List<String> localUrls) {
        Map<Object, Object> map = new HashMap<>();
        try {
            map.put("orderInfoId", orderId);
            //生成图片数组
            JSONArray array = new JSONArray();
            // Remote entries come first as {"id","url"} objects, then one {"key"} object per
            // uploaded key.
            if (remoteIds != null) {
                for (int i = 0; i < remoteIds.size(); i++) {
                    //构造一个对象
                    JSONObject object = new JSONObject();
                    object.put("id", remoteIds.get(i));
                    object.put("url", remoteUrls.get(i));
                    array.put(object);
                }
            }
            if (localUrls != null) {
                for (String url : localUrls) {
                    JSONObject object = new JSONObject();
                    object.put("key", url);
                    array.put(object);
                }
            }

            map.put("pic", array.toString());
            // Sends the last known location from LocationUtil with the order.
            map.put("lbsInfo", LocationUtil.getInstance().getLastLocation().splitLocation());

            final HttpLogCallback submitCallback = new HttpLogCallback<BaseNetBean>() {
                @Override
                public void onFailure2(Request request, Response response, String content, String message) {
                    super.onFailure2(request, response, content, message);
                    remoteIds.clear();
                    remoteUrls.clear();
                    // localPicPaths stays null until some upload has copied local files.
                    if (localPicPaths != null) {
                        for (String path : localPicPaths) {
                            File file = new File(path);
                            file.delete();
                        }
                    }
                    dismissLoadingDialog();
                    if (content == null) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        int code = jsonObject.getInt("code");
                        //3029时弹窗显示服务端提示
                        if (code == 3029) {
                            String msg = jsonObject.getString("msg");
                            if (TextUtils.isEmpty(msg)) {
                                msg = "上传失败，请重新上传";
                            }
                            showSingleDialog("上传失败", msg);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ToastUtil.showError(mContext, "上传失败");
                }

                @Override
                public void onComplete(Request request, Response response, BaseNetBean bean) {
                    dismissLoadingDialog();
                    remoteIds.clear();
                    remoteUrls.clear();

                    ToastUtil.showSuccess(mContext, "上传成功");
                    if (localPicPaths != null) {
                        for (String path : localPicPaths) {
                            File file = new File(path);
                            file.delete();
                        }
                    }
                    finishWithResult();
                    finish();
                }
            };
            HttpUtil.getInstance().post2(ApiUrls.SUBMIT_PICTURE_URL, map, submitCallback, BaseNetBean.class, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * True only when the external storage state equals MEDIA_MOUNTED.
     */
    public static boolean hasSDcard() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    class PictureAdapter extends RecyclerView.Adapter<PictureViewHolder> {

        @Override
        public int getItemCount() {
            int picNum = pictureUrls.size();
            // Below 10 pictures an extra add tile is shown: 9 pictures give 10 items, and 10
            // pictures give 10 items with no add tile.
            if (picNum < 10) {
                return picNum + 1;
            }
            return picNum;
        }

        @Override
        public void onBindViewHolder(PictureViewHolder holder, int position) {
            holder.pictureView.setTag(R.id.tag_position, position);
            holder.chooseView.setTag(R.id.tag_position, position);
            // The add tile hides and disables the delete badge; other positions load the id at
            // that grid position into a 101dp square.
            if (position == pictureUrls.size()) {
                holder.pictureView.setImageResource(R.mipmap.btn_addphoto);
                holder.chooseView.setVisibility(View.GONE);
                holder.chooseView.setClickable(false);
            } else {
                holder.chooseView.setVisibility(View.VISIBLE);
                holder.chooseView.setClickable(true);
                int px = AppUtils.dp2px(UploadPictureActivity.this, 101);
                ImageLoader.loadImageSized(pictureUrls.get(pictureIds.get(position)), holder.pictureView, px, px);
            }
        }

        @Override
        public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(UploadPictureActivity.this).inflate(R.layout.item_upload_picture, parent, false);
            return new PictureViewHolder(itemView);
        }
    }

    class PictureViewHolder extends RecyclerView.ViewHolder {

        private ImageView pictureView;
        private ImageView chooseView;

        public PictureViewHolder(View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(R.id.picture);
            chooseView = (ImageView) itemView.findViewById(R.id.choose);
            // Both views send clicks to the activity, which reads the position tag set during
            // binding.
            pictureView.setOnClickListener(UploadPictureActivity.this);
            chooseView.setOnClickListener(UploadPictureActivity.this);
        }
    }
}
