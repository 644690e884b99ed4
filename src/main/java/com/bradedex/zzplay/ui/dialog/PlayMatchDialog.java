/*
 * Builds and runs a dialog that lists the cast lineup for a performance, lets the user preview
 * each cast member's voice, pick a match strategy, and start or re-record. The constructor calls
 * initView, which inflates the layout, builds a CastMatchAdapter that reports row taps back to
 * this class, and builds the MaterialDialog. showMatchDialog then loads the casts into the
 * adapter, sets which views and buttons show or are enabled, registers with EventBus and shows the
 * dialog. Previews play through the VoicePlayer singleton under play code 7. Pause and stop events
 * for that code, a strategy change and dismissal each clear the adapter's selection. Audio URLs,
 * readiness and user choices are delegated to the Callback.
 */
package com.bradedex.zzplay.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.play.presenter.TRManager;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.player.tool.VoicePlayer;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.model.CastInfo;
import com.bradedex.zzplay.ui.adapter.CastMatchAdapter;
import com.bradedex.zzplay.ui.event.EventModels;

import de.greenrobot.event.EventBus;

import java.util.List;

public class PlayMatchDialog implements CastMatchAdapter.CastActionListener {

    /**
     * strategyNames and strategies are parallel arrays: the picker's `which` index reads both, so
     * their order must stay the same.
     */
    private static final String[] strategyNames = new String[]{
            TRManager.MatchStrategy.FOLLOW.getName(),
            TRManager.MatchStrategy.AUTO.getName(),
            TRManager.MatchStrategy.ROBOT.getName()};
    private static final TRManager.MatchStrategy[] strategies = new TRManager.MatchStrategy[]{
            TRManager.MatchStrategy.FOLLOW,
            TRManager.MatchStrategy.AUTO,
            TRManager.MatchStrategy.ROBOT};
    /**
     * These display flags are read only inside showMatchDialog, so the setters take effect the
     * next time the dialog is shown.
     */
    private boolean showPositive = true;
    private boolean showNegative = true;
    private boolean showNeutral = false;
    private boolean autoScroll = true;
    private String positiveText = "开始";

    /**
     * Passed to the adapter when it is built in initView; the shown code never assigns it, so rows
     * come only from setCasts.
     */
    private List<CastInfo> castInfoList;
    private MaterialDialog dialog;
    private View view;
    private TextView strategyTextView;
    private LinearLayout strategyGroup;
    private ImageView expandIcon;
    private RecyclerView recyclerView;
    private Context context;
    private CastMatchAdapter adapter;
    private Callback callback;

    public PlayMatchDialog(Context context) {
        this.context = context;
        initView();
    }

    /**
     * Reads the stored strategy key and shows its display name; showStrategyDialog writes that
     * same preference.
     */
    private void updateStrategyText() {
        String key = AppPreferences.getMatchStrategy();
        strategyTextView.setText(TRManager.MatchStrategy.getStrategy(key).getName());
    }

