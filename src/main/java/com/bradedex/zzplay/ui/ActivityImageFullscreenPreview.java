/*
 * Full-screen, swipeable image viewer. Callers fill the static imagePaths list (and optionally
 * imageBitmaps), set intent extras for the start page, for whether deletion is offered and for
 * whether remote paths use the download cache, and then start the activity. A ViewPager with
 * ImagePagerAdapter shows one zoomable view per path, reuses removed views and loads each image
 * through Fresco. A tap toggles the action bar and page indicator, which hideHandler hides again
 * after three seconds. Deleting removes the current entry from the static lists and rebuilds the
 * pages.
 */
package com.bradedex.zzplay.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.DownloadCache;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.widget.zoomable.ZoomableDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/*
    本类功能
        同时具备全屏预览及批量预览功能
        统一用法：
            设置imagePaths和currentPosition
            调用startActivity
 */

public class ActivityImageFullscreenPreview extends AppCompatActivity {
    //外界引用
    public static ArrayList<Bitmap> imageBitmaps;
    /**
     * Shared with callers and read directly by the adapter and the indicator. Its size is the page
     * count, and deletions here remove entries from the very list the caller set.
     */
    public static ArrayList<String> imagePaths;

    //界面引用
    protected ViewPager viewPager;
    protected ImagePagerAdapter pagerAdapter;
    /**
     * Shows "position/total" as written by updateIndicator.
     */
    protected TextView indicatorView; //1/7

    //整体传递
    protected int currentPosition=0;

    //壁纸
    private boolean darkBackground = true;
    //可否编辑
    public boolean canModify = true;
    //远程地址是否使用缓存
    public boolean cacheEnabled = false;

    /**
     * Every message hides the action bar and the indicator, whatever its type. Only type 2 is
     * posted in this class, and pending type-2 messages are removed before each post, so the
     * three-second countdown restarts instead of stacking timers.
     */
    private Handler hideHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (getSupportActionBar() != null) getSupportActionBar().hide();
            if (indicatorView.getVisibility() == View.VISIBLE)
                indicatorView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Toggles the action bar and the indicator separately, so one can be shown while the other is
     * hidden; each show restarts the auto-hide timer.
     */
    private void toggleControls(){

        if (getSupportActionBar() != null) {
            if (getSupportActionBar().isShowing()) {
                getSupportActionBar().hide();
            } else {
                getSupportActionBar().show();
                hideHandler.removeMessages(2);
                hideHandler.sendEmptyMessageDelayed(2, 3000); //自动隐藏ActionBar
            }
        }

        if (indicatorView.getVisibility() == View.VISIBLE)
            indicatorView.setVisibility(View.INVISIBLE);
        else {
            indicatorView.setVisibility(View.VISIBLE);
            hideHandler.removeMessages(2);
            hideHandler.sendEmptyMessageDelayed(2, 3000); //自动隐藏ActionBar
        }
    }


    private void deleteCurrentImage(){
        // imageBitmaps is optional and may be null, but imagePaths must hold an entry at
        // currentPosition; both lists are indexed together.
        if (imageBitmaps != null)
            imageBitmaps.remove(currentPosition);
        imagePaths.remove(currentPosition);

        if (imagePaths.size() == 0) this.finish();
        updateIndicator();
        // Because getItemPosition returns POSITION_NONE, this makes the pager destroy and rebuild
        // every page, so the deleted image disappears.
        pagerAdapter.notifyDataSetChanged();
    }


    private void initViews() {
        viewPager = (ViewPager)findViewById(R.id.ppt_preview_ViewPager);
        indicatorView = (TextView)findViewById(R.id.ppt_indicator);

        //ActionBar
        Toolbar toolbar = (Toolbar)  findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setTitle("图片浏览");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Starts the first auto-hide countdown, so the bar shown on entry goes away after three
        // seconds without a tap.
        hideHandler.sendEmptyMessageDelayed(2, 3000); //自动隐藏ActionBar

        if (darkBackground)
            viewPager.setBackgroundColor(getResources().getColor(R.color.wide_ppt_dark_background));
        else
            viewPager.setBackgroundColor(getResources().getColor(R.color.white));


        //主分页浏览
        pagerAdapter = new ImagePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps currentPosition in step with swipes, because delete and the indicator both
                // read it.
                currentPosition = position;
                updateIndicator();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Jumps to the start page without a scroll animation. The direct updateIndicator call sets
        // the text for that page without waiting for a selection event.
        viewPager.setCurrentItem(currentPosition, false);
        updateIndicator();
    }


