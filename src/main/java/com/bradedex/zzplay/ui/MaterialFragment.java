/*
 * Lists the packages of the latest stored material in a vertical RecyclerView. The fragment
 * registers with EventBus in onCreate and unregisters in onDestroy, so a ReloadEvent in between
 * reruns loadPackages. A single packages list is created in initData and filled in place, and it
 * is shared with the adapter and with MaterialManager. When there is no material or it has no
 * packages, a ValidFlag(false) event is posted and the list is left as it was.
 */
package com.bradedex.zzplay.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.db.bean.MaterialData;
import com.bradedex.zzplay.model.MaterialPackage;
import com.bradedex.play.presenter.MaterialManager;
import com.bradedex.zzplay.database.DataRepository;
import com.bradedex.zzplay.ui.adapter.MaterialPackageAdapter;
import com.bradedex.zzplay.ui.event.EventModels;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class MaterialFragment extends Fragment
{
    private RecyclerView recyclerView;

    /**
     * Filled in place with clear/addAll rather than replaced, so the adapter and MaterialManager
     * keep seeing the same instance.
     */
    private List<MaterialPackage> packages;
    private MaterialPackageAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 注册事件
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_material, container, false);

        // Runs before initRecyclerView, so on the first load the adapter is still null and is then
        // built over the already filled list.
        initData();

        initRecyclerView(view);

        return view;
    }

    private void initData()
    {
        packages = new ArrayList<MaterialPackage>();
        loadPackages();
    }

    private void initRecyclerView(View view)
    {
        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        recyclerView.setNestedScrollingEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MaterialPackageAdapter(getContext(), packages);
        recyclerView.setAdapter(adapter);
    }

    private void loadPackages()
    {
        MaterialData data = DataRepository.getLatestMaterial();
        // An early return on either failure keeps whatever packages were loaded before.
        if(data == null)
        {
            EventBus.getDefault().post(new EventModels.ValidFlag(false));
            return;
        }

        List<MaterialPackage> list = data.getMaterialPackages();
        if(list == null || list.size() <= 0)
        {
            EventBus.getDefault().post(new EventModels.ValidFlag(false));
            return;
        }

        this.packages.clear();
        this.packages.addAll(list);

        // Null during the first load from onCreateView; later reloads refresh the list here.
        if(this.adapter != null)
            this.adapter.notifyDataSetChanged();

        MaterialManager.getInstance().setPackages(packages);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * 刷新事件相关 **
     */

    public void onEvent(EventModels.ReloadEvent event)
    {
        // Delivered by EventBus on the thread that posted the ReloadEvent.
        loadPackages();
    }
}
