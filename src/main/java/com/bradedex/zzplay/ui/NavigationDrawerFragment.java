/*
 * Side navigation drawer: setUp binds the drawer's rows inside the host activity's view, routes
 * their clicks to the host cast as ActivityMainU1, and builds an ActionBarDrawerToggle tying the
 * drawer to the toolbar. setUp must run before closeDrawer, openDrawer, setUserInfo,
 * updateTeacherReviewRed, onResume or a configuration change, since each uses fields it assigns.
 * Preferences record whether the drawer has been closed once and whether the everyday-theater hint
 * has been shown; the latter drives a marker view and a first-use dialog. The teacher-review red
 * dot is refreshed from AppPreferences on resume, on drawer close and on each JsonPayload bus
 * event. CircleBitmapDrawable draws the avatar bitmap clipped to an oval filling its bounds.
 */
package com.bradedex.zzplay.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.zzplay.ui.event.EventModels;
import de.greenrobot.event.EventBus;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {

    /**
     * Remember the position of the selected item.
     */
    private static final String KEY_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Remember whether the navigation drawer has been learned.
     */
    private static final String KEY_DRAWER_LEARNED = "navigation_drawer_learned";

    /**
     * True when onCreate restored selectedPosition from a saved state.
     */
    private boolean hasSavedState;

    /**
     * Last selected drawer position; saved in onSaveInstanceState and restored in onCreate.
     */
    private int selectedPosition = 0;

    /**
     * Clickable drawer rows, assigned in setUp and dispatched by view id in onClick.
     */
    protected ViewGroup pointGroup,
            classGroup,
            collectBookGroup,
            changeBookGroup,
            commentGroup,
            settingGroup,
            everydayTheaterGroup,
            videoGroup,
            teacherReviewGroup;
    protected ImageView avatarImage;
    /**
     * Shown until the everyday-theater hint has been shown once.
     */
    protected View everydayTheaterMark;
    /**
     * Mirrors the KEY_DRAWER_LEARNED preference; becomes true on the first drawer close.
     */
    private boolean drawerLearned;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * The fragment's view as found by id in the host activity in setUp; passed to the DrawerLayout
     * to open, close and query the drawer.
     */
    private View fragmentView;

    /**
     * Red dot inside teacherReviewGroup, visible while AppPreferences reports review history.
     */
    protected View teacherReviewRed;

    /**
     * Before setUp drawerLayout is null, so this only records the position.
     */
    private void selectPosition(int position) {
        selectedPosition = position;
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentView);
        }
    }

    private void showEverydayTheaterHint() {
        new MaterialDialog.Builder(getActivity())
                .content("建议您熟练掌握五十音后再使用每日剧场，请确认是否具备五十音基础")
                .negativeText("我已掌握")
                .positiveText("还需学习")
                .callback( new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative( MaterialDialog dialog ) {
                        getMainActivity().openTalkGroup();

                    }

                    @Override
                    public void onPositive( MaterialDialog dialog ) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming may follow a change in review history, so the dot is recomputed.
        updateTeacherReviewRed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when a saved state exists.
        outState.putInt(KEY_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(KEY_DRAWER_LEARNED, false);
        // Unregistering first keeps a repeated onCreate on the same instance from registering
        // twice, which EventBus rejects.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(KEY_SELECTED_POSITION);
            hasSavedState = true;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(fragmentView);
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // Closes the drawer here only if setUp has already assigned drawerLayout.
        selectPosition(selectedPosition);
        return view;
    }

    public View getGoogleDrawerView() {
        return fragmentView.findViewById(R.id.googleDrawer);
    }

    /**
     * Every row click goes through this cast, so the host must be an ActivityMainU1 or a
     * ClassCastException is thrown.
     */
    public ActivityMainU1 getMainActivity() {
        return (ActivityMainU1) getActivity();
    }

    public boolean isDrawerOpen() {
        // False before setUp.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.videoGroup:
                getMainActivity().openLessonShortcut();
                break;
            case R.id.everydayTheaterGroup:
                // On the first tap the marker is hidden and the hint recorded before the dialog
                // shows, so the hint counts as shown however the dialog is closed; later taps open
                // the talk group directly.
                if (!AppPreferences.isHintShown("hint_first_use_of_everyday_theater")) {
                    everydayTheaterMark.setVisibility(View.GONE);
                    AppPreferences.setHintShown(true, "hint_first_use_of_everyday_theater");
                    showEverydayTheaterHint();
                }
                else {
                    getMainActivity().openTalkGroup();
                }
                break;
            case R.id.classGroup:
                getMainActivity().openClassGroup();
                break;
            case R.id.pointGroup:
                getMainActivity().openMyPoint();
                break;
            case R.id.imgAvatar:
                getMainActivity().openUserInfo();
                break;
            case R.id.collectBookGroup:
                getMainActivity().openCollectBook();
                break;
            case R.id.changeBookGroup:
                getMainActivity().openChooseBook();
                break;
            case R.id.commentGroup:
                getMainActivity().openComment();
                break;
            case R.id.settingGroup:
                getMainActivity().openSettings();
                break;
            case R.id.teacherReviewGroup:
                getMainActivity().openTeacherReview();
                break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Any JsonPayload event refreshes the dot; the payload itself is not inspected.
     */
    public void onEvent(EventModels.JsonPayload jsonHolder) {
        updateTeacherReviewRed();
    }

    public void openDrawer() {
        drawerLayout.openDrawer(fragmentView);
    }

    /**
     * The bitmap must be non-null, since CircleBitmapDrawable reads its width and height in the
     * constructor.
     */
    public void setUserInfo(String username, String email, Bitmap bitmap) {
        ImageView img = (ImageView) fragmentView.findViewById(R.id.imgAvatar);
        TextView txtName = (TextView) fragmentView.findViewById(R.id.txtUsername);

        txtName.setText(username);
        img.setImageDrawable(new CircleBitmapDrawable(bitmap));
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer
     * interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // Views are looked up through the activity by the fragment's id, so the fragment must
        // already be in the activity's layout.
        fragmentView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;


        videoGroup = (ViewGroup) fragmentView.findViewById(R.id.videoGroup);
        classGroup = (ViewGroup) fragmentView.findViewById(R.id.classGroup);
        pointGroup = (ViewGroup) fragmentView.findViewById(R.id.pointGroup);
        everydayTheaterGroup = (ViewGroup) fragmentView.findViewById(R.id.everydayTheaterGroup);
        collectBookGroup = (ViewGroup) fragmentView.findViewById(R.id.collectBookGroup);
        changeBookGroup = (ViewGroup) fragmentView.findViewById(R.id.changeBookGroup);
        commentGroup = (ViewGroup) fragmentView.findViewById(R.id.commentGroup);
        settingGroup = (ViewGroup) fragmentView.findViewById(R.id.settingGroup);
        teacherReviewGroup = (ViewGroup) fragmentView.findViewById(R.id.teacherReviewGroup);

        avatarImage = (ImageView) fragmentView.findViewById(R.id.imgAvatar);

        everydayTheaterMark = fragmentView.findViewById(R.id.everydayTheaterMark);
        // The marker tracks the same preference key that onClick sets on the first tap.
        if (!AppPreferences.isHintShown("hint_first_use_of_everyday_theater")) {
            everydayTheaterMark.setVisibility(View.VISIBLE);
        }
        else {
            everydayTheaterMark.setVisibility(View.GONE);
        }

        teacherReviewRed = teacherReviewGroup.findViewById(R.id.teacherReviewRed);
        teacherReviewRed.setVisibility(View.GONE);


        avatarImage.setOnClickListener(this);
        videoGroup.setOnClickListener(this);
        classGroup.setOnClickListener(this);
        pointGroup.setOnClickListener(this);
        everydayTheaterGroup.setOnClickListener(this);
        collectBookGroup.setOnClickListener(this);
        changeBookGroup.setOnClickListener(this);
        commentGroup.setOnClickListener(this);
        settingGroup.setOnClickListener(this);
        teacherReviewGroup.setOnClickListener(this);

        // The teacher-review row is shown only when the presenter's hasGood(215) is true.
        if (PresenterHolder.getPresenter().hasGood(215)) {
            teacherReviewGroup.setVisibility(View.VISIBLE);
        }
        else {
            teacherReviewGroup.setVisibility(View.GONE);
        }
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.myPrimaryDarkColor));

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(), /* host Activity */
                drawerLayout, /* DrawerLayout object */
                toolbar,
                R.string.drawer_open, /* "open drawer" description for accessibility */
                R.string.drawer_close /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Both callbacks do nothing when isAdded() is false.
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                // The first close persists the learned flag with commit, a synchronous write;
                // later closes skip it.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity())
                            .edit()
                            .putBoolean(KEY_DRAWER_LEARNED, true)
                            .commit();
                }

                // Closing the drawer refreshes the dot so a change made while it was open shows on
                // next open.
                updateTeacherReviewRed();

                // Lets the host rebuild its options menu for the drawer's closed state.
                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!NavigationDrawerFragment.this.isAdded()) {
                    return;
                }

                NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
            }
        };

        // Defer code dependent on restoration of previous instance state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Makes the toggle receive the drawer's open and close callbacks; setDrawerListener
        // replaces any earlier listener.
        drawerLayout.setDrawerListener(drawerToggle);


    }

    public void updateTeacherReviewRed() {
        if (AppPreferences.isContainReviewHistory()) {
            teacherReviewRed.setVisibility(View.VISIBLE);
        }
        else {
            teacherReviewRed.setVisibility(View.GONE);
        }
    }

    /**
     * Draws its bitmap through a BitmapShader into an oval that fills the current bounds; square
     * bounds give a circle.
     */
    public static class CircleBitmapDrawable extends Drawable {
        private final Bitmap bitmap;
        private final RectF rect;
        private final Paint paint;

        private final int width;
        private final int height;

        public CircleBitmapDrawable(Bitmap bitmap) {
            this.bitmap = bitmap;
            rect = new RectF();
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            // The shader has no matrix, so the bitmap is drawn unscaled from the canvas origin,
            // and CLAMP repeats edge pixels wherever the bounds exceed the bitmap.
            paint.setShader(new BitmapShader(this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            // Intrinsic size is the bitmap's pixel size, fixed at construction.
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setAntiAlias(boolean aa) {
            paint.setAntiAlias(aa);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            // rect is only set in onBoundsChange; it stays empty until bounds are assigned.
            canvas.drawOval(rect, paint);
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getOpacity() {
            // -3 is the value of PixelFormat.TRANSLUCENT; pixels outside the oval are left
            // transparent.
            return -3;//TRANSLUCENT;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            rect.set(bounds);
        }


        @Override
        public void setAlpha(int i) {
            // Skips the redraw when the alpha is unchanged.
            if (paint.getAlpha() != i) {
                paint.setAlpha(i);
                invalidateSelf();
            }
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public void setDither(boolean dither) {
            paint.setDither(dither);
            invalidateSelf();
        }

        @Override
        public void setFilterBitmap(boolean filter) {
            paint.setFilterBitmap(filter);
            invalidateSelf();
        }
    }


}
