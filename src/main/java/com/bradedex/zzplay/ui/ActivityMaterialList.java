/*
 * Shows the items of the material package currently chosen in MaterialManager as a three-column
 * grid, with the package title in the toolbar. At startup the screen closes with a toast when that
 * package is missing or empty. Otherwise it copies the items for MaterialAdapter and hides the
 * search hint and empty views. The search menu item opens ActivitySearch, and finishing the screen
 * clears the current package in MaterialManager.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.Material;
import com.bradedex.zzplay.model.MaterialPackage;
import com.bradedex.play.presenter.MaterialManager;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.adapter.MaterialAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActivityMaterialList extends BaseActivity {
    private MaterialPackage materialPackage;
    private List<Material> materials;
    private MaterialAdapter adapter;
    private Toolbar toolbar;
    private TextView titleView;

    private RecyclerView recyclerView;


    private View searchHintView;
    private View searchEmptyView;


    private void loadMaterials() {
        // The copy holds the same item objects, but this list and the package's list can then
        // change independently.
        materials = new ArrayList<>(materialPackage.getItems());
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);   //设置是否显示标题
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View shadowView = findViewById(R.id.toolbar_shadow);
        shadowView.setVisibility(View.GONE);
        // The separate shadow view is shown only below Lollipop, where the toolbar draws no
        // elevation shadow of its own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            shadowView.setVisibility(View.VISIBLE);
        else
            shadowView.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.toolbar_title);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);    //recyclerView
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        searchHintView = findViewById(R.id.materialSearchHintView);
        searchEmptyView = findViewById(R.id.materialSearchEmptyView);
        // Both views start hidden, and nothing in this class shows them.
        searchHintView.setVisibility(View.GONE);
        searchEmptyView.setVisibility(View.GONE);

        adapter = new MaterialAdapter(this, materials);
        adapter.setGridMode(true);
        adapter.setSingleLine(false);
        recyclerView.setAdapter(adapter);

        titleView.setText(materialPackage.getTitle());
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_list);
        setShareCheckEnabled(true);

        //载入materials
        materialPackage = MaterialManager.getInstance().getCurrentPackage();

        if (materialPackage == null || materialPackage.getItems() == null || materialPackage.getItems().isEmpty()) {
            AppUtil.showToast("素材为空");
            finish();
            return;
        }

        loadMaterials();

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.material_list_menu, menu);
        // Returning true makes the inflated search item appear.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared current package so a later launch does not reuse it; a screen made
        // again (the phone turned) keeps it.
        if (isFinishing()) {
            MaterialManager.getInstance().setCurrentPackage(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Home finishes the screen and search opens ActivitySearch; both still pass the
                // item to super afterward.
                break;
            case R.id.action_search:
                startActivity(new Intent(this, ActivitySearch.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
