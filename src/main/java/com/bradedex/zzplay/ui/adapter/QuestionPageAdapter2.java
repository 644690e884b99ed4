/*
 * Renders one question page in a RecyclerView from a QuestionPageData: each question becomes a
 * short-input, long-input or photo row chosen by its inputType, followed by a submit row, while
 * pageType "2" instead puts a score row first and shows no submit row. Row clicks are turned into
 * string tags of the form type-index-index on the views, and the shared itemClickListener parses
 * them back into EventBus events, so the adapter changes the page data only through typed answers.
 * Text watchers attached in onBindViewHolder write what the user types into data.userAnswers,
 * creating AnswerRecord and AnswerBlock objects on the first non-empty input. setData must run
 * before the list asks for rows, since getItemCount reports zero until then.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.bradedex.zzplay.R;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.adapter.AnswerRecord.AnswerBlock;
import com.bradedex.zzplay.ui.adapter.QuestionItem.InputField;
import com.bradedex.zzplay.ui.event.EventModels;
import com.bradedex.zzplay.ui.widget.MyEditText;
import com.bradedex.zzplay.ui.widget.zoomable.ZoomableDraweeView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

public class QuestionPageAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder;
     * getItemViewType returns -1 for an inputType it does not know, which matches none of these
     * codes.
     */
    private static final int SHORT_INPUT_TYPE = 1;
    private static final int LONG_INPUT_TYPE = 2;
    private static final int PHOTO_INPUT_TYPE = 3;
    private static final int SUBMIT_TYPE = 4;
    private static final int SCORE_TYPE = 5;
    /**
     * Used to inflate rows, resolve colors and build each photo row's nested PhotoAdapter and
     * LayoutManager.
     */
    private Context context;
    /**
     * The page being shown; every bind reads from it and the text watchers write answers into its
     * userAnswers list, so it is shared with whoever passed it to setData.
     */
    private QuestionPageData data;

    public QuestionPageAdapter2(Context context) {
        this.context = context;
    }

    /**
     * Maps an answer block's gradeStat to the mark drawn beside its input; any other value gives
     * 0, which leaves the ImageView with no drawable. The only caller passes a non-empty
     * gradeStat.
     */
    private int getGradeIcon(String gradeStat) {
        if (gradeStat.equals("right")) {
            return R.drawable.question_page_right_icon;
        }
        if (gradeStat.equals("wrong")) {
            return R.drawable.question_page_wrong_icon;
        }
        return 0;
    }

    /**
     * Chooses the header icon from a question's materialType; an unknown type gives 0, so iconView
     * shows nothing.
     */
    private int getQuestionTypeIcon(String questionType) {
        switch (questionType) {
            case "camera":
                return R.drawable.question_page_carema_icon;
            case "listen":
                return R.drawable.question_page_listen_icon;
            case "write":
                return R.drawable.question_page_write_icon;
            default:
                return 0;
        }
    }

    private boolean isRightGrade(String gradeStat) {
        return gradeStat.equals("right");
    }

    /**
     * Review mode is pageType "2"; the same test is also written inline in getItemViewType,
     * onBindViewHolder and the photo branch, so changing the mode value means changing all of
     * them.
     */
    private boolean isReviewMode() {
        return this.data.pageType.equals("2");
    }

    /**
     * Short and long inputs share InputViewHolder and differ only in layout, so both layouts must
     * carry the same view ids. Each layout for a BaseViewHolder subclass must contain
     * textTextView, since the base constructor calls setTextLocale on it on API 17 and up.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        if(viewType == SHORT_INPUT_TYPE) {
            return new InputViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_short_input_item, parent, false));
        }
        else if(viewType == LONG_INPUT_TYPE) {
            return new InputViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_long_input_item, parent, false));
        }
        else if(viewType == PHOTO_INPUT_TYPE) {
            return new PhotoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_photo_input_item, parent, false));
        }
        else if(viewType == SUBMIT_TYPE) {
            return new SubmitViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_submit_item, parent, false));
        }
        else if(viewType == SCORE_TYPE) {
            return new ScoreViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_score_item, parent, false));
        }
        return null;
    }

    /**
     * Header common to input and photo rows: type icon, optional play button, title, material text
     * and a zoomable material image. The Japanese text locale is set only on API 17+, where
     * setTextLocale exists, and makes Han characters render with Japanese glyph forms.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder{
        public ImageView iconView;
        public ImageView playView;
        public TextView titleView;
        public TextView textView;
        public View spaceView;
        public ZoomableDraweeView imageView;

        public BaseViewHolder(View v){
            super(v);
            spaceView = v.findViewById(R.id.spaceView);
            iconView = (ImageView) v.findViewById(R.id.iconImageView);
            playView = (ImageView) v.findViewById(R.id.playImageView);
            titleView = (TextView) v.findViewById(R.id.titleTextView);
            textView = (TextView) v.findViewById(R.id.textTextView);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                textView.setTextLocale(Locale.JAPANESE);
            }
            imageView = (ZoomableDraweeView) v.findViewById(R.id.imageImageView);
        }
    }

    /**
     * Holds up to eight input slots and eight answer slots, each spread over parallel lists that
     * onBindViewHolder indexes by the same slot number.
     */
    private class InputViewHolder extends BaseViewHolder{
        public ViewGroup answerViewGroup;
        public ViewGroup explainViewGroup;
        public TextView explainTextView;
        public ArrayList<ViewGroup> inputItems;
        public ArrayList<TextView> numberTextViews;
        public ArrayList<View> inputBackgrounds;
        public ArrayList<MyEditText> inputTexts;
        public ArrayList<View> maskViews;
        public ArrayList<View> inputTextLines;
        public ArrayList<ImageView> inputRightImages;
        public ArrayList<ViewGroup> answerItems;
        public ArrayList<TextView> numberAnswerTextViews;
        public ArrayList<TextView> answerTextViews;

        public InputViewHolder(View v){
            super(v);
            answerViewGroup = v.findViewById(R.id.answerViewGroup);
            explainViewGroup = v.findViewById(R.id.explainViewGroup);
            explainTextView = v.findViewById(R.id.explainTextView);

            // Ids are looked up by name, inputItem1 through inputItem8, via AppUtil.getIdResId;
            // ids the layout lacks are skipped, so a list may hold fewer than eight entries.
            // Binding walks inputItems and calls get(i) on the number, input, background, mask,
            // line and right-image lists, so each must be at least as long as inputItems. Every
            // slot starts hidden and uses itemClickListener, which reads the tag set at bind time.
            inputItems = new ArrayList<>();
            for(int i=1;i<=8;i++){
                ViewGroup itemViewGroup = v.findViewById(AppUtil.getIdResId("inputItem"+i));
                if(itemViewGroup!=null) {
                    itemViewGroup.setVisibility(View.GONE);
                    itemViewGroup.setOnClickListener(itemClickListener);
                    inputItems.add(itemViewGroup);
                }
            }
            
            numberTextViews = new ArrayList<>();
            for(int i=1;i<=8;i++){
                TextView numberTextView = (TextView)v.findViewById(AppUtil.getIdResId("numberTextView" + i));
                if (numberTextView != null) {
                    numberTextView.setVisibility(View.GONE);
                    numberTextViews.add(numberTextView);
                }
            }

            inputBackgrounds = new ArrayList<>();
            for(int i=1;i<=8;i++){
                View inputBackground = v.findViewById(AppUtil.getIdResId("inputBackground" + i));
                if (inputBackground != null) {
                    inputBackgrounds.add(inputBackground);
                }
            }
            
            inputTexts = new ArrayList<>();
            for(int i=1;i<=8;i++){
                MyEditText inputText = (MyEditText)v.findViewById(AppUtil.getIdResId("inputTextView" + i));
                if (inputText != null) {
                    inputText.bringToFront();
                    inputText.setText("");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        inputText.setTextLocale(Locale.JAPANESE);
                    }
                    inputTexts.add(inputText);
                }
            }

            // 蒙版
            maskViews = new ArrayList<>();
            for(int i=1;i<=8;i++){
                View maskView = v.findViewById(AppUtil.getIdResId("maskView" + i));
                if (maskView != null) {
                    // Raised after the edit fields were raised above, so where a mask and its
                    // field share a parent the mask ends on top and receives taps over the field;
                    // swapping the two loops would put the field on top.
                    maskView.bringToFront();
                    maskViews.add(maskView);
                }
            }

            inputTextLines = new ArrayList<>();
            for(int i=1;i<=8;i++){
                View inputTextLine = v.findViewById(AppUtil.getIdResId("inputTextLine" + i));
                if (inputTextLine != null) {
                    inputTextLines.add(inputTextLine);
                }
            }

            inputRightImages = new ArrayList<>();
            for(int i=1;i<=8;i++){
                ImageView inputRightImage = (ImageView) v.findViewById(AppUtil.getIdResId("inputRightImage" + i));
                if (inputRightImage != null) {
                    inputRightImage.setVisibility(View.GONE);
                    inputRightImages.add(inputRightImage);
                }
            }

            // Answer slots repeat the same lookup for review mode and are indexed alongside
            // numberAnswerTextViews and answerTextViews.
            answerItems = new ArrayList<>();
            for(int i=1;i<=8;i++){
                ViewGroup answerItem = v.findViewById(AppUtil.getIdResId("answerItem"+i));
                if(answerItem !=null) {
                    answerItem.setVisibility(View.GONE);
                    answerItems.add(answerItem);
                }
            }

            numberAnswerTextViews = new ArrayList<>();
            for(int i=1;i<=8;i++){
                TextView numberAnswerTextView = (TextView)v.findViewById(AppUtil.getIdResId("numberAnswerTextView" + i));
                if (numberAnswerTextView != null) {
                    numberAnswerTextView.setVisibility(View.GONE);
                    numberAnswerTextViews.add(numberAnswerTextView);
                }
            }

            answerTextViews = new ArrayList<>();
            for(int i=1;i<=8;i++){
                TextView answerTextView = (TextView)v.findViewById(AppUtil.getIdResId("answerTextView" + i));
                if (answerTextView != null) {
                    answerTextView.setText("");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        answerTextView.setTextLocale(Locale.JAPANESE);
                    }
                    answerTextViews.add(answerTextView);
                }
            }
        }
    }

    /**
     * Footer row; its background is the tap target and reports through submitClickListener, with
     * clickability switched in onBindViewHolder.
     */
    private class SubmitViewHolder extends RecyclerView.ViewHolder{
        public FrameLayout background;
        public TextView titleView;

        public SubmitViewHolder(View v){
            super(v);
            background = (FrameLayout) v.findViewById(R.id.background);
            titleView = (TextView) v.findViewById(R.id.titleTextView);
            background.setOnClickListener(submitClickListener);
        }
    }

    private class ScoreViewHolder extends RecyclerView.ViewHolder{
        public ViewGroup background;
        public TextView titleView;
        public TextView rightTextView;
        public TextView wrongTextView;
        public TextView scoreTextView;

        public ScoreViewHolder(View v){
            super(v);
            background = (ViewGroup) v.findViewById(R.id.background);
            titleView = (TextView) v.findViewById(R.id.titleTextView);
            rightTextView = (TextView) v.findViewById(R.id.rightTextView);
            wrongTextView = (TextView) v.findViewById(R.id.wrongTextView);
            scoreTextView = (TextView) v.findViewById(R.id.scoreTextView);
        }
    }

    /**
     * Each photo row owns one PhotoAdapter with a horizontal LinearLayoutManager, created once per
     * holder and refilled on every bind rather than replaced. The upload button shares
     * itemClickListener, so its tag addPhotoButton-<questionIdx> decides the event.
     */
    private class PhotoViewHolder extends BaseViewHolder{
        public Button uploadButton;
        public RecyclerView photoRecyclerView;
        public PhotoAdapter photoAdapter;
        public LinearLayoutManager photoLayoutManager;
        public ViewGroup answerViewGroup;

        public PhotoViewHolder(View v){
            super(v);
            uploadButton = (Button) v.findViewById(R.id.uploadPhotoButton);
            photoRecyclerView = (RecyclerView) v.findViewById(R.id.photoRecyclerView);
            photoAdapter = new PhotoAdapter(context);
            photoLayoutManager = new LinearLayoutManager(context);
            photoLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            photoRecyclerView.setLayoutManager(photoLayoutManager);
            photoRecyclerView.setAdapter(photoAdapter);
            uploadButton.setOnClickListener(itemClickListener);
            answerViewGroup = v.findViewById(R.id.answerViewGroup);
        }
    }

    /**
     * Submission is only announced as a NoopEvent on the default EventBus; the background stops
     * taking taps while pageType is "grading".
     */
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new EventModels.NoopEvent());
        }
    };

    // Tags have the form "<type>-<questionIdx>[-<subIdx>]"
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be a String; because parts are split on "-", indices cannot be
            // negative, and each numeric part goes through Integer.valueOf, which throws
            // NumberFormatException on anything else. An empty tag splits into a single empty type
            // that no branch matches, so a click on such a view posts nothing; iconView relies on
            // this when its question has no voice.
            String tag = (String)v.getTag();
            String tags[] = tag.split("-");
            if(tags.length<=0){
                return;
            }
            String type = tags[0];
            // Input slots reuse RangeHolder: startIndex carries the question index and endIndex
            // the block index, so tag inputItem-4-2 posts startIndex 4 and endIndex 2.
            if( (type.equals("inputItem")||type.equals("maskView"))&&tags.length==3 ) {
                int questionIdx = Integer.valueOf(tags[1]);
                int blockIdx = Integer.valueOf(tags[2]);
                EventModels.RangeHolder holder = new EventModels.RangeHolder();
                holder.startIndex = questionIdx;
                holder.endIndex = blockIdx;
                EventBus.getDefault().post(holder);
            }
            else if((type.equals("addPhotoButton"))&&tags.length==2){
                int questionIdx = Integer.valueOf(tags[1]);
                EventModels.AnswerState state = new EventModels.AnswerState();
                state.startIndex = questionIdx;
                state.text = type;
                EventBus.getDefault().post(state);
            }
            else if((type.equals("seePhoto"))&&tags.length==3){
                int questionIdx = Integer.valueOf(tags[1]);
                int photoIdx = Integer.valueOf(tags[2]);
                EventModels.AnswerState state = new EventModels.AnswerState();
                state.startIndex = questionIdx;
                state.endIndex = photoIdx;
                state.text = type;
                EventBus.getDefault().post(state);
            }
            else if((type.equals("removePhoto"))&&tags.length==3){
                int questionIdx = Integer.valueOf(tags[1]);
                int photoIdx = Integer.valueOf(tags[2]);
                EventModels.AnswerState state = new EventModels.AnswerState();
                state.startIndex = questionIdx;
                state.endIndex = photoIdx;
                state.text = type;
                EventBus.getDefault().post(state);
            }
            else if ((type.equals("playVoice")||type.equals("icon"))&&tags.length==2) {
                int idx = Integer.valueOf(tags[1]);
                EventModels.QuestionIndex qidx = new EventModels.QuestionIndex(idx);
                EventBus.getDefault().post(qidx);
            }
        }
    };

    /**
     * Highlights an edit field's background while it has focus and restores the line color when
     * focus leaves; attached only when the page is editable.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                v.setBackgroundColor(context.getResources().getColor(R.color.question_page_line_highlight_color));
            } else {
                v.setBackgroundColor(context.getResources().getColor(R.color.question_page_line_color));
            }
        }
    };

    /**
     * Only stores the reference; the RecyclerView must be told of the change, for example with
     * notifyDataSetChanged, before it rebinds.
     */
    public void setData(QuestionPageData data) {
        this.data = data;
    }

    /**
     * One row per question plus one extra, the submit row in normal mode or the score row in
     * review mode. With 5 questions there are 6 rows: positions 0 to 4 are questions and 5 is
     * submit, or 0 is score and 1 to 5 are questions.
     */
    @Override
    public int getItemCount() {
        return this.data != null ? this.data.questions.size() + 1 : 0;
    }

    /**
     * data is non-null here because RecyclerView only asks about positions below getItemCount,
     * which is zero until setData. After the review shift, a position past the last question is
     * the submit row, which only normal mode reaches.
     */
    @Override
    public int getItemViewType(int position) {
        // in review mode the score item takes position 0
        if(data.pageType.equals("2")){
            if(position==0){
                return SCORE_TYPE;
            }
            position = position-1;
        }
        if(position<data.questions.size()){
            QuestionItem item = data.questions.get(position);
            if(item.inputType.equals("short_input")) {
                return SHORT_INPUT_TYPE;
            }
            else if(item.inputType.equals("long_input")) {
                return LONG_INPUT_TYPE;
            }
            else if(item.inputType.equals("photo_input")) {
                return PHOTO_INPUT_TYPE;
            }
            return -1;
        }
        return SUBMIT_TYPE;
    }

    /**
     * Footer and score rows return early; question rows get the shared header binding and then the
     * input or photo branch. Visibility, text and tags are set on both sides of most tests because
     * holders are recycled between questions and would otherwise keep an earlier question's state.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        if(holder instanceof SubmitViewHolder) {
            SubmitViewHolder submitViewHolder = (SubmitViewHolder)holder;
            // While pageType is "grading" the footer shows the unfinished color and an in-progress
            // label and stops taking taps; any other page type shows the finished color and a
            // submit label.
            if (data.pageType.equals("grading")) {
                submitViewHolder.background.setBackgroundColor(context.getResources().getColor(R.color.question_page_submit_unfinished_color));
                submitViewHolder.titleView.setText("正在批改中...");
                submitViewHolder.background.setClickable(false);
            } else {
                submitViewHolder.background.setBackgroundColor(context.getResources().getColor(R.color.question_page_submit_finished_color));
                submitViewHolder.titleView.setText("全部完成 立即提交");
                submitViewHolder.background.setClickable(true);
            }
            return;
        }
        if(holder instanceof ScoreViewHolder){
            ScoreViewHolder scoreViewHolder = (ScoreViewHolder)holder;
            scoreViewHolder.wrongTextView.setText("答错:"+data.wrongCount+"题");
            scoreViewHolder.rightTextView.setText("答对:"+data.rightCount+"题");
            scoreViewHolder.scoreTextView.setText(""+data.gradePoint);
            // totalPoint*2/3 multiplies before dividing. With totalPoint 90, gradePoint above 60
            // is green, above 30 up to 60 yellow, and 30 or less red; the comparisons are strict,
            // so exactly 60 is yellow.
            if(data.gradePoint > data.totalPoint * 2/3){
                scoreViewHolder.background.setBackgroundResource(R.drawable.question_page_green_background);
                scoreViewHolder.titleView.setText("你真棒！");
            }
            else if(data.gradePoint >data.totalPoint/3){
                scoreViewHolder.background.setBackgroundResource(R.drawable.question_page_yellow_background);
                scoreViewHolder.titleView.setText("再接再厉！");
            }
            else{
                scoreViewHolder.background.setBackgroundResource(R.drawable.question_page_red_background);
                scoreViewHolder.titleView.setText("还需努力哦！");
            }
            return;
        }
        // Steps back past the score row in review mode; from here position indexes data.questions,
        // so position 0 means the first question.
        if(data.pageType.equals("2")&&position>0) {
            position = position-1;
        }
        QuestionItem item = data.questions.get(position);
        // answerSet is null when this question has no stored answer; it is read only for display,
        // while the watchers below look the answer up again on each edit.
        AnswerRecord answerSet = data.findAnswer(item.index);
        if(holder instanceof BaseViewHolder){
            BaseViewHolder baseViewHolder = (BaseViewHolder)holder;
            // The spacer is hidden for the first question only, so gaps appear between question
            // cards.
            if (position == 0) {
                baseViewHolder.spaceView.setVisibility(View.GONE);
            } else {
                baseViewHolder.spaceView.setVisibility(View.VISIBLE);
            }
            
            baseViewHolder.iconView.setImageResource(getQuestionTypeIcon(item.materialType));
            if(!TextUtils.isEmpty(item.materialVoice)) {
                baseViewHolder.playView.setVisibility(View.VISIBLE);
                baseViewHolder.playView.setTag("playVoice-"+item.index);
                baseViewHolder.iconView.setTag("icon-"+item.index);
                baseViewHolder.playView.setOnClickListener(this.itemClickListener);
                baseViewHolder.iconView.setOnClickListener(this.itemClickListener);
            } else {
                // With no voice the icon keeps any click listener from an earlier bind, but the
                // empty tag makes itemClickListener post nothing; the play button is simply
                // hidden.
                baseViewHolder.iconView.setTag("");
                baseViewHolder.playView.setVisibility(View.GONE);
            }
            baseViewHolder.titleView.setText(item.title);

            if (!TextUtils.isEmpty(item.materialText)) {
                baseViewHolder.textView.setVisibility(View.VISIBLE);
                baseViewHolder.textView.setText(item.materialText);
            } else {
                baseViewHolder.textView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(item.materialImage)) {
                baseViewHolder.imageView.setVisibility(View.VISIBLE);
                // The view is sized from materialImageRatio, so its height is set before the image
                // loads; tap-to-retry lets a failed load be retried by tapping, and the hierarchy
                // is rebuilt each bind with FIT_CENTER.
                baseViewHolder.imageView.setAspectRatio((float)item.materialImageRatio);
                String imageUrl = item.materialImage;
                ZoomableDraweeView imageView = baseViewHolder.imageView;
                Uri imageUri = Uri.parse(imageUrl);
                imageView.setController(Fresco.newDraweeControllerBuilder().setUri(imageUri).setTapToRetryEnabled(true).build());
                imageView.setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources()).setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER).build());
            } else {
                baseViewHolder.imageView.setVisibility(View.GONE);
            }
        }

        if(holder instanceof InputViewHolder){
            final InputViewHolder inputViewHolder = (InputViewHolder)holder;
            // Slots beyond item.inputs are hidden, and inputs beyond the holder's slot count are
            // not shown. Tags carry item.index and inputField.index rather than list positions, so
            // events name the question and block by their own indices.
            for(int i=0;i<inputViewHolder.inputItems.size();i++){
                ViewGroup itemViewGroup = inputViewHolder.inputItems.get(i);
                if(i<item.inputs.size()){
                    final InputField inputField = item.inputs.get(i);
                    AnswerBlock input = null;
                    if(answerSet!=null){
                        input = answerSet.findAnswerBlock(inputField.index);
                    }
                    itemViewGroup.setVisibility(View.VISIBLE);
                    itemViewGroup.setTag("inputItem-"+item.index+"-"+inputField.index);

                    TextView numberTextView = inputViewHolder.numberTextViews.get(i);
                    final MyEditText inputText = inputViewHolder.inputTexts.get(i);
                    View inputBackground = inputViewHolder.inputBackgrounds.get(i);
                    // Each bind resets the background to white and makes the field non-focusable,
                    // so touching it does not start editing; taps reach the mask, whose click is
                    // reported through itemClickListener as a RangeHolder.
                    inputBackground.setBackgroundColor(context.getResources().getColor(R.color.white));
                    inputBackground.setTag("inputBackground-"+item.index+"-"+inputField.index);
                    inputText.setFocusable(false);
                    View maskView = inputViewHolder.maskViews.get(i);
                    maskView.setVisibility(View.VISIBLE);
                    maskView.setTag("maskView-"+item.index+"-"+inputField.index);
                    View inputTextLine = inputViewHolder.inputTextLines.get(i);

                    inputText.setTag("inputTextView-"+item.index+"-"+inputField.index);
                    inputTextLine.setTag("inputTextLine-"+item.index+"-"+inputField.index);
                    // clearWatchers runs on each bind before any watcher is added; the new watcher
                    // captures this bind's item and inputField.
                    inputText.clearWatchers();
                    if(data.isEditable()){
                        maskView.setOnClickListener(this.itemClickListener);
                        inputText.setOnFocusChangeListener(this.focusChangeListener);
                        // The watcher is attached before the setText calls below, so binding
                        // itself triggers afterTextChanged: with a stored answer it writes the
                        // same text back, and with none it sees empty text and creates nothing.
                        inputText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // The block is looked up through data on every change rather than
                                // through answerSet. An existing block is overwritten, even with
                                // an empty string, and never removed; a new record and block are
                                // created only for non-empty text. Typing "a" into block 2 of
                                // question 3 with no record adds an AnswerRecord with questionIdx
                                // 3 holding a block with blockIdx 2 and userAnswer "a"; deleting
                                // it leaves that block with "".
                                AnswerBlock current = data.findAnswerBlock(item.index, inputField.index);
                                if(current != null) {
                                    current.userAnswer = editable.toString();
                                } else if(editable.length() > 0) {
                                    AnswerRecord qas = data.findAnswer(item.index);
                                    if(qas == null) {
                                        qas = new AnswerRecord();
                                        qas.questionIdx = item.index;
                                        data.userAnswers.add(qas);
                                    }

                                    AnswerBlock answer = new AnswerBlock();
                                    answer.blockIdx = inputField.index;
                                    answer.userAnswer = editable.toString();
                                    qas.answerBlocks.add(answer);
                                }
                            }
                        });
                    }
                    else{
                        // On a read-only page the mask click and the focus highlight are removed.
                        maskView.setOnClickListener(null);
                        inputText.setOnFocusChangeListener(null);
                    }
                    ImageView rightImage = inputViewHolder.inputRightImages.get(i);
                    if(!TextUtils.isEmpty(inputField.display)){
                        numberTextView.setVisibility(View.VISIBLE);
                        numberTextView.setText(inputField.display);
                    }
                    else{
                        numberTextView.setVisibility(View.GONE);
                    }
                    // The grade mark shows only when the stored block has a non-empty gradeStat; a
                    // slot with no stored answer is cleared so a recycled holder shows no earlier
                    // text.
                    if(input!=null){
                        inputText.setText(input.userAnswer);
                        if(!TextUtils.isEmpty(input.gradeStat)){
                            rightImage.setVisibility(View.VISIBLE);
                            rightImage.setImageResource(getGradeIcon(input.gradeStat));
                        }
                        else {
                            rightImage.setVisibility(View.GONE);
                        }
                    }
                    else{
                        inputText.setText("");
                        rightImage.setVisibility(View.GONE);
                    }
                }
                else{
                    itemViewGroup.setVisibility(View.GONE);
                }
            }
            // In review mode answerViewGroup starts hidden and is shown only when at least one
            // answer slot is filled or there is an explanation; each visible slot shows
            // inputField.correctAnswer with the same number label as its input.
            if(isReviewMode()) {
                inputViewHolder.answerViewGroup.setVisibility(View.GONE);
                for(int i=0;i<inputViewHolder.answerItems.size();i++){
                    ViewGroup itemViewGroup = inputViewHolder.answerItems.get(i);
                    if(i<item.inputs.size()) {
                        final InputField inputField = item.inputs.get(i);
                        itemViewGroup.setVisibility(View.VISIBLE);
                        inputViewHolder.answerViewGroup.setVisibility(View.VISIBLE);

                        TextView numberTextView = inputViewHolder.numberAnswerTextViews.get(i);
                        TextView answerTextView = inputViewHolder.answerTextViews.get(i);
                        answerTextView.setText(inputField.correctAnswer);
                        if(!TextUtils.isEmpty(inputField.display)){
                            numberTextView.setVisibility(View.VISIBLE);
                            numberTextView.setText(inputField.display);
                        }
                        else{
                            numberTextView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        itemViewGroup.setVisibility(View.GONE);
                    }
                }

                if(!TextUtils.isEmpty(item.explanation)) {
                    inputViewHolder.explainViewGroup.setVisibility(View.VISIBLE);
                    inputViewHolder.answerViewGroup.setVisibility(View.VISIBLE);
                    inputViewHolder.explainTextView.setText(item.explanation);
                }
                else {
                    inputViewHolder.explainViewGroup.setVisibility(View.GONE);
                }
            } else {
                // Outside review mode the correct answers and the explanation stay hidden.
                inputViewHolder.answerViewGroup.setVisibility(View.GONE);
            }
        }

        if(holder instanceof PhotoViewHolder) {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder)holder;
            // The tag is set even while the button is hidden, so it is right whenever the button
            // next appears.
            photoViewHolder.uploadButton.setTag("addPhotoButton-"+item.index);
            // Thumbnails take the upload button's place: with at least one, the list is shown and
            // the button hidden; with none or no answer, the nested adapter is emptied via
            // setImages(null) and the button shown. In review mode photoAdapter gets a null
            // listener instead of itemClickListener.
            if (answerSet != null && answerSet.thumbnails != null && answerSet.thumbnails.size()>0) {
                photoViewHolder.photoAdapter.setImages(answerSet.thumbnails);
                photoViewHolder.photoAdapter.setQuestionIdx(item.index);
                if(data.pageType.equals("2")){
                    photoViewHolder.photoAdapter.setClickListener(null);
                }
                else{
                    photoViewHolder.photoAdapter.setClickListener(this.itemClickListener);
                }
                photoViewHolder.photoAdapter.notifyDataSetChanged();

                photoViewHolder.photoRecyclerView.setVisibility(View.VISIBLE);
                photoViewHolder.uploadButton.setVisibility(View.GONE);
            } else {
                photoViewHolder.photoAdapter.setImages(null);
                photoViewHolder.photoRecyclerView.setVisibility(View.GONE);
                photoViewHolder.uploadButton.setVisibility(View.VISIBLE);
            }

            // Photo rows never show the answer section, in any mode.
            photoViewHolder.answerViewGroup.setVisibility(View.GONE);
        }
    }
}
