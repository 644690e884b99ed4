/*
 * Hosts a toolbar with a search action, a sliding tab strip and a ViewPager whose pages are child
 * fragments held in a list parallel to the tab titles. onCreateView asks DataRepository whether a
 * latest material exists, builds both lists with or without the materials page, then wires
 * toolbar, adapter and tab strip. Afterwards ValidFlag events add or remove the materials page at
 * index 1 through addTab and removeTab. Between onCreate and onDestroy the fragment is registered
 * on the default EventBus. It posts ActionEvent(2) on resume, on hidden changes and on each page
 * switch, and returns to the first tab on SkipEvent.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.database.DataRepository;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {

	/**
	 * Tab labels kept index-aligned with fragments: entry i labels page i, so every insert or
	 * removal must touch both lists at the same index.
	 */
	private ArrayList<String> tabTitles;
	private SlidingTabLayout tabLayout;
	private FragmentManager fragmentManager;
	private ViewPager viewPager;
	private boolean hasMaterialsTab = false;
	/**
	 * Largest page count: home, materials and book area. The ValidFlag handler compares the list
	 * size against it to tell whether the materials page is present.
	 */
	private static final int TAB_COUNT = 3;
	private FragmentStatePagerAdapter pagerAdapter;
	private List<Fragment> fragments;

	private void initTabs() {
		fragments = new ArrayList<>();
		tabTitles = new ArrayList<String>();
		fragments.add(new PlayListFragment());
		tabTitles.add("首页");
		if (hasMaterialsTab) {
			fragments.add(new MaterialFragment());
			tabTitles.add("素材区");
		}
		fragments.add(new BookAreaFragment());
		tabTitles.add("教材区");
	}

	private void setupViews(final View rootView) {
		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

		toolbar.inflateMenu(R.menu.home_fragment_menu);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();

				if (id == R.id.action_search) {
					Intent intent = new Intent(getActivity(), ActivitySearch.class);
					startActivity(intent);
					return true;
				}
				return false;
			}
		});
		View shadow = rootView.findViewById(R.id.toolbar_shadow);
		shadow.setVisibility(View.GONE);
		// 低版本显示阴影
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			shadow.setVisibility(View.VISIBLE);
		} else {
			shadow.setVisibility(View.GONE);
		}

		tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tabLayout);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

		// With 3 tabs the limit is 2, so every page stays alive beside whichever one is shown.
		viewPager.setOffscreenPageLimit(TAB_COUNT - 1);
		fragmentManager = getChildFragmentManager();
		pagerAdapter = new FragmentStatePagerAdapter(fragmentManager) {
			@Override
			public int getCount() {
				return fragments.size();
			}

			// The first page gets 0, its own index, so it stays in place. Any other page,
			// including one already removed (indexOf gives -1), gets -2,
			// PagerAdapter.POSITION_NONE, so notifyDataSetChanged drops it and rebuilds it through
			// getItem.
			@Override
			public int getItemPosition(Object object) {
				// 重写这个方法，除首页外每个Tab的内容每次都更新
				return fragments.indexOf (object) == 0 ? 0 : -2;
			}

			// Returns the stored instance rather than creating one, so the pages are the objects
			// built in initTabs or addTab.
			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
		};

		viewPager.setAdapter(pagerAdapter);
		tabLayout.setViewPager(viewPager, tabTitles.toArray(new String[0]));
		viewPager.addOnPageChangeListener (new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// 每次切换TAB都发送事件
				EventBus.getDefault().post (new EventModels.ActionEvent (2));
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});
	}

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	/**
	 * Callable only after onCreateView has built the lists and the adapter. It always inserts a
	 * MaterialFragment, whatever the title. The tab strip is bound again because it was given a
	 * copied array of titles.
	 */
	public void addTab (int index, String title) {
		tabTitles.add(index, title);
		fragments.add (index, new MaterialFragment());
		pagerAdapter.notifyDataSetChanged();

		tabLayout.setViewPager(viewPager, tabTitles.toArray(new String[0]));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault ().register (this);
	}

	public void removeTab (int index) {
		tabTitles.remove(index);
		fragments.remove (index);
		pagerAdapter.notifyDataSetChanged();

		tabLayout.setViewPager(viewPager, tabTitles.toArray(new String[0]));
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_home, container, false);

		hasMaterialsTab = DataRepository.getLatestMaterial() != null;

		initTabs();
		setupViews(v);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy ();
		EventBus.getDefault ().unregister (this);
	}

	public void onEvent(EventModels.SkipEvent event) {
		tabLayout.setCurrentTab(0, false); // 跳转到首页
	}

	@Override
	public void onHiddenChanged(boolean hide) {
		super.onHiddenChanged(hide);
		EventBus.getDefault().post (new EventModels.ActionEvent (2));
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().post (new EventModels.ActionEvent (2));
	}

	/**
	 * The change runs on the UI thread through viewPager.post. A size of 2 means the materials
	 * page is absent: a valid flag turns [Home, Book] into [Home, Material, Book], and further
	 * valid flags are ignored once the size is 3. An invalid flag removes index 1 only when the
	 * size is 3.
	 */
	public void onEvent(final EventModels.ValidFlag flag) {
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				if (flag.valid) { // 添加素材区Tab
					// 判断已有fragments数量
					if (fragments.size() < TAB_COUNT) {
						addTab (1, "素材区");
					}
				} else { // 删除素材区Tab
					if (fragments.size() == TAB_COUNT) {
						removeTab (1);
					}
				}
			}
		});
	}
}
