/*
 * Runs a branching multiple-choice survey that ends in a book chooser or on the main screen with a
 * book picked. SurveyManager supplies each question, its answer texts shown on four reusable
 * views, and an action code per answer. A tap highlights the answer and waits half a second, then
 * either loads the next question id or runs a target-page action. questionHistory holds the ids
 * shown so far and choiceRoute the answer indices picked, and stepping back pops both in step.
 * Some actions run a LoadingTask subclass, which shows a blocking progress dialog around its work
 * before opening the main screen.
 */
package com.bradedex.zzplay.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.Analytics;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.play.module.SurveyManager;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;

import java.util.ArrayList;

public class ActivitySurvey extends AppCompatActivity implements View.OnClickListener {

    protected TextView beforeQuestionView;
    protected TextView skipQuestionView;
    protected TextView questionView;

    protected TextView choiceAView;
    protected TextView choiceBView;
    protected TextView choiceCView;
    protected TextView choiceDView;
    /**
     * The four answer views in order A to D; a view's position here is also its tag, which
     * onChoiceSelected reads back as the answer index.
     */
    protected ArrayList<TextView> choiceViews;

    private ViewGroup questionContainer;
    private SurveyManager questionSet;  //问卷管理器。

    /**
     * Stays -1 until the first load; loadQuestion stores any id it is given, even one out of
     * range.
     */
    private int currentQuestionId = -1; //当前正在显示的问题 id

    /**
     * Answer indices picked so far, in order, pushed on each tap and popped on each step back;
     * logChoiceRoute reports it once an action is reached.
     */
    private ArrayList<Integer> choiceRoute;
    /**
     * Ids are appended as questions are shown, so its size is the depth of the current question;
     * it is null when the survey fails to load.
     */
    private ArrayList<Integer> questionHistory; //保存问题历史记录。

    /**
     * Hides the view at once with INVISIBLE so it keeps its layout space, then plays a 300 ms fade
     * from opaque to clear; with fill-after off the view does not keep the animation's end state.
     */
    private void fadeOutView(final View view){
        view.setVisibility(View.INVISIBLE);

        Animation mani_fadeout = new AlphaAnimation(1.0f, 0.0f);
        mani_fadeout.setDuration(300);
        mani_fadeout.setFillAfter(false);
        view.startAnimation(mani_fadeout);
    }

    /**
     * Plays the shared slide-in animation after offsetTime ms; showQuestion passes 60 ms per
     * choice index, so choices 0 to 3 start at 0, 60, 120 and 180 ms.
     */
    private void slideInView(final View view, int offsetTime){
        Animation up = AnimationUtils.loadAnimation(this, R.anim.item_little_move_down);
        up.setStartOffset(offsetTime);
        view.startAnimation(up);
    }

    /**
     * Undoes what highlightChoice did, since the same four views are reused for every question and
     * would otherwise keep the previous selection's colors.
     */
    private void resetChoiceColors(){
        for (int i=0; i<choiceViews.size(); ++i ){
            choiceViews.get(i).setTextColor(getResources().getColor(R.color.survey_choice_text_default_color));
            choiceViews.get(i).setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        choiceRoute = new ArrayList<>();

        // Views must be bound before initSurvey, because loading the first question writes into
        // them.
        bindViews();
        initSurvey();
        Analytics.getInstance().logEvent("v1_base", "");
    }

    private void initSurvey(){
        questionSet = new SurveyManager();

        // On load failure the survey is skipped entirely and questionHistory is never created.
        if ( ! questionSet.loadSurvey(6000) )
        {
            openChooseBook();
        }
        else
        {
            questionHistory = new ArrayList<>();
            loadQuestion(questionSet.getStartId());
        }
    }

    private void bindViews(){
        beforeQuestionView = (TextView) findViewById(R.id.beforeQuestionTextView);
        skipQuestionView = (TextView) findViewById(R.id.skipQuestionTextView);

        questionView= (TextView) findViewById(R.id.questionTextView);
        choiceAView = (TextView) findViewById(R.id.choiceATextView);
        choiceBView = (TextView) findViewById(R.id.choiceBTextView);
        choiceCView = (TextView) findViewById(R.id.choiceCTextView);
        choiceDView = (TextView) findViewById(R.id.choiceDTextView);

        choiceViews = new ArrayList<>();
        choiceViews.add(choiceAView);
        choiceViews.add(choiceBView);
        choiceViews.add(choiceCView);
        choiceViews.add(choiceDView);

        questionContainer = (ViewGroup)findViewById(R.id.questionContainer);

        // The first argument 2 is LayoutTransition.APPEARING, so views appearing in the container
        // start animating at once, with 300 ms transitions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if ( questionContainer.getLayoutTransition() != null) {
                questionContainer.getLayoutTransition().setStartDelay(2, 0);
                questionContainer.getLayoutTransition().setDuration(300);
            }
        }

