/*
 * Shows a titled, scrolling list of method images. The title, a ratio and the image path list come
 * from intent extras and go to ActivityPackageDetail's DescriptionImageAdapter. The screen closes
 * at once when StudyHolder reports idle.
 */
package com.bradedex.zzplay.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.StudyHolder;

import java.util.ArrayList;

public class ActivityLearnMethod extends AppCompatActivity {

    private ListView listView;

    private String title;
    private float lastRatio;
    private ArrayList<String> imagePaths;
    private ActivityPackageDetail.DescriptionImageAdapter adapter;

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The separate shadow view is shown only below Lollipop, where the toolbar draws no
        // elevation shadow of its own.
        View shadowView = findViewById(R.id.toolbar_shadow);
        shadowView.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            shadowView.setVisibility(View.VISIBLE);
        else
            shadowView.setVisibility(View.GONE);

        //自适应图片ListView
        listView = (ListView)findViewById(R.id.learnMethodImageListView);
        adapter = new ActivityPackageDetail.DescriptionImageAdapter(this, imagePaths, lastRatio);
        listView.setAdapter(adapter);
    }



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_method);

        // Checked before any extras are read, so an idle state closes the screen before views are
        // built.
        if (StudyHolder.isIdle()) {
            finish();
            return;
        }

        title = getIntent().getStringExtra("com.bradedex.zzplay.VAL_LEARN_METHOD_TITLE");
        // A missing ratio defaults to 0 and is passed to the adapter unchanged.
        lastRatio = getIntent().getFloatExtra("com.bradedex.zzplay.VAL_LEARN_METHOD_LAST_RATIO", 0f);
        // getExtras() returns null when the intent carries no extras, so the launcher must supply
        // the image list extra.
        imagePaths = getIntent().getExtras().getStringArrayList("com.bradedex.zzplay.VAL_LEARN_METHOD_IMAGE_ARRAY");
        initViews();
    }

    //Action Bar的Home Button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        CiDaoApplication.setTopActivity(this);
        Analytics.getInstance().onActivityResume(this);
    }

}
