/*
 * Lists the user's unopened gifts, shows the first one's name and opens gifts one at a time.
 * Startup runs initViews, which takes the presenter's list and calls loadFirstGift. That call
 * parses the head record's JSON into giftId, popTitle, popMessage and giftName, and
 * refreshGiftCount then switches between the gift view and the empty view. The open button starts
 * a GiftOpenTask with the stored giftId. On success the task drops the list head and shows a
 * result dialog built from the stored text, and closing that dialog loads the next head.
 */
package com.bradedex.zzplay.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.play.module.GiftRecord;
import com.bradedex.player.tool.AppUtil;
import app.network.AppHelper;
import app.network.ErrorMessages;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGifts extends Activity implements View.OnClickListener {

    //客户端
    protected Button exitButton;
    protected TextView contentTextView;
    protected ViewGroup numberGroup;
    protected TextView numberTextView;
    protected Button openButton;
    protected ViewGroup giftGroup;
    protected ViewGroup noneGroup;

    //当前选中礼包信息

    private int selectedIndex;
    private int giftId;
    private String popTitle;
    private String popMessage;
    private String giftName;
    protected ArrayList<GiftRecord> gifts;


    //类成员函数
    public void showGetGiftDialog(boolean playEffect, DialogInterface.OnDismissListener listener) {
        // Builds the dialog on the application's current activity rather than on this one. When
        // none is registered it returns without showing anything, so the dismiss listener never
        // runs and the next gift is not loaded.
        if (CiDaoApplication.getCurrentActivity() == null)
            return;
        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_get_gift);

        // Reads the fields loadFirstGift last stored; the title goes to the point view and the
        // message to the message view.
        String point = popTitle;
        String message = popMessage;

        TextView giftMessage = (TextView)dialog.findViewById(R.id.messageTextView);
        TextView giftPoint = (TextView)dialog.findViewById(R.id.pointTextView);
        giftMessage.setText(message);
        giftPoint.setText(point);

        (dialog.findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The caller's listener fires however the dialog closes, whether through the OK button or
        // otherwise.
        dialog.setOnDismissListener(listener);

        // The library tag is played only when the caller asks for it, just before the dialog
        // appears.
        if (playEffect)
            LibraryHolder.getLibrary().playTag(5);
        dialog.show();
    }


    //私有方法
    private void setDialogFullWidth(Dialog dialog) {
        // Widens the dialog window to the display's full pixel width and keeps its other window
        // attributes.
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = display.getWidth();
        dialog.getWindow().setAttributes(params);
    }

    private void refreshGiftCount() {
        // Shows the empty view when there are no gifts, and the gift view otherwise.
        if (gifts.size() == 0) {
            noneGroup.setVisibility(View.VISIBLE);
            giftGroup.setVisibility(View.GONE);
        } else {
            noneGroup.setVisibility(View.GONE);
            giftGroup.setVisibility(View.VISIBLE);
        }
        if (gifts.size() != 0) {
            numberTextView.setText(String.format("%d", gifts.size()));
            // With exactly one gift the count badge is hidden but keeps its space, and nothing in
            // this class shows it again; with zero gifts the count text is left as it was.
            // Example: 3 gifts show "3"; after two opens, 1 gift leaves the badge INVISIBLE.
            if (gifts.size() == 1)
                numberGroup.setVisibility(View.INVISIBLE);
        }

    }

    private void loadFirstGift() {
        if (gifts.size() == 0) return;
        GiftRecord record = gifts.get(0);

        //解析拆包信息
        String popInfo = record.giftReason;
        // A non-empty per-user reason takes priority over the gift's general reason as the JSON
        // source.
        if (!TextUtils.isEmpty(record.userGiftReason))
            popInfo = record.userGiftReason;
        // All keys are read before any field is assigned. On bad JSON or a missing key, the toast
        // shows, the gift is still selected by its id and its text fields are cleared.
        try {
            JSONObject jsonGift = new JSONObject(popInfo);
            String title = jsonGift.getString("pop_title");
            String msg = jsonGift.getString("pop_msg");
            String name = jsonGift.getString("ui_gift_name");

            //通知界面
            contentTextView.setText(name);
            //记录下来
            selectedIndex = 0;
            giftId = record.userGiftId;
            popTitle = title;
            popMessage = msg;
            giftName = name;
        } catch (JSONException e) {
            contentTextView.setText("");
            selectedIndex = 0;
            giftId = record.userGiftId;
            popTitle = "";
            popMessage = "";
            giftName = "";
            AppUtil.showToast("Error Decode Info");
            e.printStackTrace();
        }

    }


    /**
     * Uses a fresh task on each click because an AsyncTask instance can run only once; giftId is
     * whatever loadFirstGift last stored.
     */
    private void openGift() {
        GiftOpenTask task = new GiftOpenTask();
        task.execute(giftId);
    }


    private void loadGifts() {
        // loadFirstGift repeats the empty check, so this guard only skips a call. The count
        // refresh runs either way so the right view is shown.
        gifts = PresenterHolder.getPresenter().getItemList();
        if (gifts.size() != 0) {
            loadFirstGift();
        }
        refreshGiftCount();
    }

    private void initViews() {
        exitButton = (Button) findViewById(R.id.exit_button);
        contentTextView = (TextView) findViewById(R.id.giftContentTextView);
        numberGroup = (ViewGroup) findViewById(R.id.giftNUmberGroup);
        numberTextView = (TextView) findViewById(R.id.giftNumberTextView);
        openButton = (Button) findViewById(R.id.giftOpenButton);
        giftGroup = (ViewGroup) findViewById(R.id.giftGroup);
        noneGroup = (ViewGroup) findViewById(R.id.noneGroup);
        openButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        // Tapping the empty placeholder closes the screen, the same as the exit button.
        noneGroup.setOnClickListener(this);
        //数据
        loadGifts();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_button:
                finish();
                break;
            case R.id.giftOpenButton:
                openGift();
                break;
            case R.id.noneGroup:
                finish();
                break;

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gifts);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.getInstance().onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        CiDaoApplication.setTopActivity(this);
        Analytics.getInstance().onActivityResume(this);
    }

    /**
     * Opens one gift off the main thread behind a progress dialog, then updates the list and shows
     * the outcome back on the main thread.
     */
    public class GiftOpenTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;

        public GiftOpenTask() {
            // Built in the constructor, which runs on the clicking thread, so the dialog exists
            // before onPreExecute shows it; it cannot be cancelled while the request runs.
            progressDialog = new ProgressDialog(ActivityGifts.this);
            progressDialog.setMessage("正在获取礼包");
            progressDialog.setCancelable(false); //不可用返回键取消
        }


        @Override
        protected Boolean doInBackground(Integer... params) {
            int giftId = params[0];
            boolean ret = PresenterHolder.getPresenter().openGift(giftId);
            // Retries the open exactly once when the first attempt fails with error code 2. Any
            // other failure, or a second failure, returns false. Example: false with code 2, then
            // true, counts as success.
            if (!ret && (ErrorMessages.getErrorCode() == 2)) {
                ret = PresenterHolder.getPresenter().openGift(giftId);
            }
            return ret;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (success) {
                // Removes the head, which is the gift just opened. loadFirstGift waits for the
                // dialog to be dismissed, so the dialog still shows the opened gift's title and
                // message rather than the next gift's.
                gifts.remove(0);
                showGetGiftDialog(true, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        //dialog dismiss event
                        loadFirstGift();
                        refreshGiftCount();
                    }
                });

            } else {
                // On failure the list and stored fields stay as they were, so the same gift can be
                // opened again.
                final String message = ErrorMessages.getLocalizedError();
                AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(ErrorMessages.getErrorCode(), message), false, ActivityGifts.this);
            }
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null)
                progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Expects values[0] to be a decimal integer; other text throws NumberFormatException.
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }
    }

}