    private void updateIndicator() {
        // Shows a 1-based position; example: currentPosition 2 with 7 paths gives "3/7".
        String text = String.format("%d/%d", currentPosition + 1, imagePaths.size());
        indicatorView.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flags are applied before any content is set, as
        // requestWindowFeature requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppt_fullscreen_preview);


        //解析参数
        currentPosition = this.getIntent().getIntExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_POSITION", currentPosition);
        canModify = this.getIntent().getBooleanExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", true);
        cacheEnabled = this.getIntent().getBooleanExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", false);
        // With no paths there is nothing to page through, so the screen closes before initViews or
        // updateIndicator can read the list.
        if ((imagePaths == null) || (imagePaths.size() < 1)) {
            finish();
            return;
        }


        //界面处理
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete menu is inflated only for modifiable previews; otherwise the bar shows just
        // the home button.
        if (canModify)
            getMenuInflater().inflate(R.menu.image_fullscreen_preview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //Action Bar的Home Button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_delete_image:
                // Delete leaves the switch and still passes the item to super, while home returns
                // true at once.
                deleteCurrentImage();
                break;
        }

        return super.onOptionsItemSelected(item);
    }





    /**
     * Each page object is the ZoomableDraweeView itself. Views removed by destroyItem go into
     * recycledViews, and instantiateItem reuses them before building new ones.
     */
    class ImagePagerAdapter extends PagerAdapter {
        private Context context;
        private int screenWidth;
        private int screenHeight;

        private LinkedList<ZoomableDraweeView> recycledViews;

        public ImagePagerAdapter(Context context) {
            this.context = context;
            // Screen size is read once, and each newly built page is laid out at that full-screen
            // size.
            screenWidth = AppUtil.getScreenWidth(ActivityImageFullscreenPreview.this);
            screenHeight = AppUtil.getScreenHeight(ActivityImageFullscreenPreview.this);
            recycledViews = new LinkedList<ZoomableDraweeView>();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object == null)
                return;

            // Finds the child that is the page object, removes it and pools it. Every child is
            // cast to ZoomableDraweeView, so the container must hold only such views.
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                ZoomableDraweeView v = (ZoomableDraweeView) container.getChildAt(i);
                if (v == object) {
                    container.removeView(v);
                    recycledViews.add(v);
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            // A null list means no pages.
            if (imagePaths == null) return 0;
            return imagePaths.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ZoomableDraweeView view = null;
            // A new view is built only when the pool is empty. A pooled view keeps the hierarchy
            // and touch listener it got when it was built, so only its controller is replaced
            // below. If the pool is empty and the position is past the list end, null is returned
            // and nothing is added.
            if (recycledViews.size() == 0) {
                if (position < imagePaths.size()) {
                    view = new ZoomableDraweeView(context);
                    view.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));
                    GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                            .build();
                    view.setHierarchy(hierarchy);
                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Toggles the controls when the finger lifts. Returning false leaves
                            // the event to the view's own zoom and pan handling.
                            if (event.getAction() == MotionEvent.ACTION_UP)
                                toggleControls();

                            return false;
                        }
                    });
                }
            } else {
                view = recycledViews.removeFirst();
            }

            if (view != null) {
                String path = imagePaths.get(position);

                Uri uri = null;

                File file = new File(path);
                // Source order: an existing local file first. When caching is on, a downloaded
                // cache file comes next, or else the cache's proxy URL. Otherwise the path is
                // parsed as a URI unchanged. Example: a remote path with caching off goes to
                // Fresco as it is.
                if (file.exists()){
                    uri = Uri.fromFile(file);
                } else if (cacheEnabled){
                    //查询可否播放文件
                    File cacheFile = DownloadCache.getDataFile(path);
                    if (cacheFile != null && cacheFile.exists()){
                        uri = Uri.fromFile(cacheFile);
                    }else{
                        uri = Uri.parse(DownloadCache.getCache().getProxyUrl(path));
                    }
                }else{
                    uri = Uri.parse(path);
                }

                // Tap-to-retry lets the user tap a failed image to load it again.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setUri(uri)
                        .setTapToRetryEnabled(true)
                        .build();
                view.setController(controller);

                container.addView(view);
            }
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as gone on each data change, which forces a full rebuild so
            // deletions and shifted indexes show correctly.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