    /**
     * Opens a cancelable list of strategies. A selection stores the strategy's key, updates the
     * label and notifies the callback, and also stops any code-7 preview. The show and dismiss
     * listeners switch the arrow icon between up and down while the list is open.
     */
    private void showStrategyDialog() {
        new MaterialDialog.Builder(context).cancelable(true)
                .items(strategyNames).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                AppPreferences.setMatchStrategy(strategies[which].getKey());
                strategyTextView.setText(strategyNames[which]);
                if (callback != null) {
                    callback.onStrategyChanged(strategies[which]);
                }
                // 7 is the play code of this dialog's voice
                if (VoicePlayer.getInstance().isPlayingCode(7)) {
                    if (adapter != null) {
                        adapter.clearSelection();
                    }
                    VoicePlayer.getInstance().reset();
                }
            }
        }).showListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                expandIcon.setImageResource(R.drawable.ic_arrow_gray_up);
            }
        }).dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                expandIcon.setImageResource(R.drawable.ic_arrow_gray_down);
            }
        }).show();

    }

    /**
     * A change tap on a row is reported as onCastSelected; a follow tap (below) is reported as
     * onCastDeselected.
     */
    @Override
    public void onChangeClick(int position, CastInfo castInfo) {
        if (callback != null) {
            callback.onCastSelected(position, castInfo);
        }
    }

    @Override
    public void onFollowClick(int position, CastInfo castInfo) {
        if (callback != null) {
            callback.onCastDeselected(position, castInfo);
        }
    }

    /**
     * Toggles a voice preview. Tapping a row that is not selected selects it and plays its audio;
     * tapping the selected row again clears the selection and resets the player. The row is
     * selected before the URLs are resolved, so an error toast after that point leaves it selected
     * with nothing playing.
     */
    @Override
    public void onCastClick(int position, CastInfo castInfo, boolean usePrivate) {
        if (callback == null) {
            return;
        }

        if (castInfo == null) {
            AppUtil.showToast("演员信息获取出错");
            return;
        }
        if (castInfo.role == null) {
            AppUtil.showToast("角色信息获取出错");
            return;
        }
        if (adapter == null) {
            return;
        }

        if (adapter.getSelectedPosition() != position) {
            adapter.selectPosition(position);

            // Expected shapes: one element holds only the main URL; three elements hold main, left
            // and right. Any other length, for example 2, leaves left and right empty, so only
            // element 0 is played by playWithCode.
            String[] castAudioUrls = callback.resolveAudioUrls(position, castInfo, usePrivate);
            if (castAudioUrls == null || castAudioUrls.length <= 0) {
                AppUtil.showToast("音频链接获取出错");
                return;
            }

            String castAudioUrl = castAudioUrls[0];
            String leftAudioUrl = castAudioUrls.length == 3 ? castAudioUrls[1] : "";
            String rightAudioUrl = castAudioUrls.length == 3 ? castAudioUrls[2] : "";
            if (TextUtils.isEmpty(castAudioUrl)) {
                AppUtil.showToast("音频链接获取出错");
                return;
            }
            // Split-channel playback needs both side URLs to be non-empty, and also needs
            // callback.isAudioReady(); otherwise a "still downloading" toast is shown and nothing
            // plays.
            boolean useChannelPlay = !TextUtils.isEmpty(leftAudioUrl) && !TextUtils.isEmpty(rightAudioUrl);
            if (useChannelPlay) {
                if (callback.isAudioReady()) {
                    VoicePlayer.getInstance().playSegmentUrl(castAudioUrl, leftAudioUrl, rightAudioUrl, 7);
                } else {
                    AppUtil.showToastWithDuration("标准音频正在下载中, 请稍后", Toast.LENGTH_SHORT);
                }
            } else {
                VoicePlayer.getInstance().playWithCode(castAudioUrl, 7);
            }
        } else {
            adapter.clearSelection();
            VoicePlayer.getInstance().reset();
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * A null or empty list is ignored and the current rows stay, whereas showMatchDialog clears
     * the rows for an empty list.
     */
    public void setCastInfoList(List<CastInfo> infoList) {
        if (adapter != null && infoList != null && infoList.size() > 0) {
            adapter.setCasts(infoList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Can be called again while the dialog is already open to refresh its contents. enableChange
     * and notUseUserId are passed to the adapter as its excluded-user settings.
     */
    public void showMatchDialog(List<CastInfo> castInfos, boolean showStrategy,
                                boolean enableChange, List<Integer> notUseUserId) {
        if (dialog == null) {
            initView();
        }

        // Guarded because registering the same subscriber twice is rejected by EventBus. The
        // matching unregister happens in the dismiss listener.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // With no casts, the list and the strategy row are hidden and all three buttons are
        // disabled. The button visibility steps below still run, so the dialog opens with visible
        // but inactive buttons.
        if (castInfos == null || castInfos.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            strategyGroup.setVisibility(View.GONE);
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
            dialog.getActionButton(DialogAction.NEGATIVE).setEnabled(false);
            dialog.getActionButton(DialogAction.NEUTRAL).setEnabled(false);

            if (adapter.getItemCount() > 0) {
                adapter.clearCasts();
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setExcludedUsers(enableChange, notUseUserId);
            adapter.setCasts(castInfos);
            // The autoScroll flag controls the adapter's play-voice hint.
            adapter.setShowPlayVoiceHint(autoScroll);
            adapter.notifyDataSetChanged();
            if (showStrategy) {
                strategyGroup.setVisibility(View.VISIBLE);
                updateStrategyText();
            } else {
                strategyGroup.setVisibility(View.GONE);
            }
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
            dialog.getActionButton(DialogAction.NEGATIVE).setEnabled(true);
            dialog.getActionButton(DialogAction.NEUTRAL).setEnabled(true);

        }

        if (showPositive) {
            dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.VISIBLE);
            dialog.getActionButton(DialogAction.POSITIVE).setText(positiveText);
        } else {
            dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.GONE);
        }

        if (showNegative) {
            dialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.VISIBLE);
        } else {
            dialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.GONE);
        }

        if (showNeutral) {
            dialog.getActionButton(DialogAction.NEUTRAL).setVisibility(View.VISIBLE);
        } else {
            dialog.getActionButton(DialogAction.NEUTRAL).setVisibility(View.GONE);
        }


        // Avoids calling show again when the dialog is already showing, so a repeat call only
        // updates its contents.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void setShowNegative(boolean showNegative) {
        this.showNegative = showNegative;
    }

    public void setShowNeutral(boolean showNeutral) {
        this.showNeutral = showNeutral;
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public void setPositiveButton(boolean showPositive, String text) {
        this.showPositive = showPositive;
        this.positiveText = text;
    }

    /**
     * Public and not idempotent: each call makes a new view, adapter and dialog and drops the
     * earlier ones along with their selection state.
     */
    public void initView() {
        view = LayoutInflater.from(context).inflate(R.layout.dialog_play_room_play_match, null, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.matchResultRecyclerView);
        strategyGroup = (LinearLayout) view.findViewById(R.id.matchStrategyGroup);
        strategyTextView = (TextView) view.findViewById(R.id.matchStrategyTextView);
        expandIcon = (ImageView) view.findViewById(R.id.expandedIcon);

        adapter = new CastMatchAdapter(context, castInfoList);
        adapter.setListener(PlayMatchDialog.this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        strategyGroup.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                showStrategyDialog();
            }
        });

        // autoDismiss(false) keeps button taps from closing the dialog on their own. Positive and
        // negative call dismiss themselves, while neutral leaves the dialog open for the callback
        // to handle.
        dialog = new MaterialDialog.Builder(context).cancelable(true).autoDismiss(false)
                .title("本次演出的出场阵容")
                .customView(view, false)
                .negativeColor(context.getResources().getColor(R.color.negative_text_color))
                .negativeText("取消")
                .neutralText("重新录制")
                .positiveColor(Color.parseColor("#FB6244"))
                .positiveText("开始")
                .dismissListener(new DialogInterface.OnDismissListener() {
                    // Stops a running code-7 preview so it does not outlive the dialog, and undoes
                    // the EventBus registration made in showMatchDialog.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (VoicePlayer.getInstance().isPlayingCode(7)) {
                            if (adapter != null) {
                                adapter.clearSelection();
                            }
                            VoicePlayer.getInstance().reset();
                        }
                        EventBus.getDefault().unregister(PlayMatchDialog.this);
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The dialog is dismissed before the callback runs, so the dismiss
                        // listener has already requested the stop of any preview.
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onPositiveClick();
                        }
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (callback != null) {
                            callback.onNeutralClick();
                        }
                    }
                }).build();
        // While the dialog has focus, the hardware volume keys change the music stream, which
        // controls preview loudness.
        dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Called by EventBus for events posted after registration. Only code 7 clears the selection,
     * and the player is not reset here because the event reports playback that has already paused
     * or stopped.
     */
    public void onEvent(EventModels.PauseCodeEvent e) {
        int playCode = e.code;
        if (playCode == 7) {
            if (adapter != null) {
                adapter.clearSelection();
            }
        }
    }

    public void onEvent(EventModels.StopCodeEvent e) {
        int playCode = e.code;
        if (playCode == 7) {
            if (adapter != null) {
                adapter.clearSelection();
            }
        }
    }

    /**
     * Implemented by the host. resolveAudioUrls should return either one URL or three (main, left,
     * right), and isAudioReady gates split-channel playback only.
     */
    public interface Callback {

        String[] resolveAudioUrls(int position, CastInfo cast, boolean usePrivate);

        boolean isAudioReady();

        void onCastSelected(int position, CastInfo cast);

        void onCastDeselected(int position, CastInfo cast);

        void onStrategyChanged(TRManager.MatchStrategy strategy);

        void onNeutralClick();

        void onPositiveClick();
    }
}
