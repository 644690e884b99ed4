/*
 * Binds one page of a question form into a RecyclerView. Row 0 is the page header, each following
 * row shows one sub-question whose label picks its layout, and in non-editable modes an extra last
 * row can show the page's voice text and decipher text. The display mode in showType is read while
 * binding and decides whether inputs are enabled, whether user answers appear and whether correct
 * answers and marks are shown. User actions leave through UserInputListener, stored answers are
 * looked up by question id, and header and question images go through loadImage. The context is
 * cast to Activity in several places, so it has to be one.
 */
package com.bradedex.zzplay.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.DownloadCache;
import com.bradedex.play.module.Question;
import com.bradedex.play.module.Question2;
import com.bradedex.play.module.QuestionPage;
import com.bradedex.play.module.SubmitForm;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.ActivityImageFullscreenPreview;
import com.bradedex.zzplay.ui.widget.GifView;
import com.bradedex.zzplay.ui.widget.MyEditText;
import com.bradedex.zzplay.ui.widget.ZZRadioButton;
import com.bradedex.zzplay.ui.widget.furigana.FuriganaUtils;
import com.bradedex.zzplay.ui.widget.zoomable.ZoomableDraweeView;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 题目列表页面使用的Adapter，负责显示子题目内容
 * 1. 标题
 * 2. 单选题
 * 3. 多选题
 * 4. 输入题
 * 5. 录音题
 * 6. 拍照题
 * 7. 语音文本及解析文本
 */
public class QuestionPageAdapter extends RecyclerView.Adapter {

    /**
     * Returned for labels that match no known type; onCreateViewHolder has no branch for it and
     * falls back to an input row.
     */
    private static final int VIEW_TYPE_UNKNOWN = -1;
    private static final int VIEW_TYPE_TITLE = 1;
    private static final int VIEW_TYPE_CHOICE = 2;
    private static final int VIEW_TYPE_INPUT = 3;
    private static final int VIEW_TYPE_RECORD = 4;
    private static final int VIEW_TYPE_TAKE_PHOTO = 5;
    private static final int VIEW_TYPE_MESSAGE_TEXT = 6;
    /**
     * EDITABLE enables inputs and reports edits; CHECKING shows the user's answers with correct
     * answers and marks; REVIEW skips the user's fill-in answers and highlights only the correct
     * choices. The value is read during binding, and setShowType does not refresh rows by itself.
     */
    public static final int SHOW_TYPE_EDITABLE = 0;
    public static final int SHOW_TYPE_CHECKING = 1;
    public static final int SHOW_TYPE_REVIEW = 2;

    private Context context = null;
    /**
     * Holds the page's questions, labels, header data and texts; its question list is offset by
     * one against adapter positions because row 0 is the header.
     */
    private SubmitForm questionPage = null;
    /**
     * May be null, in which case every question row is bound as unanswered; answers are looked up
     * by question id.
     */
    private QuestionPage questionPageUserAnswer = null;
    /**
     * Read by TitleViewHolder.bindVoice to pick the play or pause icon, and also written by
     * TitleViewHolder.setPlaying.
     */
    private boolean playing = false;
    private int showType = SHOW_TYPE_EDITABLE;
    /**
     * May be null; every callback site checks it first, so without a listener the rows still
     * render but user actions are not reported.
     */
    private UserInputListener userInputListener = null;

    /**
     * Reports every edit of one fill-in box as question id, block index and escaped text, and
     * swaps the box background between its empty and non-empty selector.
     */
    private class AnswerTextWatcher implements TextWatcher {

        private View view;
        private int questionId;
        private int blockIdx;