        // The index tag is how onChoiceSelected maps a clicked view back to an answer index.
        for (int i=0; i<choiceViews.size(); ++i ){
            choiceViews.get(i).setTag(i);
            choiceViews.get(i).setOnClickListener(this);
        }

        beforeQuestionView.setOnClickListener(this);
        skipQuestionView.setOnClickListener(this);
    }

    /**
     * Stores the id first, so even an invalid id is kept as current; any id outside 0 to count-1
     * ends the survey in the book chooser.
     */
    private void loadQuestion(int questionId) {
        currentQuestionId = questionId;

        if ( currentQuestionId < questionSet.getQuestionCount() && currentQuestionId >= 0){
            questionSet.setCurrentQuestion(currentQuestionId);
            showQuestion();
            // Added after showing, so the list always ends with the question on screen.
            questionHistory.add(currentQuestionId);

            // The back link appears only from the second question onward, when there is something
            // to return to.
            if ( questionHistory.size() <= 1 ) {
                beforeQuestionView.setVisibility(View.GONE);
            } else {
                beforeQuestionView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            openChooseBook();
        }
    }

    /**
     * Needs at least two entries. It removes the current id, reads the previous one, then removes
     * that too because loadQuestion appends it again; with history [0,3,5] it reloads 3 and leaves
     * [0,3].
     */
    private void goBackQuestion(){
        if ( questionHistory.size() <= 1 ) return;
        // Disabled here and re-enabled by showQuestion, so a tap cannot land on stale answers
        // during the switch.
        setChoicesEnabled(false);

        questionHistory.remove(questionHistory.size() - 1);
        int lastQuestionId = questionHistory.get(questionHistory.size() - 1);
        questionHistory.remove(questionHistory.size() - 1);

        loadQuestion(lastQuestionId);
        // Drops the answer that led away from the restored question so choiceRoute stays one entry
        // per step.
        popChoice();
    }

    private void showQuestion(){
        // Guards against an out-of-range current id; loadQuestion checks the same range before
        // calling.
        if ( currentQuestionId >= questionSet.getQuestionCount() || currentQuestionId < 0) return;

        resetChoiceColors();

        //挨个隐藏按钮，再显示
        hideQuestion();

        questionView.setVisibility(View.VISIBLE);
        questionView.setText(String.valueOf(questionSet.getQuestionText()));
        slideInView(questionView, 0);

        // The number of selections decides how many views are shown; it must not exceed four, and
        // views past it stay hidden from hideQuestion.
        for ( int i=0; i < questionSet.getSelections().size(); ++i )
        {
            // The selector background is reapplied because highlightChoice replaces it with a flat
            // color.
            AppUtil.setViewBackground(this, choiceViews.get(i),
                    R.drawable.survey_choice_item_selector);

            choiceViews.get(i).setVisibility(View.VISIBLE);
            choiceViews.get(i).setText(questionSet.getSelectionText(i));
            slideInView(choiceViews.get(i), i * 60);
        }
        // Choices are re-enabled only after the new question is in place, ending the lock set on a
        // tap or step back.
        setChoicesEnabled(true);
    }

    private void hideQuestion(){
        questionView.setVisibility(View.GONE);
        for (TextView tv : choiceViews) {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Value 2 for the extra is passed through to the chooser; finish() removes the survey from the
     * back stack.
     */
    private void openChooseBook(){
        Intent intent = new Intent(ActivitySurvey.this, ActivityChooseBook.class);
        intent.putExtra("com.bradedex.zzplay.VAL_CHOOSE_BOOK_STAT", 2);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        finish();
    }

    /**
     * openBook saves the name or shows the error dialog; an empty name stops here, and the
     * dialog's dismissal then finishes the activity. A nonempty name is logged, except for one
     * fixed book, then the presenter picks its first unfinished quest before the main screen
     * opens.
     */
    private void openMainActivity(int selectIdx){
        String book_name = questionSet.getBookName(selectIdx);
        openBook(book_name);
        if (TextUtils.isEmpty(book_name)) {
            return;
        }
        if (!book_name.equals("日语五十音")) {
            Analytics.getInstance().logEvent("v1_help_pick_", book_name);
        }
        PresenterHolder.getPresenter().pickFirstUnfinishedQuest(book_name);

        startActivity(new Intent(this, ActivityMainU1.class));
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        finish();
    }

    /**
     * Persists the picked name as the last notebook only when it is nonempty.
     */
    private void openBook(String book_name){
        if ( TextUtils.isEmpty(book_name) ) {
            showErrorDialog("词库读取错误，请重装软件或联系客服");
            return;
        }
        AppPreferences.setLastNotebookName(book_name);
    }

    private void restartApp(){
        finish();
        AppUtil.restartApp();
    }

    private void pushChoice(int choiceIdx){
        choiceRoute.add(choiceIdx);
    }

    private void popChoice(){
        if (choiceRoute.size() > 0){
            choiceRoute.remove(choiceRoute.size() - 1);
        }
    }

    /**
     * Builds a label by prefixing each index with a dash, so route [2,1] gives "-2-1". The first
     * two answers, when present, also select one extra event from a fixed table; pairs not listed
     * log nothing extra.
     */
    private void logChoiceRoute(){
        String eventLabel = "";
        for(int i=0; i<choiceRoute.size(); ++i) {
            eventLabel += "-" + String.valueOf(choiceRoute.get(i));
        }
        Analytics.getInstance().logEvent("v1_choice_route", eventLabel);

        if ( choiceRoute.size() >= 2) {
            if ( choiceRoute.get(0) == 0 && choiceRoute.get(1) == 0 ) {
                Analytics.getInstance().logEvent("ztk_fifty_fresh_user");
            } else if ( choiceRoute.get(0) == 1 && choiceRoute.get(1) == 0 ) {
                Analytics.getInstance().logEvent("ztk_fifty_rough_user");
            } else if ( choiceRoute.get(0) == 2 && choiceRoute.get(1) == 0 ) {
                Analytics.getInstance().logEvent("ztk_primary_dj1_user");
            } else if ( choiceRoute.get(0) == 2 && choiceRoute.get(1) == 1 ) {
                Analytics.getInstance().logEvent("ztk_primary_brcj1_user");
            } else if ( choiceRoute.get(0) == 2 && choiceRoute.get(1) == 2 ) {
                Analytics.getInstance().logEvent("ztk_primary_xb1_user");
            } else if ( choiceRoute.get(0) == 3 && choiceRoute.get(1) == 0 ) {
                Analytics.getInstance().logEvent("ztk_primary_brzj1_user");
            } else if ( choiceRoute.get(0) == 3 && choiceRoute.get(1) == 1 ) {
                Analytics.getInstance().logEvent("ztk_primary_brzj2_user");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // On the first question back offers to skip rather than leaving the screen; deeper, it
        // steps back one question.
        if ( questionHistory.size() <= 1 ) {
            confirmSkip();
        } else {
            goBackQuestion();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choiceATextView:
            case R.id.choiceBTextView:
            case R.id.choiceCTextView:
            case R.id.choiceDTextView:
                onChoiceSelected(v);
                break;

            case R.id.beforeQuestionTextView:
                goBackQuestion();
                break;

            case R.id.skipQuestionTextView:
                confirmSkip();
                break;

            default:
                break;
        }
    }

    /**
     * Only the positive button leaves the survey; cancelling keeps the current question.
     */
    private void confirmSkip(){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder
                .content("跳过我们的帮助吗？")
                .negativeText("取消")
                .positiveText("跳过")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        Analytics.getInstance().logEvent("v1_skip", "");
                        openChooseBook();
                    }
                });
        builder.build().show();
    }

    private void setChoicesEnabled(boolean enabled){
        for (TextView tv : choiceViews) {
            tv.setEnabled(enabled);
        }
    }

    /**
     * Out-of-range indices change nothing. Otherwise every other shown answer fades out and the
     * chosen one takes the accent colors; for three answers and idx 1, answers 0 and 2 fade.
     */
    private void highlightChoice(int idx){
        if ( idx >= 0 && idx < questionSet.getSelections().size()) {
            for (int i=0; i < questionSet.getSelections().size(); ++i) {
                if (i != idx) {
                    choiceViews.get(i).setTextColor(getResources().getColor(R.color.survey_choice_text_default_color));
                    fadeOutView(choiceViews.get(i));
                }
            }

            choiceViews.get(idx).setTextColor(getResources().getColor(R.color.zz_main_color));
            choiceViews.get(idx).setBackgroundColor(getResources().getColor(R.color.survey_choice_selected_bg));
        }
    }

    private void onChoiceSelected(View v){
        // Locked at once so a second tap during the delay cannot push another choice or start a
        // second action.
        setChoicesEnabled(false);

        final int selectIdx = (Integer) v.getTag();
        highlightChoice(selectIdx);

        // The action code and route entry are taken now, while questionSet still points at this
        // question.
        final int actionCode = questionSet.getActionCode(selectIdx);
        pushChoice(selectIdx);

        // The 500 ms delay lets the highlight and fades show before the screen changes; the
        // Handler binds to the main thread's looper here, so the runnable runs on the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch(actionCode) {
                    // Action 1 follows the branch to the question id stored for this answer.
                    case 1: //下一题
                        if ( selectIdx < questionSet.getSelections().size() && selectIdx >= 0 )
                        {
                            int targetId = questionSet.getNextQuestionId(selectIdx);
                            loadQuestion(targetId);
                        }
                        break;

                    case 2: //显示页
                        handleAction(selectIdx);
                        break;

                    default:
                        break;
                }
            }
        }, 500);
    }

    /**
     * Maps the answer's target page: 3 opens the chooser, 2 adds a quest, 1 prepares the book,
     * anything else falls back to the chooser. The route is logged right after, while tasks
     * started here may still be running.
     */
    private void handleAction(int choiceIdx) {
        int actionCode = questionSet.getTargetPage(choiceIdx);
        switch(actionCode) {
            case 3:
                Analytics.getInstance().logEvent("v1_self_pick", "");
                openChooseBook();
                break;
            case 2:
                Analytics.getInstance().logEvent("v1_fifty_quest", "");
                ensureTaskAdded(choiceIdx);
                break;
            case 1:
                prepareAndOpen(choiceIdx);
                break;
            default:
                openChooseBook();
                break;
        }
        logChoiceRoute();
    }

    /**
     * If the quest is already recorded, the main screen opens directly; otherwise a background
     * task takes the quest first, given the quest code and the answer index in that order.
     */
    private void ensureTaskAdded(int choiceIdx){
        int questCode = questionSet.getQuestId(choiceIdx);
        if (PresenterHolder.getPresenter().containsQuestRecord(questCode)) {
            AppUtil.showToast("该任务已添加");
            openMainActivity(choiceIdx);
        } else {
            new AddTaskAndOpenTask().execute(questCode, choiceIdx);
        }
    }

    private void prepareAndOpen(int choiceIdx){
        new PrepareBookTask().execute(choiceIdx);
    }

    @Override
    protected void onDestroy() {
        // questionHistory is null only when loading failed, so it is checked while choiceViews,
        // always set in onCreate, is not.
        choiceViews.clear();
        // questionHistory stays null when the survey failed to load
        if (questionHistory != null) {
            questionHistory.clear();
        }

        choiceViews = null;
        questionHistory = null;

        super.onDestroy();
    }

    /**
     * Non-cancelable so the user must pick a button; either one dismisses the dialog, and the
     * dismiss listener then finishes the activity. The positive button also flags a data repair
     * and restarts the app.
     */
    private void showErrorDialog(String title){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder
                .content(title)
                .negativeText("退出")
                .positiveText("尝试修复")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        AppUtil.showToast("重启软件，尝试修复中");
                        AppPreferences.setNeedDataRepair(true);
                        restartApp();
                    }
                });
        builder.cancelable(false);

        MaterialDialog dlg = builder.build();
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dlg.show();
    }

    /**
     * Does no real work; the 675 ms sleep keeps the progress dialog visible before the main screen
     * opens for the stored answer index.
     */
    public class PrepareBookTask extends LoadingTask{
        public PrepareBookTask(){
            super();
            // Replaces the default message set by LoadingTask's constructor.
            super.dialog.setMessage("正在为您准备");
        }

        int code = 0;
        @Override
        protected Boolean doInBackground(final Integer... args)
        {
            // Saved for onPostExecute, which runs on the UI thread after this returns.
            code = args[0];
            try {
                Thread.sleep(675);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            super.onPostExecute(success);
            openMainActivity(code);
        }
    }

    /**
     * Base for the screen's background tasks: the dialog is made in the constructor, shown before
     * the work and dismissed after it, whatever the result.
     */
    public class LoadingTask extends AsyncTask<Integer, String, Boolean>
    {
        private ProgressDialog dialog;

        public LoadingTask()
        {
            dialog = new ProgressDialog(ActivitySurvey.this);
            dialog.setMessage("为您安排学习任务中");
            dialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(final Integer... args)
        {
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            super.onPostExecute(success);

            AppUtil.dismissDialogSafely(dialog);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * Takes the quest in the background; args[0] must be the quest code and args[1] the answer
     * index.
     */
    public class AddTaskAndOpenTask extends LoadingTask {
        public AddTaskAndOpenTask(){ super(); }

        private int taskCode;
        private int choiceIndex;
        @Override
        protected Boolean doInBackground(final Integer... args)
        {
            taskCode = args[0];
            choiceIndex = args[1];
            return PresenterHolder.getPresenter().takeQuest(taskCode);
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            super.onPostExecute(success);

            // Only the listed quest codes open the main screen; for others the task ends with the
            // dialog dismissed and the survey still shown.
            switch(taskCode){
                case 5000:
                case 5010:
                case 5020:
                case 5030:
                case 5050:
                    openMainActivity(choiceIndex);
                    break;
                default:
                    break;
            }
        }
    }
}
