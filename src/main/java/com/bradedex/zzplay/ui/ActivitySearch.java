/*
 * Drives a search screen where typed text is routed three ways: text accepted by matchesWorkCode
 * becomes a remote user lookup, ten-character share codes become a share-record lookup, and
 * anything else filters the locally held material list. Each keystroke flows from the text watcher
 * into handleSearchText, which skips text equal to the last handled value and dispatches to
 * queryUser, queryShareCode or searchMaterials. Remote answers for users and share records are
 * kept in resultCache, so repeating a query reuses the stored answer instead of a network call.
 * The screen switches between a quick-search chip panel, an empty-result message, a material grid
 * and a user list by toggling view visibility. One progress dialog is shared by all remote calls,
 * and an EventBus registration made in onCreate and dropped in onDestroy refreshes the user list
 * when follow data changes.
 */
package com.bradedex.zzplay.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.PlayRecord;
import com.bradedex.zzplay.db.bean.UserInfoData;
import com.bradedex.zzplay.model.Material;
import com.bradedex.zzplay.model.PlayDataBundle;
import com.bradedex.play.presenter.MaterialManager;
import com.bradedex.play.presenter.RemoteSyncPresenter;
import com.bradedex.zzplay.database.DataRepository;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.AvatarHelper;
import com.bradedex.zzplay.ui.adapter.MaterialAdapter;
import com.bradedex.zzplay.ui.event.EventModels;
import com.wefika.flowlayout.FlowLayout;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivitySearch extends BaseActivity implements View.OnClickListener
{
    private AppCompatEditText searchInputView;
    private View clearInputBtn;
    private View exitBtn;

    private View contentGroup;
    private RecyclerView materialRecyclerView;
    private RecyclerView userRecyclerView;

    private View searchHintView;
    private TextView emptyHintView;
    private TextView recommendHintView;
    private FlowLayout recommendGroup;

    // material list
    private MaterialAdapter materialAdapter;
    /**
     * Backing list owned by materialAdapter; it is cleared and refilled in place, so the adapter
     * never needs a new list reference.
     */
    private List<Material> materialList;

    // user result
    private UserSearchAdapter userAdapter;
    /**
     * Same list instance passed to userAdapter, refilled in place by showUserResults.
     */
    private List<UserInfoData> userList;

    // parameters
    private String lastSearchText;
    /**
     * Keyed by the query text (upper-cased for share codes, as typed for user ids); a value may be
     * a PlayRecord, a UserInfoData or null, and a null entry is replayed as "no result" instead of
     * a fresh request.
     */
    private Map<String, Object> resultCache;
    /**
     * Set true by initData and cleared on the first onResume, so the delayed keyboard pop-up
     * happens once per activity instance.
     */
    private boolean firstResume;

    /**
     * Lazily created by ensureProgressDialog and reused for every remote call.
     */
    private ProgressDialog progressDialog;

    /**
     * Only onTextChanged reacts; it runs handleSearchText with autoSearch false, so typing never
     * shows the "no material" message, only the quick-search panel.
     */
    private TextWatcher searchTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            handleSearchText(s, false);
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    /**
     * Copies the chip's String tag into the input and moves the cursor to its end; setText fires
     * searchTextWatcher, which performs the search.
     */
    private View.OnClickListener recommendClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(v.getTag() != null && v.getTag() instanceof String)
            {
                String tagString = (String)v.getTag();
                searchInputView.setText(tagString);
                searchInputView.setSelection(tagString.length());
            }
        }
    };

    /**
     * Lists remote user lookup results with a follow button, reading the activity's userList and
     * calling back into the activity for progress and navigation.
     */
    class UserSearchAdapter extends RecyclerView.Adapter<UserSearchAdapter.UserViewHolder>
    {
        private List<UserInfoData> userInfos;
        private Context context;

        public UserSearchAdapter(Context context, List<UserInfoData> userInfos)
        {
            this.context = context;
            this.userInfos = userInfos;
        }

        /**
         * Calls the remote follow endpoint with the parsed id (0 if the id text does not parse),
         * then on success rebinds the row, stores the user locally and broadcasts the full stored
         * user list.
         */
        public void followUser(final int position, final UserInfoData userInfo)
        {
            if(userInfo == null)
            {
                return;
            }

            int targetUserId = AppUtil.parseIntOrDefault(userInfo.getUserId(), 0);
            showProgress("正在关注该用户，请稍等...");
            RemoteSyncPresenter.updateFavorite(targetUserId, true, new RemoteSyncPresenter.ResultCallback()
            {
                @Override
                public void onResult(boolean result)
                {
                    dismissProgress();
                    // On a false result the dialog is just dismissed; no message is shown and
                    // nothing is stored.
                    if(result == true)
                    {
                        // Rebinding reads AppPreferences.getFollowUserIds again to pick which
                        // follow control is visible for this row.
                        notifyItemChanged(position);
                        DataRepository.saveUserInfo(userInfo);
                        EventBus.getDefault().post(new EventModels.UserInfoList(DataRepository.getAllUserInfos()));
                        AppUtil.showToastWithDuration("关注成功", Toast.LENGTH_SHORT);
                    }
                }
            });
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View itemView = layoutInflater.inflate(R.layout.item_user_search_result_info, viewGroup, false);
            return new UserViewHolder(itemView);
        }

        /**
         * Parses the text fields with fallbacks (id 0, gender 1, fans 0), so malformed data still
         * renders; a null entry leaves the recycled views as they were.
         */
        @Override
        public void onBindViewHolder(UserViewHolder holder, int position)
        {
            UserInfoData userInfo = userInfos.get(position);
            if(userInfo != null)
            {
                int userId = AppUtil.parseIntOrDefault(userInfo.getUserId(), 0);
                int userGender = AppUtil.parseIntOrDefault(userInfo.getUserGender(), 1);
                int userFansCount = AppUtil.parseIntOrDefault(userInfo.getFansCount(), 0);

                holder.bindAvatar(userId, userGender);

                holder.userNameView.setText((userInfo.getUserName()));
                holder.fansCountView.setText(String.format("%s粉丝", userFansCount));

                // Rows for the signed-in account show neither the follow button nor the followed
                // hint.
                if(userId == PresenterHolder.getPresenter().getUserNumber())
                {
                    holder.followBtn.setVisibility(View.GONE);
                    holder.followedHintGroup.setVisibility(View.GONE);
                }
                else
                {
                    // user follow info
                    List<Integer> followUserIds = AppPreferences.getFollowUserIds();
                    // Follow state comes from the stored id list, not from the UserInfoData, which
                    // is why an UserInfoList event plus notifyDataSetChanged is enough to refresh
                    // it.
                    if(followUserIds.contains(userId))
                    {
                        holder.followBtn.setVisibility(View.GONE);
                        holder.followedHintGroup.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.followBtn.setVisibility(View.VISIBLE);
                        holder.followedHintGroup.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public int getItemCount()
        {
            // A null list yields 0 rows instead of throwing.
            return userInfos != null ? userInfos.size() : 0;
        }

        class UserViewHolder extends RecyclerView.ViewHolder
        {
            public SimpleDraweeView avatarView;
            public TextView userNameView;
            public TextView fansCountView;

            public TextView followBtn;
            public View followedHintGroup;

            public UserViewHolder(View itemView)
            {
                super(itemView);

                userNameView = itemView.findViewById(R.id.userName_TextView);
                fansCountView = itemView.findViewById(R.id.userFansCount_TextView);
                avatarView = itemView.findViewById(R.id.userAvatar_ImageView);
                followBtn = itemView.findViewById(R.id.followBtn);
                followedHintGroup = itemView.findViewById(R.id.followedHintGroup);

                // Both follow controls start hidden; onBindViewHolder decides which one to reveal.
                followBtn.setVisibility(View.GONE);
                followedHintGroup.setVisibility(View.GONE);

                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // getAdapterPosition returns -1 while a row is being laid out or removed,
                        // so the bounds check keeps stale clicks from indexing userInfos.
                        int itemPos = getAdapterPosition();
                        if(itemPos >= 0 && itemPos < userInfos.size())
                        {
                            UserInfoData userInfo = userInfos.get(itemPos);

                            // jump to others activity
                            Intent primaryActIntent = new Intent(context, OthersActivity.class);
                            // Id and gender are passed as the raw strings from UserInfoData under
                            // these extra keys.
                            primaryActIntent.putExtra("com.bradedex.zzplay.VAL_TARGET_USER_ID", userInfo.getUserId());
                            primaryActIntent.putExtra("com.bradedex.zzplay.VAL_TARGET_USER_GENDER", userInfo.getUserGender());
                            startActivity(primaryActIntent);
                        }
                    }
                });

                followBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        int itemPos = getAdapterPosition();
                        if(itemPos >= 0 && itemPos < userInfos.size())
                        {
                            UserInfoData userInfo = userInfos.get(itemPos);
                            followUser(itemPos, userInfo);
                        }
                    }
                });
            }

            /**
             * A new circular hierarchy with placeholder and background is built on every bind,
             * then the avatar URI for the id and gender is loaded into it.
             */
            public void bindAvatar(int userId, int userGender)
            {
                RoundingParams roundingParams = new RoundingParams();
                roundingParams.setRoundAsCircle(true);
                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                        .setPlaceholderImage(getResources().getDrawable(R.drawable.list_item_default_avatar))
                        .setRoundingParams(roundingParams)
                        .setBackground(new ColorDrawable(getResources().getColor(R.color.user_avatar_bg_color)))
                        .build();
                avatarView.setHierarchy(hierarchy);

                avatarView.setImageURI(AvatarHelper.getAvatarUriForUser(userId, userGender));
            }
        }
    }

    /**
     * Creates the dialog once and makes it non-cancelable, so it stays until dismissProgress runs
     * from a callback.
     */
    private void ensureProgressDialog()
    {
        if(progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Result holds at most ten texts: one share code (the clipboard one first, else the one from
     * getValidShareCode), then up to nine material titles picked at random without repeats.
     */
    private List<String> buildRecommendList()
    {
        List<String> recommendTexts = new ArrayList<>();

        // 获取口令，否则获取之前的有效口令
        String clipboardCode = extractShareCode();
        if(!TextUtils.isEmpty(clipboardCode))
        {
            recommendTexts.add(clipboardCode);
        }
        else
        {
            String validShareCode = getValidShareCode();
            if (!TextUtils.isEmpty(validShareCode))
            {
                recommendTexts.add(validShareCode);
            }
        }

        // 随机获取素材列表中的素材标题
        List<Material> materialList = MaterialManager.getInstance().getMaterials();
        if(materialList != null && materialList.size() > 0)
        {
            List<Integer> indices = new ArrayList<>();
            Random random = new Random();
            // Draws distinct random indices until it has all of them or nine; with 4 materials,
            // all 4 are taken in random order, and with 20, nine of the 20 are taken.
            while(indices.size() < materialList.size() && indices.size() < 9)
            {
                int index = random.nextInt(materialList.size());
                if(!indices.contains(index))
                {
                    indices.add(index);
                }
            }

            // Picked indices are always within range, so this check never drops an entry.
            for(int index:indices)
            {
                if(index >= 0 && index < materialList.size())
                {
                    Material material = materialList.get(index);
                    recommendTexts.add(material.getTitle());
                }
            }
        }

        return recommendTexts;
    }

    /**
     * Must run before initViews because the adapters are built around these list instances.
     */
    private void initData()
    {
        materialList = new ArrayList<>();
        userList = new ArrayList<>();
        resultCache = new HashMap<>();
        lastSearchText = "";
        firstResume = true;
    }

    /**
     * Looks up every view, wires both adapters (a 3-column grid for materials, a vertical list for
     * users) and registers the input and click listeners; both result lists start hidden.
     */
    private void initViews()
    {
        View shadowView = findViewById(R.id.toolbar_shadow);
        shadowView.setVisibility(View.GONE);
        // The toolbar shadow view is shown only below API 21.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            shadowView.setVisibility(View.VISIBLE);
        }
        else
        {
            shadowView.setVisibility(View.GONE);
        }

        searchInputView = findViewById(R.id.searchInputView);
        clearInputBtn = findViewById(R.id.clearInputBtn);
        exitBtn = findViewById(R.id.toolbar_exit);

        contentGroup = findViewById(R.id.contentGroup);
        materialRecyclerView = findViewById(R.id.materialRecyclerView);
        userRecyclerView = findViewById(R.id.userRecyclerView);

        searchHintView = findViewById(R.id.searchHintView);
        emptyHintView = findViewById(R.id.searchEmptyHintView);
        recommendHintView = findViewById(R.id.searchRecommendHintTextView);
        recommendGroup = findViewById(R.id.searchRecommendGroup);

        materialAdapter = new MaterialAdapter(this, materialList);
        materialAdapter.setGridMode(true);
        materialAdapter.setSingleLine(false);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        materialRecyclerView.setLayoutManager(gridLayoutManager);
        materialRecyclerView.setAdapter(materialAdapter);

        userAdapter = new UserSearchAdapter(this, userList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        userRecyclerView.setLayoutManager(linearLayoutManager);
        userRecyclerView.setAdapter(userAdapter);

        emptyHintView.setVisibility(View.GONE);
        materialRecyclerView.setVisibility(View.GONE);
        userRecyclerView.setVisibility(View.GONE);

        // Added after the adapters exist, since any text change immediately touches the result
        // views.
        searchInputView.addTextChangedListener(searchTextWatcher);

        searchInputView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The keyboard search action clears lastSearchText so the current text is handled
                // again even if unchanged, now with autoSearch true; for example "cat" with no
                // matches moves from the quick-search panel to the "no material" message.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    lastSearchText = "";
                    handleSearchText(searchInputView.getText(), true);
                    hideKeyboard();
                    return true;
                }

                return false;
            }
        });

        clearInputBtn.setOnClickListener(this);
        exitBtn.setOnClickListener(this);

        contentGroup.setOnClickListener(this);
    }

    /**
     * A share code is exactly ten characters: "ZZ" in either case, one of P, M or V in either
     * case, then seven letters or digits; "zzp1234abc" matches, while "zzx1234abc" and "zzp123" do
     * not.
     */
    private boolean isShareCode(String code)
    {
        boolean result = false;
        String regex = "^[Zz][Zz][PpMmVv][A-Za-z0-9]{7}$";
        Pattern pattern = Pattern.compile(regex);
        if(!TextUtils.isEmpty(code))
        {
            Matcher matcher = pattern.matcher(code);
            if(matcher.find())
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Trims the text and dispatches it only when it differs from the last handled text;
     * lastSearchText is updated either way, so clearing an already empty box does nothing.
     */
    private void handleSearchText(CharSequence text, boolean autoSearch)
    {
        String newText = "";
        if(text != null)
        {
            newText = text.toString().trim();
        }

        if(!newText.equals(lastSearchText))
        {
            // Work-code check runs first, so text accepted by both matchesWorkCode and isShareCode
            // is treated as a user lookup.
            if(matchesWorkCode(newText))
            {
                queryUser(newText);
            }
            else if(isShareCode(newText))
            {
                // Upper-casing makes "zzp1234abc" and "ZZP1234ABC" share one cache entry.
                queryShareCode(newText.toUpperCase());
            }
            else
            {
                searchMaterials(newText, autoSearch);
            }
        }

        lastSearchText = newText;
    }

    /**
     * showHintWhenEmpty picks between the "no material" message (keyboard search action) and the
     * quick-search panel (while typing) when nothing matches.
     */
    private void searchMaterials(String searchText, boolean showHintWhenEmpty)
    {
        // Empty text and the other two code forms fall back to the quick-search panel rather than
        // filtering materials.
        if(TextUtils.isEmpty(searchText) || matchesWorkCode(searchText) || isShareCode(searchText))
        {
            showQuickSearchHint();
            return;
        }

        // search materials
        List<Material> materialSearchResult = MaterialManager.getInstance().searchItems(searchText);
        if(materialSearchResult != null && !materialSearchResult.isEmpty())
        {
            showMaterialResults(searchText, materialSearchResult);
        }
        else
        {
            if(showHintWhenEmpty)
            {
                showNoMaterialHint();
            }
            else
            {
                showQuickSearchHint();
            }
        }
    }

    /**
     * A cached PlayRecord opens the confirmation dialog, a cached null shows the empty message,
     * and a miss starts loadShareData, whose answer arrives in onShareDataLoaded.
     */
    private void queryShareCode(final String shareCode)
    {
        if(resultCache.containsKey(shareCode))
        {
            Object cache = resultCache.get(shareCode);
            if(cache instanceof PlayRecord)
            {
                PlayRecord playRecord = (PlayRecord)cache;
                showShareCodeDialog(shareCode, playRecord);

            }
            else
            {
                showEmptyMessage("Ooooo......没有你想要的结果！");
            }
            return;
        }

        loadShareData(shareCode);
    }

    /**
     * The display id must parse to a positive number before any cache lookup or request; otherwise
     * the not-found message is shown at once.
     */
    private void queryUser(final String userId)
    {
        int userIdInt = PresenterHolder.getPresenter().parseUserDisplayId(userId);
        if(userIdInt <= 0)
        {
            showEmptyMessage("额……查无此人！");
            return;
        }

        // Cache is keyed by the text as typed, not by the parsed number.
        if(resultCache.containsKey(userId))
        {
            List<UserInfoData> queryResult = new ArrayList<>();
            Object cache = resultCache.get(userId);
            // A cached null fails instanceof, so it shows the not-found message.
            if(cache instanceof UserInfoData)
            {
                UserInfoData userInfo = (UserInfoData)cache;
                queryResult.add(userInfo);
                showUserResults(queryResult);
            }
            else
            {
                showEmptyMessage("额……查无此人！");
            }
        }
        else
        {
            showProgress("查找中...");
            RemoteSyncPresenter.fetchUserInfo(userIdInt, new RemoteSyncPresenter.DataCallback<UserInfoData>()
            {
                @Override
                public void onResult(boolean b, UserInfoData userInfo)
                {
                    dismissProgress();
                    // Only successful calls are cached, including a null user, so a failed call is
                    // retried the next time the same text is handled.
                    if(b == true)
                    {
                        resultCache.put(userId, userInfo);
                        if(userInfo != null)
                        {
                            List<UserInfoData> queryResult = new ArrayList<>();
                            queryResult.add(userInfo);
                            showUserResults(queryResult);
                        }
                        else
                        {
                            showEmptyMessage("额……查无此人！");
                        }
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the chips from buildRecommendList; when the list is empty it returns early and
     * leaves any chips already shown in place.
     */
    private void showRecommendations()
    {
        List<String> recommendTexts = buildRecommendList();
        if(recommendTexts.isEmpty())
        {
            return;
        }

        // layout views
        recommendGroup.removeAllViews();
        // All chips share one layout-params object: wrap-content width, fixed height from
        // resources and the same margin on all four sides.
        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, (int)getResources().getDimension(R.dimen.search_recommend_item_height));
        int margin = (int)getResources().getDimension(R.dimen.search_recommend_item_margin);
        lp.leftMargin = margin;
        lp.topMargin = margin;
        lp.rightMargin = margin;
        lp.bottomMargin = margin;
        for(String recommendText : recommendTexts)
        {
            if(!TextUtils.isEmpty(recommendText))
            {
                View inflate = LayoutInflater.from(this).inflate(R.layout.include_search_recommend_item_view, recommendGroup, false);
                TextView textView = inflate.findViewById(R.id.recommendContentTextView);
                textView.setText(recommendText);
                inflate.setTag(recommendText);
                inflate.setOnClickListener(recommendClickListener);
                recommendGroup.addView(textView, lp);
            }
        }
    }

    /**
     * Fires once, 300 ms later, on the Timer's own background thread rather than the UI thread.
     */
    private void showKeyboardDelayed()
    {
        new Timer().schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null)
                {
                    imm.showSoftInput(searchInputView, 0);
                }
            }
        }, 300);
    }

    /**
     * Empty-result state: message shown, chips and both result lists hidden.
     */
    private void showEmptyMessage(String message)
    {
        emptyHintView.setText(message);
        emptyHintView.setVisibility(View.VISIBLE);
        searchHintView.setVisibility(View.VISIBLE);
        recommendHintView.setVisibility(View.GONE);
        recommendGroup.setVisibility(View.GONE);
        materialRecyclerView.setVisibility(View.GONE);
        userRecyclerView.setVisibility(View.GONE);
    }

    /**
     * No-match state after an explicit search: message plus a prompt over the chip panel, result
     * lists hidden.
     */
    private void showNoMaterialHint()
    {
        emptyHintView.setText("Oooo……你想要的素材还没来得及制作");
        recommendHintView.setText("试试看其他的内容吧~");
        emptyHintView.setVisibility(View.VISIBLE);
        searchHintView.setVisibility(View.VISIBLE);
        recommendHintView.setVisibility(View.VISIBLE);
        recommendGroup.setVisibility(View.VISIBLE);
        materialRecyclerView.setVisibility(View.GONE);
        userRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Sets the highlight keyword before refilling the shared list and notifying, so rebuilt items
     * use the new keyword; the user list is left as it was.
     */
    private void showMaterialResults(String keyword, List<Material> materials)
    {
        materialRecyclerView.setVisibility(View.VISIBLE);
        searchHintView.setVisibility(View.GONE);
        emptyHintView.setVisibility(View.GONE);

        materialAdapter.setHighlightText(keyword);
        materialList.clear();
        materialList.addAll(materials);
        materialAdapter.notifyDataSetChanged();
    }

    /**
     * On confirm, stores the code, saves the record as the home page, then looks up its play by
     * id; only when that play exists is a bundle posted and home opened, else a toast is shown.
     */
    private void showShareCodeDialog(final String shareCode, final PlayRecord playRecord)
    {
        new MaterialDialog.Builder(this)
                .content(String.format("识别到ID：%s\n是否获取该内容？", shareCode))
                .positiveText("获取内容")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        AppPreferences.addShareCode(shareCode);
                        DataRepository.saveHomePage(playRecord);
                        PlayData playData = DataRepository.getPlayById(playRecord.getPlayId());
                        if (playData != null)
                        {
                            PlayDataBundle bundle = new PlayDataBundle();
                            bundle.playData = playData;
                            bundle.userPlayData = null;
                            bundle.playMeta = playRecord;
                            EventBus.getDefault().post(new EventModels.PlayMessageBox(bundle));
                            navigateToHome();
                        }
                        else
                        {
                            AppUtil.showToast("请复制有效的作品ID");
                        }
                    }
                })
                .show();
    }

    /**
     * Default state for typing: the chip panel under a quick-search heading, with the empty
     * message and both result lists hidden.
     */
    private void showQuickSearchHint()
    {
        recommendHintView.setText("快捷搜索");
        emptyHintView.setVisibility(View.GONE);
        recommendHintView.setVisibility(View.VISIBLE);
        recommendGroup.setVisibility(View.VISIBLE);
        searchHintView.setVisibility(View.VISIBLE);
        materialRecyclerView.setVisibility(View.GONE);
        userRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Shows the user list and hides the material grid and hint panel; the row data is replaced in
     * place in the shared userList.
     */
    private void showUserResults(List<UserInfoData> userResults)
    {
        userRecyclerView.setVisibility(View.VISIBLE);
        materialRecyclerView.setVisibility(View.GONE);
        searchHintView.setVisibility(View.GONE);
        emptyHintView.setVisibility(View.GONE);

        userList.clear();
        userList.addAll(userResults);
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Stores every answer, null included, so queryShareCode can serve a repeat of the same code
     * from the cache; only a null record produces a message here.
     */
    @Override
    public void onShareDataLoaded(String shareCode, PlayRecord playRecord)
    {
        resultCache.put(shareCode, playRecord);
        if(playRecord == null)
        {
            showEmptyMessage("Ooooo......没有你想要的结果！");
        }
    }

    /**
     * Hides the keyboard for whichever view holds focus; with no focused view it does nothing.
     */
    public void hideKeyboard()
    {
        View view = getCurrentFocus();
        if(view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
            {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * A dialog already showing is dismissed first, so a new message replaces the old one without
     * stacking dialogs.
     */
    public void showProgress(String messageText)
    {
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        ensureProgressDialog();
        progressDialog.setMessage(messageText);
        progressDialog.show();
    }

    /**
     * Clearing the input sets empty text, which passes through the watcher and, if the last
     * handled text was not empty, shows the quick-search panel.
     */
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.toolbar_exit:
                hideKeyboard();
                onBackPressed();
                break;
            case R.id.clearInputBtn:
                searchInputView.setText("");
                break;
            case R.id.contentGroup:
                hideKeyboard();
                break;
        }
    }

    /**
     * Order matters: data lists before views (adapters hold them), and EventBus registration after
     * the adapters exist, since onEvent touches userAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        initData();
        initViews();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy()
    {
        // Matches the register call in onCreate, so the bus stops delivering events to this
        // activity.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posted by followUser and possibly elsewhere; a full rebind makes each row re-read the stored
     * follow ids.
     */
    public void onEvent(EventModels.UserInfoList userInfoList)
    {
        // update user favorite info
        if(userAdapter != null)
        {
            userAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Keyboard is requested only on the first resume.
        if(firstResume)
        {
            firstResume = false;
            showKeyboardDelayed();
        }

        // Runs on every resume, so the chips are rebuilt with a fresh random title pick and the
        // current share code.
        showRecommendations();
    }

    /**
     * Safe to call when no dialog exists or none is showing; both remote callbacks call it before
     * handling their result.
     */
    public void dismissProgress()
    {
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }
}