        public AnswerTextWatcher(View view, int questionId, int blockIdx) {
            this.view = view;
            this.questionId = questionId;
            this.blockIdx = blockIdx;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(userInputListener != null) {
                // Text is escaped with AppUtil.toUnicodeEscape before reporting; bindInputAnswers
                // applies fromUnicodeEscape when loading stored answers, so both sides have to
                // stay paired.
                userInputListener.onAnswerChanged(questionId, blockIdx, AppUtil.toUnicodeEscape(s.toString()));
            }
            if (view != null) {
                // 更改背景
                if (TextUtils.isEmpty(s.toString())) {
                    // The view tag records which background is set, so the drawable is only
                    // replaced when the text crosses between empty and non-empty rather than on
                    // every keystroke; bindInputAnswers writes the same tag values so both stay in
                    // step.
                    if (!"empty-bg".equals(view.getTag())) {
                        view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_edit_text_empty));
                        view.setTag("empty-bg");
                    }
                } else {
                    if (!"nonempty-bg".equals(view.getTag())) {
                        view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_edit_text));
                        view.setTag("nonempty-bg");
                    }
                }
            }
        }
    }

    /**
     * Implemented by the hosting screen; the adapter only forwards user actions and never writes
     * to questionPageUserAnswer itself.
     */
    public static interface UserInputListener {
        void onTitleClick();
        void onVoiceClick();
        void onSendErrorClick();
        /**
         * questionId is the id parsed from the choice button tag, which bindChoices fills from
         * Question2.getId(); choiceIndex is the zero-based option position.
         */
        void onChoiceChanged(int questionId, int choiceIndex, boolean isSelected, boolean isMultiChoice);
        void onAnswerChanged(int questionId, int blockIndex, String answer);
        void onAddPhotoRequested(int questionId);
        /**
         * Passes the row holder itself, which exposes addPhoto, removePhotoAt and the send-state
         * updates for that row.
         */
        void onPhotoActionRequested(int questionId, int position, PhotoInputViewHolder viewHolder);
        void onPhotoCaptured(int questionId, String path);
        void onPhotoDeleted(int questionId, int position);
    }

    /**
     * questionPage has to be non-null because item count and view types read it directly;
     * questionPageUserAnswer may be null.
     */
    public QuestionPageAdapter(Context context, SubmitForm questionPage, QuestionPage questionPageUserAnswer) {
        this.context = context;
        this.questionPage = questionPage;
        this.questionPageUserAnswer = questionPageUserAnswer;
    }

    /**
     * Maps an adapter position to a question: position 1 is question 0. The header at 0 and the
     * trailing text row fall outside the range and give null. Example: with 3 questions, positions
     * 1 to 3 map to 0 to 2 and position 4 gives null.
     */
    public Question2 getQuestionAt(int position) {
        int index = position - 1;
        if(index >= 0 && index < questionPage.getQuestionCount()) {
            return questionPage.getQuestion(index);
        }
        return null;
    }

    /**
     * The argument is the key for QuestionPage.getAnswer; onBindViewHolder passes the question id
     * here, not a row position.
     */
    public Question getUserAnswerAt(int index) {
        if(questionPageUserAnswer == null) {
            return null;
        }
        return questionPageUserAnswer.getAnswer(index);
    }

    /**
     * Rebinding row 0 makes bindVoice apply the play or pause icon for the new flag.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        notifyItemChanged(0);
    }

    /**
     * No rows are refreshed here; the caller has to notify the adapter before new answers show.
     */
    public void setUserAnswerPage(QuestionPage questionPageUserAnswer) {
        this.questionPageUserAnswer = questionPageUserAnswer;
    }

    /**
     * Also no refresh, and getItemCount depends on the mode, so switching mode should be followed
     * by a full refresh because the row count can change.
     */
    public void setShowType(int showType) {
        this.showType = showType;
    }

    /**
     * Any unmatched type, including VIEW_TYPE_UNKNOWN, gets an input row; bindInputAnswers and
     * showCorrectAnswers return early when the question is not a fill-blank one.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == VIEW_TYPE_TITLE) {
            return new TitleViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_title, parent, false));
        } else if(viewType == VIEW_TYPE_CHOICE) {
            return new ChoiceViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_choice, parent, false));
        } else if(viewType == VIEW_TYPE_INPUT) {
            return new InputViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_input, parent, false));
        } else if(viewType == VIEW_TYPE_TAKE_PHOTO) {
            return new PhotoInputViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_take_photo, parent, false));
        } else if(viewType == VIEW_TYPE_RECORD) {
            return new VoiceRecordViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_record, parent, false));
        } else if(viewType == VIEW_TYPE_MESSAGE_TEXT) {
            return new VoiceTextViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_message_text, parent, false));
        } else {
            return new InputViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question_page_input, parent, false));
        }
    }

    /**
     * Row 0 is the header, rows 1 to count are questions typed by their label, and any position
     * past that is the text row. Example with 3 questions: 0 header, 1 to 3 by label, 4 message
     * text. Single and multi choice share one view type and are told apart again at bind time.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return VIEW_TYPE_TITLE;
        } else if(position < questionPage.getQuestionCount() + 1) {
            switch (questionPage.getQuestionLabel(position - 1)) {
                case "single_choice":
                case "multi_choice":
                    return VIEW_TYPE_CHOICE;
                case "input":
                    return VIEW_TYPE_INPUT;
                case "take_photo":
                    return VIEW_TYPE_TAKE_PHOTO;
                case "record":
                    return VIEW_TYPE_RECORD;
                default:
                    return VIEW_TYPE_UNKNOWN;
            }
        } else {
            return VIEW_TYPE_MESSAGE_TEXT;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header number, title, voice controls and image all come from the page object.
        if(holder instanceof TitleViewHolder) {
            TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
            titleViewHolder.bindTitle(questionPage.getIndex(), questionPage.getTitle());
            titleViewHolder.bindVoice(questionPage.getVoiceUrl());
            titleViewHolder.bindImage(questionPage.getImageUrl(), (float)questionPage.getImageRatio());
            return;
        } else if(holder instanceof QuestionViewHolder) {
            // Null means the position is outside the question range, so nothing is bound.
            Question2 questionAttr = getQuestionAt(position);
            if(questionAttr == null) return;

            // Looked up by question id; a missing answer gives null and the row shows no user
            // input.
            Question questionAnswer = getUserAnswerAt(questionAttr.getId());

            QuestionViewHolder questionViewHolder = (QuestionViewHolder) holder;
            questionViewHolder.setTitle(questionAttr.getQuestion());
            questionViewHolder.bindImage(questionAttr.getImageUrl(), (float)questionAttr.getImageRatio());
            // Decipher text is set only in checking and review; in editable mode the holder keeps
            // its current visibility, which starts as gone.
            if(showType == SHOW_TYPE_CHECKING || showType == SHOW_TYPE_REVIEW) {
                questionViewHolder.setDeciperText(questionAttr.getDecipherText());
            }
            // The divider shows under every question but the last: question rows run from 1 to
            // count, so only position equal to count hides it. Example: with 3 questions rows 1
            // and 2 show the line, row 3 does not.
            if(position < questionPage.getQuestionCount()) {
                questionViewHolder.borderLine.setVisibility(View.VISIBLE);
            } else {
                questionViewHolder.borderLine.setVisibility(View.GONE);
            }

            if(holder instanceof ChoiceViewHolder) {
                ChoiceViewHolder choiceViewHolder = (ChoiceViewHolder) holder;
                // The label is read again to choose between the CheckBox and RadioButton sets
                // inside the shared choice layout.
                boolean isMultiChoice = "multi_choice".equals(questionPage.getQuestionLabel(position - 1));
                choiceViewHolder.bindChoices(questionAttr, questionAnswer, isMultiChoice);
            } else if(holder instanceof InputViewHolder) {
                InputViewHolder inputViewHolder = (InputViewHolder) holder;
                inputViewHolder.setPrompt(questionAttr.getPrompt());
                // Stored fill-in answers load in editable and checking modes and correct answers
                // in checking and review, so checking shows both together.
                if(showType == SHOW_TYPE_EDITABLE || showType == SHOW_TYPE_CHECKING) {
                    inputViewHolder.bindInputAnswers(questionAttr, questionAnswer);
                }
                if(showType == SHOW_TYPE_CHECKING || showType == SHOW_TYPE_REVIEW) {
                    inputViewHolder.showCorrectAnswers(questionAttr);
                }
            } else if(holder instanceof PhotoInputViewHolder) {
                PhotoInputViewHolder submitPhotoViewHolder = (PhotoInputViewHolder) holder;
                List<String> imagePaths = null;
                List<Boolean> sendStats = null;
                // Photos and their send flags come only from an ImageQuestion answer; otherwise
                // both stay null and setPhotos builds an empty list. The photo grid is editable
                // only in editable mode.
                if(questionAnswer != null && questionAnswer instanceof Question.ImageQuestion) {
                    Question.ImageQuestion questionAnswerPhoto = (Question.ImageQuestion) questionAnswer;
                    imagePaths = questionAnswerPhoto.getImagePaths();
                    sendStats = questionAnswerPhoto.getSendStats();
                }
                submitPhotoViewHolder.setPhotos(questionAttr.getId(), imagePaths, sendStats, showType == SHOW_TYPE_EDITABLE);
                submitPhotoViewHolder.setPromptText(questionAttr.getPrompt());
            } else if(holder instanceof VoiceRecordViewHolder) {
                VoiceRecordViewHolder voiceRecordViewHolder = (VoiceRecordViewHolder) holder;
                int voiceLength = 0;
                // Only a VoiceQuestion answer sets the duration and error state: answered hides
                // the error icon, unanswered shows it. Without such an answer the duration falls
                // back to 0.
                if(questionAnswer != null && questionAnswer instanceof Question.VoiceQuestion) {
                    Question.VoiceQuestion questionAnswerVoice = (Question.VoiceQuestion) questionAnswer;
                    voiceLength = questionAnswerVoice.getVoiceLength();
                    if(questionAnswer.isAnswered()) {
                        voiceRecordViewHolder.hideSendProgress();
                        voiceRecordViewHolder.hideSendError();
                    } else {
                        voiceRecordViewHolder.hideSendProgress();
                        voiceRecordViewHolder.showSendError();
                    }
                }
                voiceRecordViewHolder.setVoiceDuration(voiceLength);
                // Every rebind resets the voice animation to its first frame and pauses it, so a
                // recycled row does not keep animating for another question.
                voiceRecordViewHolder.pausePlayback();
                voiceRecordViewHolder.setPrompt(questionAttr.getPrompt());
            }
        } else if(holder instanceof VoiceTextViewHolder) {
            // Trailing row with page-level voice text and decipher text, each hidden when empty.
            VoiceTextViewHolder voiceTextViewHolder = (VoiceTextViewHolder) holder;
            voiceTextViewHolder.setVoiceText(questionPage.getVoiceText());
            voiceTextViewHolder.setDeciperText(questionPage.getDecipherText());
        }
    }

    /**
     * Editable mode never has the trailing text row; other modes add it only when the page has
     * voice text or decipher text. Example: 5 questions in checking mode with decipher text set
     * gives 7 rows.
     */
    @Override
    public int getItemCount() {
        if(showType == SHOW_TYPE_EDITABLE) {
            return (questionPage.getQuestionCount() + 1);
        } else {
            if(TextUtils.isEmpty(questionPage.getVoiceText()) && TextUtils.isEmpty(questionPage.getDecipherText())) {
                return (questionPage.getQuestionCount() + 1);
            } else {
                return (questionPage.getQuestionCount() + 2);
            }
        }
    }

    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    /**
     * Base for question rows, holding the title, an optional image, the divider and the decipher
     * block; subclasses add the answer widgets.
     */
    public class QuestionViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText = null;
        private ZoomableDraweeView imageView = null;
        private View borderLine = null;
        private LinearLayout deciperContainer = null;
        private TextView deciperText = null;

        /**
         * A double tap on the image opens the fullscreen preview with only this image. The URL is
         * read from the view tag, which loadImage sets after a successful load; while the tag is
         * empty nothing opens. The list goes through the static
         * ActivityImageFullscreenPreview.imagePaths field, which is set before the activity
         * starts.
         */
        private GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                String selfUrl = (String) imageView.getTag();
                if (!TextUtils.isEmpty(selfUrl)) {
                    ArrayList<String> urls = new ArrayList<String>();
                    urls.add(selfUrl);
                    ActivityImageFullscreenPreview.imagePaths = urls;

                    Intent intent = new Intent(context, ActivityImageFullscreenPreview.class);
                    intent.putExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_POSITION", 0);
                    intent.putExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false);
                    intent.putExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", true);
                    context.startActivity(intent);
                }
                // Returns true even when nothing opened, so the double tap is consumed either way.
                return true;
            }
        });

        public QuestionViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.questionTitle_TextView);
            imageView = (ZoomableDraweeView) view.findViewById(R.id.questionImage_DraweeView);
            borderLine = view.findViewById(R.id.questionBorderLine);
            deciperContainer = (LinearLayout) view.findViewById(R.id.deciperTextContainer);
            deciperText = (TextView) view.findViewById(R.id.deciperText_TextView);

            titleText.setVisibility(View.GONE);
            deciperContainer.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            // Pinch zoom is off inside the list; touches are handed to the gesture detector, which
            // handles the double tap.
            imageView.setZoomable(false);
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    // Returning the detector's result lets touches it does not consume fall
                    // through to the view's own handling.
                    return gestureDetector.onTouchEvent(e);
                }
            });
        }

        /**
         * Container and text are hidden together so no empty decipher block remains.
         */
        public void setDeciperText(String textString) {
            if(TextUtils.isEmpty(textString)) {
                deciperContainer.setVisibility(View.GONE);
                deciperText.setVisibility(View.GONE);
            } else {
                deciperContainer.setVisibility(View.VISIBLE);
                deciperText.setVisibility(View.VISIBLE);
                deciperText.setText(textString);
            }
        }

        /**
         * The width limit is screen width minus the question image margin on both sides.
         */
        public void bindImage(final String url, final float ratio) {
            loadImage(imageView, url, ratio, getQuestionImageWidth());
        }

        /**
         * Text between angle brackets in the title is shown underlined without the brackets; see
         * applyUnderlineMarkup.
         */
        public void setTitle(String text) {
            if(TextUtils.isEmpty(text)) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(applyUnderlineMarkup(text));
            }
        }

    }

    /**
     * Page header with a numbered title, two voice icons and the page image; both icons share one
     * click listener.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText = null;
        private ImageView iconView = null;
        private ImageView playView = null;
        private ZoomableDraweeView imageView = null;

        private GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                String selfUrl = (String) imageView.getTag();
                if (!TextUtils.isEmpty(selfUrl)) {
                    ArrayList<String> urls = new ArrayList<String>();
                    urls.add(selfUrl);
                    ActivityImageFullscreenPreview.imagePaths = urls;

                    Intent intent = new Intent(context, ActivityImageFullscreenPreview.class);
                    intent.putExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_POSITION", 0);
                    intent.putExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false);
                    intent.putExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", true);
                    context.startActivity(intent);
                }
                return true;
            }
        });

        /**
         * Serves both voice icons, so a tap on either reports onTitleClick; the adapter starts no
         * playback itself.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(userInputListener != null) {
                    userInputListener.onTitleClick();
                }
            }
        };

        public TitleViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.questionPageTitle_TextView);
            iconView = (ImageView) view.findViewById(R.id.iconImageView);
            playView = (ImageView) view.findViewById(R.id.playImageView);
            imageView = (ZoomableDraweeView) view.findViewById(R.id.questionPageImage_DraweeView);

            iconView.setVisibility(View.GONE);
            playView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            imageView.setZoomable(false);
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    return gestureDetector.onTouchEvent(e);
                }
            });
        }

        /**
         * Writes through to the adapter's playing field, so later header rebinds keep the same
         * state.
         */
        public void setPlaying(boolean playing) {
            QuestionPageAdapter.this.playing = playing;
            if(playing) {
                playView.setImageResource(R.drawable.question_page_pause_icon);
            } else {
                playView.setImageResource(R.drawable.question_page_play_icon);
            }
        }

        /**
         * Without a voice URL both icons are hidden, untagged and unclickable. With one they are
         * shown and wired, and the final setPlaying call swaps the play icon for the pause icon
         * when the adapter is marked as playing.
         */
        public void bindVoice(String url) {
            if(TextUtils.isEmpty(url)) {
                iconView.setVisibility(View.GONE);
                iconView.setTag("");
                iconView.setOnClickListener(null);
                playView.setVisibility(View.GONE);
                playView.setTag("");
                playView.setOnClickListener(null);
            } else {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.question_page_listen_icon);
                iconView.setTag("playVoice");
                iconView.setOnClickListener(clickListener);
                playView.setVisibility(View.VISIBLE);
                playView.setImageResource(R.drawable.question_page_play_icon);
                playView.setTag("playVoice");
                playView.setOnClickListener(clickListener);
            }
            setPlaying(playing);
        }

        public void bindImage(final String url, final float ratio) {
            loadImage(imageView, url, ratio, getTitleImageWidth());
        }

        /**
         * idx is zero-based, so idx + 1 is shown as a numeral; example: idx 11 gives "十二、" before
         * the title. An empty title hides the view even when an index exists.
         */
        public void bindTitle(int idx, String text) {
            if(TextUtils.isEmpty(text)) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setVisibility(View.VISIBLE);
                String title = String.format("%s%s", formatQuestionNumber(idx + 1), text);
                titleText.setText(title);
            }
        }
    }

    /**
     * Fill-in row. The layout holds up to eight ready-made slots each for user inputs and for
     * correct answers; more are inflated on demand and appended, so the slot count grows to the
     * largest question bound into this holder.
     */
    public class InputViewHolder extends QuestionViewHolder {

        TextView promptText = null;
        FlowLayout inputAreaContainer = null;
        LinearLayout correctAnswerGroup = null;
        FlowLayout correctAnswerContainer = null;

        /**
         * The three input lists are parallel: index i in each is the item, label and edit box of
         * slot i. A ready-made slot is reused only when all three lists reach index i.
         */
        List<LinearLayout> inputItems = null;
        List<TextView> inputLabels = null;
        List<MyEditText> inputEditTexts = null;

        List<LinearLayout> answerItems = null;
        List<TextView> answerLabels = null;
        List<EditText> answerEditTexts = null;

        public InputViewHolder(View view) {
            super(view);

            promptText = (TextView) view.findViewById(R.id.answerPrompt_TextView);
            inputAreaContainer = (FlowLayout) view.findViewById(R.id.inputAreaContainer);
            correctAnswerGroup = (LinearLayout) view.findViewById(R.id.correctAnswerGroup);
            correctAnswerContainer = (FlowLayout) view.findViewById(R.id.correctAnswerContainer);

            inputItems = new ArrayList<LinearLayout>();
            // Slot ids are found by name, "inputItem1" to "inputItem8"; ids the layout lacks are
            // skipped, so the lists can hold fewer than eight.
            for(int i=1; i<=8; i++) {
                LinearLayout inputItem = (LinearLayout)view.findViewById(AppUtil.getIdResId("inputItem" + i));
                if(inputItem != null) {
                    inputItem.setVisibility(View.GONE);
                    inputItems.add(inputItem);
                }
            }

            inputLabels = new ArrayList<TextView>();
            for(int i=1; i<=8; i++) {
                TextView inputLabel = (TextView) view.findViewById(AppUtil.getIdResId("inputLabel" + i));
                if(inputLabel != null) {
                    inputLabels.add(inputLabel);
                }
            }

            inputEditTexts = new ArrayList<MyEditText>();
            for(int i=1; i<=8; i++) {
                MyEditText inputEditText = (MyEditText) view.findViewById(AppUtil.getIdResId("inputEditText" + i));
                if(inputEditText != null) {
                    inputEditTexts.add(inputEditText);
                }
            }

            answerItems = new ArrayList<LinearLayout>();
            for(int i=1; i<=8; i++) {
                LinearLayout answerItem = (LinearLayout)view.findViewById(AppUtil.getIdResId("answerItem" + i));
                if(answerItem != null) {
                    answerItem.setVisibility(View.GONE);
                    answerItems.add(answerItem);
                }
            }

            answerLabels = new ArrayList<TextView>();
            for(int i=1; i<=8; i++) {
                TextView answerLabel = (TextView) view.findViewById(AppUtil.getIdResId("answerLabel" + i));
                if(answerLabel != null) {
                    answerLabels.add(answerLabel);
                }
            }

            answerEditTexts = new ArrayList<EditText>();
            for(int i=1; i<=8; i++) {
                EditText answerEditText = (EditText) view.findViewById(AppUtil.getIdResId("answerEditText" + i));
                if(answerEditText != null) {
                    answerEditTexts.add(answerEditText);
                }
            }

            // Prompt and correct-answer block start hidden; binding decides whether to show them.
            promptText.setVisibility(View.GONE);
            correctAnswerGroup.setVisibility(View.GONE);
        }

        /**
         * Inflates one extra slot and adds it to the flow layout with a top margin; the caller
         * finds the item, label and edit box inside it by their fixed ids.
         */
        private View addInputItemView(ViewGroup parent) {
            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int)context.getResources().getDimension(R.dimen.question_page_input_item_margin_top);

            View view = LayoutInflater.from(context).inflate(
                    R.layout.include_question_page_input_view, parent, false);
            parent.addView(view, params);
            return view;
        }

        /**
         * Shows the correct answers in disabled boxes, one per blank label. Nothing is shown when
         * the question is not a fill-blank one or has no labels or no correct answers.
         */
        private void showCorrectAnswers(Question2 questionAttr) {
            if(questionAttr == null || !(questionAttr instanceof Question2.FillBlankQuestion)) return;

            Question2.FillBlankQuestion fillBlank = (Question2.FillBlankQuestion) questionAttr;
            List<String> blockLabels = fillBlank.getLabels();
            List<String> correctAnswers = fillBlank.getCorrectAnswers();
            if(blockLabels == null || blockLabels.isEmpty()) {
                // 问题至少要有一个输入框
                return;
            } else if(correctAnswers == null || correctAnswers.isEmpty()) {
                // 问题至少要有一个正确答案
                return;
            }
            int rowInputNum = fillBlank.getRowInputNum();
            if(rowInputNum <= 0) {
                rowInputNum = 1;
            }
            // Each box takes an equal share of the screen width minus the left and right area
            // margins. Example: screen 1080 px, margins 40 and 40, rowInputNum 3 gives (1080 - 80)
            // / 3 = 333 px per box. A row count of zero or less is treated as one.
            int inputItemWidth = (int)((AppUtil.getScreenWidth((Activity) context)
                    - context.getResources().getDimension(R.dimen.question_page_input_area_margin_left)
                    - context.getResources().getDimension(R.dimen.question_page_input_area_margin_right)) / rowInputNum);

            // Every answer slot is hidden first, so slots left from a question with more blanks do
            // not stay visible.
            for(LinearLayout existAnswerItem : answerItems) {
                existAnswerItem.setVisibility(View.GONE);
            }
            correctAnswerGroup.setVisibility(View.VISIBLE);

            for(int i=0; i<blockLabels.size(); i++) {
                LinearLayout answerItem = null;
                TextView answerLabel = null;
                EditText answerEditText = null;
                if(i < answerItems.size() && i < answerLabels.size() && i < answerEditTexts.size()) {
                    answerItem = answerItems.get(i);
                    answerLabel = answerLabels.get(i);
                    answerEditText = answerEditTexts.get(i);
                } else {
                    View inputView = addInputItemView(correctAnswerContainer);
                    answerItem = (LinearLayout) inputView.findViewById(R.id.inputItem);
                    answerLabel = (TextView) inputView.findViewById(R.id.inputLabel);
                    answerEditText = (EditText) inputView.findViewById(R.id.inputEditText);

                    answerEditText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_answer_edit_text));
                    answerItems.add(answerItem);
                    answerLabels.add(answerLabel);
                    answerEditTexts.add(answerEditText);
                }
                answerItem.setVisibility(View.VISIBLE);

                // 更新单个输入框属性
                answerItem.setEnabled(false);
                FlowLayout.LayoutParams layoutParams =
                        (FlowLayout.LayoutParams) answerItem.getLayoutParams();
                layoutParams.width = inputItemWidth;
                answerItem.setLayoutParams(layoutParams);

                // 更新标签
                answerLabel.setText(blockLabels.get(i));

                // 更新答案
                answerEditText.setEnabled(false);
                // A label without a matching correct answer gets an empty box instead of an index
                // failure.
                if(i < correctAnswers.size()) {
                    answerEditText.setText(correctAnswers.get(i));
                } else {
                    answerEditText.setText("");
                }
            }
        }

        /**
         * Loads stored user answers into one box per blank label, then either watches the boxes
         * for edits in editable mode or marks each as right or wrong otherwise.
         */
        private void bindInputAnswers(Question2 questionAttr, Question questionAnswer) {
            if(questionAttr == null || !(questionAttr instanceof Question2.FillBlankQuestion)) return;

            Question2.FillBlankQuestion fillBlank = (Question2.FillBlankQuestion) questionAttr;
            List<String> blockLabels = fillBlank.getLabels();
            Map<Integer, String> userAnswers = null;
            // Stored answers are keyed by zero-based block index; a missing key leaves that box
            // empty.
            if(questionAnswer != null && questionAnswer instanceof Question.BlockQuestion) {
                userAnswers = ((Question.BlockQuestion) questionAnswer).getBlockAnswers();
            }
            if(blockLabels == null || blockLabels.isEmpty()) {
                // 问题至少要有一个输入框
                return;
            }
            int rowInputNum = fillBlank.getRowInputNum();
            if(rowInputNum <= 0) {
                rowInputNum = 1;
            }
            int inputItemWidth = (int)((AppUtil.getScreenWidth((Activity) context)
                    - context.getResources().getDimension(R.dimen.question_page_input_area_margin_left)
                    - context.getResources().getDimension(R.dimen.question_page_input_area_margin_right)) / rowInputNum);

            // Every slot is reset before reuse: hidden, end icon removed, old watchers dropped and
            // the next action restored. Dropping watchers first matters because the setText calls
            // below would otherwise fire a watcher still bound to the previous question and report
            // its text as an edit.
            for(LinearLayout existInputItem : inputItems) {
                existInputItem.setVisibility(View.GONE);
            }
            for(MyEditText existInputEditText : inputEditTexts) {
                existInputEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                existInputEditText.clearWatchers();
                existInputEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                existInputEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            }

            for(int i=0; i<blockLabels.size(); i++) {
                LinearLayout inputItem = null;
                TextView inputLabel = null;
                MyEditText inputEditText = null;

                if(i < inputItems.size() && i < inputLabels.size() && i < inputEditTexts.size()) {
                    inputItem = inputItems.get(i);
                    inputLabel = inputLabels.get(i);
                    inputEditText = inputEditTexts.get(i);
                } else {
                    View inputView = addInputItemView(inputAreaContainer);
                    inputItem = (LinearLayout) inputView.findViewById(R.id.inputItem);
                    inputLabel = (TextView) inputView.findViewById(R.id.inputLabel);
                    inputEditText = (MyEditText) inputView.findViewById(R.id.inputEditText);
                    inputEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    inputEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);

                    inputItems.add(inputItem);
                    inputLabels.add(inputLabel);
                    inputEditTexts.add(inputEditText);
                }

                // Only the last visible box gets the done action, so the keyboard steps through
                // the blanks with next and closes on the final one.
                if(i == blockLabels.size() - 1) {
                    // 最后一个输入框使用完成按钮
                    inputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    inputEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                }

                // 更新单个输入框属性
                inputItem.setVisibility(View.VISIBLE);
                inputItem.setEnabled(showType == SHOW_TYPE_EDITABLE);
                FlowLayout.LayoutParams layoutParams =
                        (FlowLayout.LayoutParams) inputItem.getLayoutParams();
                layoutParams.width = inputItemWidth;
                inputItem.setLayoutParams(layoutParams);

                // 更新标签
                inputLabel.setText(blockLabels.get(i));

                // 更新答案
                inputEditText.setEnabled(showType == SHOW_TYPE_EDITABLE);
                if(userAnswers != null && userAnswers.containsKey(i)) {
                    // Stored text was escaped by AnswerTextWatcher, so it is unescaped before
                    // display.
                    inputEditText.setText(AppUtil.fromUnicodeEscape(userAnswers.get(i)));
                } else {
                    inputEditText.setText("");
                }

                // 更改背景
                if(TextUtils.isEmpty(inputEditText.getText().toString())) {
                    // Set by hand because the watcher is not attached yet; the tag keeps in step
                    // with what AnswerTextWatcher checks later.
                    inputEditText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_edit_text_empty));
                    inputEditText.setTag("empty-bg");
                } else {
                    inputEditText.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_edit_text));
                    inputEditText.setTag("nonempty-bg");
                }

                // 编辑状态监听输入框变更
                if(showType == SHOW_TYPE_EDITABLE) {
                    // Attached after setText, so loading stored answers is not reported back as
                    // edits.
                    inputEditText.addTextChangedListener(new AnswerTextWatcher(
                            inputEditText, fillBlank.getId(), i));
                } else {
                    // 审核状态更改答案图标
                    boolean isCorrect = false;
                    // Per-block correctness comes from the user's answer; without a BlockQuestion
                    // answer every box is marked wrong.
                    if(questionAnswer != null && questionAnswer instanceof Question.BlockQuestion) {
                        isCorrect = ((Question.BlockQuestion) questionAnswer).isBlockCorrect(i);
                    }

                    Drawable end = null;
                    // Context.getDrawable exists only from Lollipop on, so older versions use the
                    // Resources call.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                        if(isCorrect) {
                            end = context.getDrawable(R.drawable.question_page_right_icon);
                        } else {
                            end = context.getDrawable(R.drawable.question_page_wrong_icon);
                        }
                    } else {
                        if(isCorrect) {
                            end = context.getResources().getDrawable(R.drawable.question_page_right_icon);
                        } else {
                            end = context.getResources().getDrawable(R.drawable.question_page_wrong_icon);
                        }
                    }
                    inputEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, end, null);
                }
            }
        }

        private void setPrompt(String text) {
            if(TextUtils.isEmpty(text)) {
                promptText.setVisibility(View.GONE);
            } else {
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(text);
            }
        }
    }

    /**
     * Draws the text and then a 2 px line under it in the same colour; getSize reports only the
     * text width, so the span takes the same horizontal room as plain text.
     */
    public class UnderlineReplacementSpan extends ReplacementSpan {

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            canvas.drawText(text, start, end, x, (float)y, paint);
            Paint paint_line=new Paint();
            paint_line.setColor(paint.getColor());
            paint_line.setStrokeWidth(2);
            int width=(int)paint.measureText(text,start,end);
            // The line sits at baseline plus descent, minus the stroke width and 1 px more.
            // Example: baseline 100 and descent 10 put the line at 107.
            float stop_y=(float)y+paint.getFontMetricsInt().descent-paint_line.getStrokeWidth()-1;
            canvas.drawLine(x,stop_y,x+width,stop_y,paint_line);
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
            return (int)paint.measureText(text,start,end);
        }
    }

    /**
     * One layout holds a checkbox group and a radio group, and only the group for the question
     * type is shown. Four buttons of each kind come from the layout; more are created when a
     * question has more options.
     */
    public class ChoiceViewHolder extends QuestionViewHolder {
        LinearLayout multiChoiceGroup = null;
        List<CheckBox> multiChoices = null;
        RadioGroup singleChoiceGroup = null;
        List<RadioButton> singleChoices = null;

        /**
         * Shared by every choice button. It decodes the tag written by bindChoices,
         * "choiceItem-single-<id>-<index>" or "choiceItem-multi-<id>-<index>", and reports the
         * change. A newly checked single choice also rewrites the title with that option filled
         * into the blanks.
         */
        private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(userInputListener != null) {
                    String tag = (String)buttonView.getTag();
                    if(TextUtils.isEmpty(tag)) {
                        return;
                    }
                    // Tags that do not split into exactly four fields or lack the "choiceItem"
                    // prefix are ignored.
                    String[] fields = tag.split("-");
                    if(fields.length == 4 && "choiceItem".equals(fields[0])) {
                        String choiceGroup = String.valueOf(fields[1]);
                        int questionIndex = Integer.parseInt(fields[2]);
                        int choiceIndex = Integer.parseInt(fields[3]);
                        boolean isMultiChoice = "multi".equals(choiceGroup);

                        userInputListener.onChoiceChanged(questionIndex, choiceIndex, isChecked, isMultiChoice);
                        if(!isMultiChoice && isChecked) {
                            // The id parsed from the tag is passed to questionPage.getQuestion to
                            // fetch the question text and options again.
                            Question2 question = questionPage.getQuestion(questionIndex);
                            String questionStr = question.getQuestion();
                            if(!TextUtils.isEmpty(questionStr)) {
                                if (question instanceof Question2.ChoiceQuestion) {
                                    List<String> choices = ((Question2.ChoiceQuestion) question).getChoices();
                                    showFillBlankAnswer(questionStr, choices.get(choiceIndex));
                                }
                            }
                        }
                    }
                }
            }
        };

        /**
         * All eight ready-made buttons start unchecked and hidden, and both groups start hidden.
         */
        public ChoiceViewHolder(View view) {
            super(view);

            multiChoiceGroup = (LinearLayout) view.findViewById(R.id.multiChoiceGroup);
            singleChoiceGroup = (RadioGroup) view.findViewById(R.id.singleChoiceGroup);

            multiChoices = new ArrayList<CheckBox>();
            multiChoices.add((CheckBox) view.findViewById(R.id.multiChoice1));
            multiChoices.add((CheckBox) view.findViewById(R.id.multiChoice2));
            multiChoices.add((CheckBox) view.findViewById(R.id.multiChoice3));
            multiChoices.add((CheckBox) view.findViewById(R.id.multiChoice4));

            singleChoices = new ArrayList<RadioButton>();
            singleChoices.add((RadioButton) view.findViewById(R.id.singleChoice1));
            singleChoices.add((RadioButton) view.findViewById(R.id.singleChoice2));
            singleChoices.add((RadioButton) view.findViewById(R.id.singleChoice3));
            singleChoices.add((RadioButton) view.findViewById(R.id.singleChoice4));

            multiChoiceGroup.setVisibility(View.GONE);
            singleChoiceGroup.setVisibility(View.GONE);

            for(CheckBox multiChoice : multiChoices) {
                multiChoice.setChecked(false);
                multiChoice.setVisibility(View.GONE);
            }

            for(RadioButton singleChoice : singleChoices) {
                singleChoice.setChecked(false);
                singleChoice.setVisibility(View.GONE);
            }
        }

        /**
         * Creates an extra button styled like the layout ones, hidden and unchecked, and adds it
         * to the end of the matching group; the caller appends it to the holder's list.
         */
        private CompoundButton createChoiceButton(boolean isMultiChoice) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            CompoundButton button = null;
            if(isMultiChoice) {
                button = new CheckBox(context);
                button.setButtonDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_multi_choice));
            } else {
                // bindChoices casts this to RadioButton and it is added to the RadioGroup, so
                // checking it clears the other single choices.
                button = new ZZRadioButton(context);
                button.setButtonDrawable(context.getResources().getDrawable(R.drawable.selector_question_page_choice));
            }
            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.question_page_choice_item_selector));
            button.setTextColor(context.getResources().getColor(R.color.question_page_question_text_color));
            button.setChecked(false);
            button.setGravity(Gravity.TOP);
            button.setPadding((int)context.getResources().getDimension(R.dimen.question_page_choice_padding_left),
                    (int)context.getResources().getDimension(R.dimen.question_page_choice_padding_top),
                    0, (int)context.getResources().getDimension(R.dimen.question_page_choice_padding_bottom));
            button.setVisibility(View.GONE);

            if((isMultiChoice)) {
                multiChoiceGroup.addView(button, params);
            } else {
                singleChoiceGroup.addView(button, params);
            }
            return button;
        }

        /**
         * Fills the chosen option into the blanks of the question text. Blanks are full-width
         * parentheses holding only spaces, the option is split on runs of spaces into one token
         * per blank, and each token loses one leading and one trailing punctuation character.
         * Example: question "A（ ）B（）C" and option "x y" give "A（x）B（y）C". When blank and token
         * counts differ, the title is left as it is.
         */
        private void showFillBlankAnswer(String questionStr, String choiceAnswer) {
            // Limit -1 keeps empty trailing pieces, so a question ending in a blank still splits
            // into blanks plus one pieces and the count check holds.
            String[] questionTokens = questionStr.split("（[　 ]*）", -1);
            // Trimming first avoids an empty leading token when the option starts with a space.
            String[] answerTokens = choiceAnswer.trim().split("[　 ]+");
            if(questionTokens.length - 1 != answerTokens.length) {
                return;
            }
            for(int i=0; i<answerTokens.length; i++) {
                if(answerTokens[i].length() > 0) {
                    if (FuriganaUtils.isPunctuation(answerTokens[i].charAt(0))) {
                        answerTokens[i] = answerTokens[i].substring(1);
                    }
                    if (answerTokens[i].length() > 0 && FuriganaUtils.isPunctuation(answerTokens[i].charAt(answerTokens[i].length() - 1))) {
                        answerTokens[i] = answerTokens[i].substring(0, answerTokens[i].length() - 1);
                    }
                }
            }
            StringBuilder answerStrBuilder = new StringBuilder();
            for(int i=0; i<answerTokens.length; i++) {
                answerStrBuilder.append(questionTokens[i]);
                answerStrBuilder.append(String.format("（%s）", answerTokens[i]));
            }
            answerStrBuilder.append(questionTokens[questionTokens.length - 1]);
            setTitle(answerStrBuilder.toString());
        }

        /**
         * Rebinds the row for the current mode: editable restores the user's picks and wires
         * listeners, checking marks correct, missed and wrong options, review highlights only
         * correct ones.
         */
        public void bindChoices(final Question2 questionAttr, Question questionAnswer, boolean isMultiChoice) {
            if(questionAttr == null || !(questionAttr instanceof Question2.ChoiceQuestion)) return;

            Question2.ChoiceQuestion choice = (Question2.ChoiceQuestion) questionAttr;
            List<String> choices = choice.getChoices();
            List<Integer> userAnswers = null;
            if(questionAnswer != null && questionAnswer instanceof Question.ChoiceQuestion) {
                userAnswers = ((Question.ChoiceQuestion) questionAnswer).getChoices();
            }
            // A question without options binds nothing, leaving the groups as they were.
            if(choices == null || choices.isEmpty()) return;
            if(isMultiChoice && (multiChoices == null || multiChoices.isEmpty())) return;
            if(!isMultiChoice && (singleChoices == null || singleChoices.isEmpty())) return;

            if(isMultiChoice) {
                singleChoiceGroup.setVisibility(View.GONE);
                multiChoiceGroup.setVisibility(View.VISIBLE);
                // Listeners are detached before unchecking, so resetting a recycled row does not
                // report choice changes to the host.
                for(CompoundButton multiChoice : multiChoices) {
                    multiChoice.setOnCheckedChangeListener(null);
                    multiChoice.setChecked(false);
                    multiChoice.setVisibility(View.GONE);
                }
            } else {
                multiChoiceGroup.setVisibility(View.GONE);
                singleChoiceGroup.setVisibility(View.VISIBLE);
                for(RadioButton singleChoice : singleChoices) {
                    singleChoice.setOnCheckedChangeListener(null);
                    singleChoice.setVisibility(View.GONE);
                }
                // Detached before clearCheck so clearing does not trigger the title reset.
                singleChoiceGroup.setOnCheckedChangeListener(null);
                singleChoiceGroup.clearCheck();
            }

            for(int i=0; i<choices.size(); i++) {
                CompoundButton choiceItem = null;
                if(isMultiChoice) {
                    if(i < multiChoices.size()) {
                        choiceItem = multiChoices.get(i);
                    } else {
                        choiceItem = createChoiceButton(true);
                        multiChoices.add((CheckBox) choiceItem);
                    }
                    // The tag carries the question id and option index for the shared listener.
                    // Example: question id 7, option 2 gives "choiceItem-multi-7-2".
                    choiceItem.setTag(String.format("choiceItem-multi-%d-%d", questionAttr.getId(), i));
                } else {
                    if(i < singleChoices.size()) {
                        choiceItem = singleChoices.get(i);
                    } else {
                        choiceItem = createChoiceButton(false);
                        singleChoices.add((RadioButton) choiceItem);
                    }
                    choiceItem.setTag(String.format("choiceItem-single-%d-%d", questionAttr.getId(), i));
                }

                choiceItem.setVisibility(View.VISIBLE);
                choiceItem.setEnabled(showType == SHOW_TYPE_EDITABLE);
                choiceItem.setText(choices.get(i));
                if(showType == SHOW_TYPE_EDITABLE) {
                    // The saved check is restored before the listener is attached, so saved
                    // choices are not reported again; a saved single choice also fills the title
                    // blanks.
                    if(userAnswers != null && !userAnswers.isEmpty() && userAnswers.contains(i)) {
                        choiceItem.setChecked(true);
                        if(!isMultiChoice) {
                            String questionStr = choice.getQuestion();
                            if(!TextUtils.isEmpty(questionStr)) {
                                showFillBlankAnswer(questionStr, choices.get(i));
                            }
                        }
                    }

                    choiceItem.setOnCheckedChangeListener(checkedChangeListener);

                    if(!isMultiChoice) {
                        // The same kind of listener is set once per option; it only acts when the
                        // group is cleared (checkedId -1), putting back the unfilled question
                        // title.
                        singleChoiceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                if(checkedId == -1) {
                                    setTitle(questionAttr.getQuestion());
                                }
                            }
                        });
                    }
                } else if(showType == SHOW_TYPE_CHECKING) {
                    // Multi choice in checking mode has four outcomes per option, each with its
                    // own icon and colour: correct and picked, correct but missed, picked but
                    // wrong, and neither.
                    if(isMultiChoice) {
                        if(choice.getCorrectIndices().contains(i)) {
                            if(userAnswers != null && userAnswers.contains(i)) {
                                choiceItem.setButtonDrawable(R.drawable.ic_question_page_multi_choice_correct);
                                choiceItem.setTextColor(Color.parseColor("#49BC4F"));
                            } else {
                                choiceItem.setButtonDrawable(R.drawable.ic_question_page_multi_choice_missing);
                                choiceItem.setTextColor(Color.RED);
                            }
                        } else {
                            if (userAnswers != null && !userAnswers.isEmpty() && userAnswers.contains(i)) {
                                choiceItem.setButtonDrawable(R.drawable.ic_question_page_multi_choice_error);
                                choiceItem.setTextColor(Color.RED);
                            } else {
                                choiceItem.setButtonDrawable(R.drawable.ic_question_page_multi_choice_unchecked);
                                choiceItem.setTextColor(context.getResources().getColor(R.color.question_page_question_text_color));
                            }
                        }
                    } else {
                        // The user's pick fills the title blanks; the correct option is
                        // highlighted, a wrong pick gets the error icon, other options stay plain.
                        if(userAnswers != null && !userAnswers.isEmpty() && userAnswers.contains(i)) {
                            String questionStr = choice.getQuestion();
                            if (!TextUtils.isEmpty(questionStr)) {
                                showFillBlankAnswer(questionStr, choices.get(i));
                            }
                        }
                        if(choice.getCorrectIndices().contains(i)) {
                            choiceItem.setButtonDrawable(R.drawable.ic_question_page_choice_correct);
                            choiceItem.setTextColor(Color.parseColor("#49BC4F"));
                        } else {
                            if (userAnswers != null && !userAnswers.isEmpty() && userAnswers.contains(i)) {
                                choiceItem.setButtonDrawable(R.drawable.ic_question_page_choice_error);
                                choiceItem.setTextColor(Color.RED);
                            } else {
                                choiceItem.setButtonDrawable(R.drawable.ic_question_page_choice_unchecked);
                                choiceItem.setTextColor(context.getResources().getColor(R.color.question_page_question_text_color));
                            }
                        }
                    }
                } else if(showType == SHOW_TYPE_REVIEW) {
                    // User answers are not used here: correct options are highlighted and, for
                    // single choice, the correct one fills the title blanks.
                    if(choice.getCorrectIndices().contains(i)) {
                        choiceItem.setButtonDrawable(R.drawable.ic_question_page_choice_correct);
                        choiceItem.setTextColor(Color.parseColor("#49BC4F"));
                        if(!isMultiChoice) {
                            String questionStr = choice.getQuestion();
                            if (!TextUtils.isEmpty(questionStr)) {
                                showFillBlankAnswer(questionStr, choices.get(i));
                            }
                        }
                    } else {
                        choiceItem.setButtonDrawable(R.drawable.ic_question_page_choice_unchecked);
                        choiceItem.setTextColor(context.getResources().getColor(R.color.question_page_question_text_color));
                    }
                }
            }
        }
    }

    /**
     * Recorded-answer row with a bubble whose width follows the recording length, a duration
     * label, and send progress and error indicators.
     */
    public class VoiceRecordViewHolder extends QuestionViewHolder {
        LinearLayout voiceBubbleGroup = null;
        GifView voiceSymbolView = null;
        TextView durationText = null;
        TextView promptText = null;
        ProgressWheel sendProgress = null;
        ImageView sendErrorView = null;

        /**
         * Bubble taps report onVoiceClick and error icon taps report onSendErrorClick; other ids
         * do nothing.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewId = v.getId();
                switch(viewId) {
                    case R.id.msgSendError:
                        if(userInputListener != null) {
                            userInputListener.onSendErrorClick();
                        }
                        break;
                    case R.id.voiceBubbleGroup:
                        if(userInputListener != null) {
                            userInputListener.onVoiceClick();
                        }
                        break;
                }
            }
        };

        public VoiceRecordViewHolder(View view) {
            super(view);
            voiceBubbleGroup = (LinearLayout) view.findViewById(R.id.voiceBubbleGroup);
            voiceSymbolView = (GifView) view.findViewById(R.id.voice_symbol_GifView);
            durationText = (TextView) view.findViewById(R.id.voiceDuration_TextView);
            promptText = (TextView) view.findViewById(R.id.answerPrompt_TextView);
            sendProgress = (ProgressWheel) view.findViewById(R.id.msgSendProgressWheel);
            sendErrorView = (ImageView) view.findViewById(R.id.msgSendError);

            promptText.setVisibility(View.GONE);
            sendProgress.setVisibility(View.GONE);
            sendErrorView.setVisibility(View.GONE);

            voiceBubbleGroup.setOnClickListener(clickListener);
            sendErrorView.setOnClickListener(clickListener);
            voiceSymbolView.setPaused(true);
            setVoiceDuration(0);
        }

        /**
         * Width grows linearly with length and reaches its cap at 120 seconds. Example: usable
         * width 960 px and minimum 60 px give 8 px per second, so 30 s gives 60 + 240 = 300 px,
         * and 120 s or more gives 1020 px.
         */
        private void applyBubbleWidth(int second) {
            // 按录音长度设定气泡显示的长度
            // 按屏幕像素，计算每秒的像素数
            int usableWidth = (int) (AppUtil.getScreenWidth((Activity) context)
                    - context.getResources().getDimension(R.dimen.question_page_chat_bubble_cannot_use_width));
            int minPixels = (int) context.getResources().getDimension(R.dimen.question_page_chat_bubble_min_length);
            int pixelsPerSecond = usableWidth/120;
            int width = minPixels + pixelsPerSecond * second;
            if(width > usableWidth + minPixels) {
                width = usableWidth + minPixels;
            }
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) voiceBubbleGroup.getLayoutParams();
            layoutParams.width = width;
            voiceBubbleGroup.setLayoutParams(layoutParams);
        }

        private void setPrompt(String text) {
            if(TextUtils.isEmpty(text)) {
                promptText.setVisibility(View.GONE);
            } else {
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(text);
            }
        }

        public void hideSendProgress() {
            sendProgress.setVisibility(View.GONE);
        }

        public void hideSendError() {
            sendErrorView.setVisibility(View.GONE);
        }

        /**
         * Negative lengths are clamped to 0, which gives the minimum bubble width.
         */
        public void setVoiceDuration(int seconds) {
            seconds = Math.max(0, seconds);
            durationText.setText(String.format("%d″", seconds));

            applyBubbleWidth(seconds);
        }

        /**
         * The two show methods keep progress and error mutually exclusive.
         */
        public void showSendProgress() {
            sendProgress.setVisibility(View.VISIBLE);
            sendErrorView.setVisibility(View.GONE);
        }

        public void showSendError() {
            sendErrorView.setVisibility(View.VISIBLE);
            sendProgress.setVisibility(View.GONE);
        }

        /**
         * Resets the animation to its start and stops it; resumePlayback likewise starts from the
         * beginning, not where it stopped.
         */
        public void pausePlayback() {
            voiceSymbolView.setMovieTime(0);
            voiceSymbolView.setPaused(true);
        }

        public void resumePlayback() {
            voiceSymbolView.setMovieTime(0);
            voiceSymbolView.setPaused(false);
        }
    }

    /**
     * Photo answer row showing a three-column PhotoUploadAdapter grid and forwarding grid actions
     * with this row's question id.
     */
    public class PhotoInputViewHolder extends QuestionViewHolder implements PhotoUploadAdapter.PhotoActionListener {
        TextView answerPromptView = null;
        RecyclerView photoListView = null;
        GridLayoutManager layoutManager = null;
        PhotoUploadAdapter photoAdapter = null;
        private List<PhotoUploadAdapter.PhotoItem> photoPaths = null;
        /**
         * Set by setPhotos on each bind; every forwarded callback uses it, so calls before the
         * first setPhotos report id 0.
         */
        private int questionId;

        public PhotoInputViewHolder(View view) {
            super(view);
            answerPromptView = (TextView) view.findViewById(R.id.answerPrompt_TextView);
            photoListView = (RecyclerView) view.findViewById(R.id.photoList_RecyclerView);

            layoutManager = new GridLayoutManager(context, 3);
            photoListView.setLayoutManager(layoutManager);

            answerPromptView.setVisibility(View.GONE);
        }

        private void setPromptText(String text) {
            if(TextUtils.isEmpty(text)) {
                answerPromptView.setVisibility(View.GONE);
            } else {
                answerPromptView.setVisibility(View.VISIBLE);
                answerPromptView.setText(text);
            }
        }

        /**
         * A remove tap is only forwarded as an action request with this holder; nothing is removed
         * here.
         */
        @Override
        public void onRemoveClick(int index) {
            if(userInputListener != null) {
                userInputListener.onPhotoActionRequested(questionId, index, this);
            }
        }

        /**
         * Opens the preview at the tapped index over every photo in the row; paths go through the
         * static preview field before the activity starts, and caching follows the photo adapter's
         * setting.
         */
        @Override
        public void onPhotoClick(int index) {
            ArrayList<String> imagePaths = new ArrayList<String>();
            for(PhotoUploadAdapter.PhotoItem photoPath : photoPaths) {
                imagePaths.add(photoPath.path);
            }
            ActivityImageFullscreenPreview.imagePaths = imagePaths;

            Intent intent = new Intent(context, ActivityImageFullscreenPreview.class);
            intent.putExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_POSITION", index);
            intent.putExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_CAN_MODIFY", false);
            intent.putExtra("com.bradedex.zzplay.VAL_IMAGE_FULL_SCREEN_CACHE_ENABLE", photoAdapter.isCacheEnabled());
            context.startActivity(intent);
        }

        @Override
        public void onImageLoaded(String url) {
            if(userInputListener != null) {
                userInputListener.onPhotoCaptured(questionId, url);
            }
        }

        @Override
        public void onAddClick() {
            if(userInputListener != null) {
                userInputListener.onAddPhotoRequested(questionId);
            }
        }

        /**
         * A resend tap is forwarded through onPhotoDeleted with the photo index.
         */
        @Override
        public void onResendClick(int index) {
            if(userInputListener != null) {
                userInputListener.onPhotoDeleted(questionId, index);
            }
        }

        /**
         * Builds a new item list and a new PhotoUploadAdapter on every bind. Paths and send flags
         * are paired by index up to the shorter list, so a path without a flag is dropped; a true
         * flag gives state 0 and false gives state 1. The adapter gets editable and its opposite
         * as the last two arguments.
         */
        public void setPhotos(int questionId, List<String> photoPaths, List<Boolean> sendStats, boolean editable) {
            this.questionId = questionId;

            if(this.photoPaths != null) {
                this.photoPaths.clear();
                this.photoPaths = null;
            }

            this.photoPaths = new ArrayList<PhotoUploadAdapter.PhotoItem>();
            if(photoPaths != null && sendStats != null) {
                for(int i=0; i<photoPaths.size() && i < sendStats.size(); i++) {
                    PhotoUploadAdapter.PhotoItem photoItem = new PhotoUploadAdapter.PhotoItem();
                    photoItem.path = photoPaths.get(i);
                    if(sendStats.get(i)) {
                        photoItem.state = 0;
                    } else {
                        photoItem.state = 1;
                    }
                    this.photoPaths.add(photoItem);
                }
            }
            photoAdapter = new PhotoUploadAdapter(context, this.photoPaths, editable, !editable);
            photoAdapter.setListener(this);
            photoListView.setAdapter(photoAdapter);
        }

        public void addPhoto(String path) {
            // Checked before adding because the first photo needs an extra refresh below.
            boolean isPhotoEmpty = this.photoPaths.isEmpty();

            PhotoUploadAdapter.PhotoItem photoItem = new PhotoUploadAdapter.PhotoItem();
            photoItem.path = path;
            photoItem.state = 3;
            this.photoPaths.add(photoItem);
            // The photo is appended, so its position is size minus one.
            photoAdapter.notifyItemInserted(this.photoPaths.size() - 1);

            if(isPhotoEmpty) {
                // When the list was empty, the item at the position equal to the new photo count,
                // just past the photo, is refreshed too.
                photoAdapter.notifyItemChanged(this.photoPaths.size());
            }
        }

        /**
         * Ignores calls before setPhotos or with an index outside the list.
         */
        public void removePhotoAt(int index) {
            if(photoAdapter == null || this.photoPaths == null
                    || index < 0 || index >= this.photoPaths.size()) {
                return;
            }

            this.photoPaths.remove(index);
            photoAdapter.notifyItemRemoved(index);

            // When the last photo goes, position 0 is refreshed as well.
            if(this.photoPaths.isEmpty()) {
                photoAdapter.notifyItemChanged(0);
            }
        }

        /**
         * Finds the first photo with this path, sets state 0 on success or 1 otherwise, and
         * refreshes that item; an unknown path does nothing.
         */
        public void updatePhotoSendState(String path, boolean isSuccess) {
            if(TextUtils.isEmpty(path)) {
                return;
            }

            int index = -1;
            for(int i=0; i<photoPaths.size(); i++) {
                if(path.equals(photoPaths.get(i).path)) {
                    index = i;
                    break;
                }
            }
            if(index < 0 || index > photoPaths.size()) {
                return;
            }
            PhotoUploadAdapter.PhotoItem photoItem = photoPaths.get(index);
            if(isSuccess) {
                photoItem.state = 0;
            } else {
                photoItem.state = 1;
            }
            photoAdapter.notifyItemChanged(index);
        }

        /**
         * Sets state 2 on the first photo with this path and updates its visible holder directly
         * instead of notifying the adapter.
         */
        public void markPhotoSendFailed(String path) {
            if(TextUtils.isEmpty(path)) {
                return;
            }

            int index = -1;
            for(int i=0; i<photoPaths.size(); i++) {
                if(path.equals(photoPaths.get(i).path)) {
                    index = i;
                    break;
                }
            }
            if(index < 0 || index > photoPaths.size()) {
                return;
            }
            photoPaths.get(index).state = 2;
            // findViewHolderForLayoutPosition gives null for items not laid out, so an off-screen
            // photo gets only the data change.
            RecyclerView.ViewHolder viewHolder = photoListView.findViewHolderForLayoutPosition(index);
            if(viewHolder != null && viewHolder instanceof PhotoUploadAdapter.PhotoViewHolder) {
                ((PhotoUploadAdapter.PhotoViewHolder)viewHolder).showSendingState();
            }
        }
    }

    /**
     * Trailing row with the page's voice text and decipher text, each block hidden when empty.
     */
    public class VoiceTextViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout voiceContainer = null;
        private LinearLayout deciperContainer = null;

        private TextView voiceText = null;
        private TextView deciperText = null;

        public VoiceTextViewHolder(View view) {
            super(view);

            voiceContainer = (LinearLayout) view.findViewById(R.id.voiceTextContainer);
            deciperContainer = (LinearLayout) view.findViewById(R.id.deciperTextContainer);
            voiceText = (TextView) view.findViewById(R.id.voiceText_TextView);
            deciperText = (TextView) view.findViewById(R.id.deciperText_TextView);

            voiceContainer.setVisibility(View.GONE);
            deciperContainer.setVisibility(View.GONE);
        }

        public void setDeciperText(String textString) {
            if(TextUtils.isEmpty(textString)) {
                deciperContainer.setVisibility(View.GONE);
                deciperText.setVisibility(View.GONE);
            } else {
                deciperContainer.setVisibility(View.VISIBLE);
                deciperText.setVisibility(View.VISIBLE);
                deciperText.setText(textString);
            }
        }

        public void setVoiceText(String textString) {
            if(TextUtils.isEmpty(textString)) {
                voiceContainer.setVisibility(View.GONE);
                voiceText.setVisibility(View.GONE);
            } else {
                voiceContainer.setVisibility(View.VISIBLE);
                voiceText.setVisibility(View.VISIBLE);
                voiceText.setText(textString);
            }
        }
    }

    /**
     * Builds a numeral from the tens and units digits and appends "、". Examples: 7 gives "七、", 10
     * gives "十、", 12 gives "十二、", 30 gives "三十、". 0 gives an empty string; from 100 up the tens
     * value is 10 or more and matches no case, so 105 becomes "五、" and 100 becomes empty.
     */
    private String formatQuestionNumber(int index) {
        String indexStr = String.format("%s%s",
                toChineseNumeral(index / 10, 1), toChineseNumeral(index % 10, 0));
        if(!TextUtils.isEmpty(indexStr)) {
            indexStr = String.format("%s、", indexStr);
        } else {
            indexStr = "";
        }
        return indexStr;
    }

    /**
     * Position 0 is the units digit and 1 the tens digit. A tens digit of 1 gives "十" alone, so 11
     * reads "十一". Any number outside 1 to 9, including 0, gives an empty string.
     */
    private String toChineseNumeral(int number, int position) {
        String numberString = "";
        switch (number) {
            case 1:
                numberString = (position == 0) ? "一" : "十";
                break;
            case 2:
                numberString = (position == 0) ? "二" : "二十";
                break;
            case 3:
                numberString = (position == 0) ? "三" : "三十";
                break;
            case 4:
                numberString = (position == 0) ? "四" : "四十";
                break;
            case 5:
                numberString = (position == 0) ? "五" : "五十";
                break;
            case 6:
                numberString = (position == 0) ? "六" : "六十";
                break;
            case 7:
                numberString = (position == 0) ? "七" : "七十";
                break;
            case 8:
                numberString = (position == 0) ? "八" : "八十";
                break;
            case 9:
                numberString = (position == 0) ? "九" : "九十";
                break;
        }
        return numberString;
    }

    // 将 <...> 标记的文字去掉尖括号并加下划线
    private CharSequence applyUnderlineMarkup(String text) {
        // Empty text gives an empty string and text without "<" is returned unchanged, skipping
        // the span work.
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (!text.contains("<")) {
            return text;
        }

        // Example for "a<bc>d<e>f": the first pass removes "<" at 1 and the ">" then at 3, leaving
        // "abcd<e>f" with range 1 to 3 ("bc"); the second finds "<" at 4 and ">" at 5, leaving
        // "abcdef" with range 4 to 5 ("e").
        List<int[]> indexList = new ArrayList<int[]>();
        int targetIdx;
        int currentIdx = 0;
        // The loop runs once per "<" counted by the split; a "<" at the very end adds no piece
        // because split drops trailing empty strings.
        String markupTokens[] = text.split("<");
        int markupCount = markupTokens.length;
        for (int i = 0; i < markupCount - 1; i++) {
            // The search starts at the previous range end; earlier brackets are already removed,
            // so this finds the next opening bracket.
            targetIdx = text.indexOf("<", currentIdx);
            String markupText = text.replaceFirst("<", "");

            // The ">" is searched after "<" was removed, so its index is already the exclusive end
            // of the underlined text in the final string.
            currentIdx = markupText.indexOf(">", targetIdx);
            text = markupText.replaceFirst(">", "");

            // An empty pair "<>" or a missing ">" adds no range, though the brackets found are
            // still removed.
            if (targetIdx >= 0 && currentIdx >= 0 && targetIdx < currentIdx) {
                int[] markupIndex = new int[]{targetIdx, currentIdx};
                indexList.add(markupIndex);
            }
        }

        // Each recorded range gets an UnderlineReplacementSpan over the text with brackets
        // removed.
        SpannableString spannableString = new SpannableString(text);
        int pos = 0;
        for (int i = 0; i < indexList.size(); i++) {
            pos = i;
            if (indexList.get(pos).length == 2) {
                UnderlineReplacementSpan underlineSpan = new UnderlineReplacementSpan() ;
                spannableString.setSpan(underlineSpan, indexList.get(pos)[0], indexList.get(pos)[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return spannableString;
    }

    /**
     * Header image width: screen width minus the title image margin on both sides.
     */
    private int getTitleImageWidth() {
        return (int)(AppUtil.getScreenWidth((Activity) context)
                - context.getResources().getDimension(R.dimen.question_page_title_image_margin) * 2.0f);
    }

    private int getQuestionImageWidth() {
        return (int)(AppUtil.getScreenWidth((Activity) context)
                - context.getResources().getDimension(R.dimen.question_page_question_image_margin) * 2.0f);
    }

    /**
     * Caps auto-sized images at 60% of the content height, taken as screen height minus the status
     * bar (top of the visible frame) and a 56 dp action bar. Example: screen 1920 px, status bar
     * 72 px, 56 dp at density 3 is 168 px, so 0.6 × 1680 = 1008 px. Without a window it uses 60%
     * of the full screen height.
     */
    private int getImageMaxHeight() {
        double maxRatio = 0.6;
        int maxHeight = 0;
        if(context == null || ((Activity)context).getWindow() == null) {
            maxHeight = (int)(maxRatio * AppUtil.getScreenHeight((Activity) context));
            return maxHeight;
        } else {
            Rect frame = new Rect();
            ((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

            // frame里面并不包含状态栏高度
            int statusBarHeight = frame.top;
            int actionBarHeight = AppUtil.dpToPx(context, 56.0f);

            int contentViewHeight = AppUtil.getScreenHeight((Activity) context) - statusBarHeight - actionBarHeight;
            maxHeight = (int)(maxRatio * contentViewHeight);
            return maxHeight;
        }
    }

    /**
     * An empty url hides the view. A ratio of zero or more is applied before loading, and a ratio
     * of zero or less is recalculated from the loaded image, so zero is both set and recalculated.
     * A locally cached download is used when present, otherwise the DownloadCache proxy URL.
     */
    private void loadImage(final DraweeView drawee, final String url, final float displayRatio, final int maxWidth) {
        if(TextUtils.isEmpty(url)) {
            drawee.setVisibility(View.GONE);
            return;
        } else {
            drawee.setVisibility(View.VISIBLE);

            if(displayRatio >= 0) {
                drawee.setAspectRatio(displayRatio);
            }

            Uri imageUri = null;
            // A null or missing file both fall back to the proxy URL.
            File imageFile = DownloadCache.getDataFile(url);
            if(imageFile != null && imageFile.exists()) {
                imageUri = Uri.fromFile(imageFile);
            } else {
                imageUri = Uri.parse(DownloadCache.getCache().getProxyUrl(url));
            }

            // A new hierarchy is set on every bind, fitting the image centred and showing the gray
            // failure image on failure and for retry.
            drawee.setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setFailureImage(context.getResources().getDrawable(R.drawable.ic_image_load_fail_gray))
                    .setRetryImage(context.getResources().getDrawable(R.drawable.ic_image_load_fail_gray))
                    .setFailureImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                    .build());

            BaseControllerListener imageControllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable anim) {
                    if (null == imageInfo) {
                        return;
                    }

                    // Ratio is width over height. If the image at full width would be taller than
                    // the height cap, the ratio is raised so its height equals the cap. Example:
                    // max width 1000 and image 500×1000 give ratio 0.5 and height 2000, over a
                    // 1008 cap, so the ratio becomes 1000/1008 ≈ 0.99; a 1000×500 image keeps 2.0.
                    if(displayRatio <= 0) {
                        float actualRatio = imageInfo.getWidth() * 1.0f / imageInfo.getHeight();
                        float maxHeightWidth = maxWidth * 1.0f / actualRatio;
                        int maxHeight = getImageMaxHeight();
                        float newRatio = 1.0f;
                        if(maxHeightWidth > maxHeight) {
                            newRatio = maxWidth * 1.0f / maxHeight;
                        } else {
                            newRatio = actualRatio;
                        }
                        // A non-positive result falls back to a square ratio of 1.0.
                        if(newRatio <= 0) {
                            newRatio = 1.0f;
                        }
                        drawee.setAspectRatio(newRatio);
                    }

                    // The URL is stored on the view only after a successful load; the double-tap
                    // preview reads it from here.
                    drawee.setTag(url);
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    // On failure the view takes the ratio of screen width to 192. Example: a 1080
                    // px screen gives 5.625.
                    drawee.setAspectRatio(AppUtil.getScreenWidth((Activity) context)*1.0f / 192);
                }
            };
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            builder.setUri(imageUri);
            // Tap to retry lets the user reload a failed image by tapping it.
            builder.setTapToRetryEnabled(true);
            builder.setControllerListener(imageControllerListener);
            DraweeController controller = builder.build();
            drawee.setController(controller);
        }
    }
}
