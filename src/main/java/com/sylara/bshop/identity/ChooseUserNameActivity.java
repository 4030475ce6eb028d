/*
 * Shows the user names found for a phone number and returns the one the user picks.
 * ForgetUserNameActivity passes the list in the launching intent under its USER_LIST key. An empty
 * or absent list shows an empty page instead of rows. Tapping a row asks for confirmation, and
 * then the row's ucname goes back to the caller as the "user_name" extra with RESULT_OK.
 */
package com.sylara.bshop.identity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sylara.bshop.BaseActivity;
import com.sylara.bshop.R;
import com.sylara.bshop.adapter.UserNameAdapter;
import com.sylara.bshop.bean.UserName;
import com.sylara.bshop.widget.EmptyPage;
import com.sylara.bshop.widget.TitleBar;

import java.util.ArrayList;

public class ChooseUserNameActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TitleBar titleBar;
    private ListView listView;
    private UserNameAdapter adapter;
    private ChooseUserNameActivity activity;
    private EmptyPage emptyPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_choose_user_name);
        setCheckLogin(false);
        // initView has to run before initData, because initData writes into the adapter and the
        // empty page that initView creates; swapping the two calls would hit null fields.
        initView();
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        ArrayList<UserName> data = intent.getParcelableArrayListExtra(ForgetUserNameActivity.USER_LIST);
        // A null list covers a launch without the extra. In both cases the empty page switches
        // from the loading state set in initView to the not-found state.
        if (data == null || data.size() <= 0) {
            emptyPage.showEmpty(R.mipmap.img_state_empty, R.string.not_find_result);
        } else {
            adapter.setItems(data);
        }

    }

    private void initView() {
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle("找回用户名");
        titleBar.getLeftBtn().setOnClickListener(this);
        titleBar.setBottomLineIsVisible(true);

        listView = (ListView) findViewById(R.id.lv_user_name);
        adapter = new UserNameAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // The empty page is added next to the list in the list's own parent and registered as its
        // empty view, so ListView shows it only while the adapter holds no items; it starts in the
        // loading state until initData decides.
        emptyPage = new EmptyPage(activity);
        emptyPage.showLoading();
        emptyPage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup parent = (ViewGroup) listView.getParent();
        parent.addView(emptyPage);
        listView.setEmptyView(emptyPage);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_button_left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        showNormalDialog("", "是否登录此账号", "取消", "确定", new NormalDialogListener() {
            @Override
            public void onRightClick() {
                Intent intent = new Intent();
                intent.putExtra("user_name", ((UserName) adapter.getItem(position)).ucname);
                // The caller forwards this result unchanged from its own onActivityResult.
                activity.setResult(RESULT_OK, intent);
                activity.finish();
            }

            @Override
            public void onCancelClick() {

            }
        });
    }

}
