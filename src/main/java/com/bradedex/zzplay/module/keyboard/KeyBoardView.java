/*
 * Implements an on-screen romaji keyboard view that turns typed letters into kana and checks them
 * against an expected answer. Construction inflates the keyboard layout and registers this view as
 * the KeyTouchListener of every key, each with a flag string that onKeyClick and onKeyLongPress
 * switch on. onKeyPress shows an enlarged preview of the key. onKeyRelease hides the preview and
 * rewrites the trailing part of inputText through KanaInputConverter, while click and long press
 * handle delete and clear. The shared state is inputText, mirrored in the input TextView, and the
 * expected answer set by setRightAnswer, from which the hint shows the romaji still to type;
 * changes are reported to the KeyboardActionListener, and the key handlers act only once an answer
 * is set and interaction is enabled.
 */
package com.bradedex.zzplay.module.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.zzplay.R;
import com.bradedex.play.module.VideoItem;
import com.bradedex.play.module.VideoPlayList;
import com.bradedex.zzplay.ui.ActivityDirectVideoFullscreen;
import com.bradedex.zzplay.ui.ActivityFiftyYin;

import java.util.ArrayList;

public class KeyBoardView extends FrameLayout implements KeyTouchListener{

    private Context context;

    /**
     * Receives the onInputDelete, onInputReplace and onInputCommit callbacks. It is dereferenced
     * without a check, so setKeyboardViewListener must be called before the view receives input or
     * taps.
     */
    private KeyboardActionListener listener;
    private TextView hintTextView;
    private TextView inputTextView;

    private KanaInputConverter kanaRomajiHelper;

    /**
     * Text typed so far, which can mix converted kana with letters not yet converted. Every method
     * that changes it also sets inputTextView to the same string.
     */
    private String inputText = "";
    private String consonantKana;
    private String vowelKana;
    private boolean ready = true;
    /**
     * Expected answer in kana. While it is empty, isInteractive is false, which also keeps
     * getKanaAt from indexing an empty string during a key release.
     */
    private String rightAnswerKana = "";
    /**
     * Romaji form of the answer. The hint is the part of it that follows the normalized input,
     * shown only while the input is a strict prefix.
     */
    private String rightAnswerRomaji = "";

    /**
     * Records the visibility last applied by setHintVisible, so getHintVisible can answer without
     * querying the view.
     */
    private boolean hintVisible = false;

    private boolean keyboardInteractive = true;

    // 弹出的字母内容
    private RelativeLayout keyboardLetterLayout;
    private TextView bigInfoTextView;

    private KeyboardButton backKey;
    private KeyboardButton spaceKey;
    private KeyboardButton enterKey;

    private KeyboardButton languageKey;

    private KeyboardButton keyA;
    private KeyboardButton keyB;
    private KeyboardButton keyC;
    private KeyboardButton keyD;
    private KeyboardButton keyE;
    private KeyboardButton keyF;
    private KeyboardButton keyG;
    private KeyboardButton keyH;
    private KeyboardButton keyI;
    private KeyboardButton keyJ;
    private KeyboardButton keyK;
    private KeyboardButton keyL;
    private KeyboardButton keyM;
    private KeyboardButton keyN;
    private KeyboardButton keyO;
    private KeyboardButton keyP;
    private KeyboardButton keyQ;
    private KeyboardButton keyR;
    private KeyboardButton keyS;
    private KeyboardButton keyT;
    private KeyboardButton keyU;
    private KeyboardButton keyV;
    private KeyboardButton keyW;
    private KeyboardButton keyX;
    private KeyboardButton keyY;
    private KeyboardButton keyZ;

    private KeyboardButton nineKey;

    private KeyboardButton helpKey;
    private KeyboardButton hideKey;

    public KeyBoardView(Context context) {
        super(context);
        initViews(context);
    }
    public KeyBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public KeyBoardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void setKeyboardViewListener(KeyboardActionListener listener) {
        this.listener = listener;
    }

    /**
     * Sets a key's label and registers this view as its touch listener, together with the flag
     * that onKeyClick and onKeyLongPress switch on. Letter keys pass an empty flag, so they take
     * the default paths.
     */
    private void setupLetterButton(KeyboardButton key, String letter, String flag){
        key.setLetterText(letter);
        key.setCardOnTouchListener(this, flag);
    }

    private void initViews(Context context) {
        this.context = context;
        // 初始化日语的罗马音帮助类
        kanaRomajiHelper = KanaInputConverter.getInstance();

        // 初始化View
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this view as root attaches the layout's children directly to it. The
        // findViewById calls below search those children, so they must run after this line.
        inflater.inflate(R.layout.keyboard, this);

        // 初始化UI控件
        hintTextView = (TextView) findViewById(R.id.inputHintTextTextView);
        inputTextView = (TextView) findViewById(R.id.inputTextTextView);
        // Tapping the typed text reports it to the listener with the flag textview. Unlike the key
        // handlers, this path does not check isInteractive.
        inputTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInputDelete("textview",inputTextView.getText().toString());
            }
        });


        //char初始化
        keyboardLetterLayout = (RelativeLayout) findViewById(R.id.keyboard_letter_layout);
        // The layout and text view of the enlarged key preview; onKeyPress shows them and
        // onKeyRelease hides them.
        bigInfoTextView = (TextView) findViewById(R.id.big_info_text);


        keyA = findViewById(R.id.letter_a);
        setupLetterButton(keyA,"a","");
        keyB = findViewById(R.id.letter_b);
        setupLetterButton(keyB,"b","");
        keyC = findViewById(R.id.letter_c);
        setupLetterButton(keyC,"c","");
        keyD = findViewById(R.id.letter_d);
        setupLetterButton(keyD,"d","");
        keyE = findViewById(R.id.letter_e);
        setupLetterButton(keyE,"e","");
        keyF = findViewById(R.id.letter_f);
        setupLetterButton(keyF,"f","");
        keyG = findViewById(R.id.letter_g);
        setupLetterButton(keyG,"g","");
        keyH = findViewById(R.id.letter_h);
        setupLetterButton(keyH,"h","");
        keyI = findViewById(R.id.letter_i);
        setupLetterButton(keyI,"i","");
        keyJ = findViewById(R.id.letter_j);
        setupLetterButton(keyJ,"j","");
        keyK = findViewById(R.id.letter_k);
        setupLetterButton(keyK,"k","");
        keyL = findViewById(R.id.letter_l);
        setupLetterButton(keyL,"l","");
        keyM = findViewById(R.id.letter_m);
        setupLetterButton(keyM,"m","");
        keyN = findViewById(R.id.letter_n);
        setupLetterButton(keyN,"n","");
        keyO = findViewById(R.id.letter_o);
        setupLetterButton(keyO,"o","");
        keyP = findViewById(R.id.letter_p);
        setupLetterButton(keyP,"p","");
        keyQ = findViewById(R.id.letter_q);
        setupLetterButton(keyQ,"q","");
        keyR = findViewById(R.id.letter_r);
        setupLetterButton(keyR,"r","");
        keyS = findViewById(R.id.letter_s);
        setupLetterButton(keyS,"s","");
        keyT = findViewById(R.id.letter_t);
        setupLetterButton(keyT,"t","");
        keyU = findViewById(R.id.letter_u);
        setupLetterButton(keyU,"u","");
        keyV = findViewById(R.id.letter_v);
        setupLetterButton(keyV,"v","");
        keyW = findViewById(R.id.letter_w);
        setupLetterButton(keyW,"w","");
        keyX = findViewById(R.id.letter_x);
        setupLetterButton(keyX,"x","");
        keyY = findViewById(R.id.letter_y);
        setupLetterButton(keyY,"y","");
        keyZ = findViewById(R.id.letter_z);
        setupLetterButton(keyZ,"z","");


        spaceKey = findViewById(R.id.space);
        setupLetterButton(spaceKey,"发音","space");

        enterKey = findViewById(R.id.enter);
        setupLetterButton(enterKey,"提交","finish");
        enterKey.setCardViewColor(ContextCompat.getColor(context, R.color.keyboard_special_btn)); //背景
        enterKey.setLetterTextColor(ContextCompat.getColor(context, R.color.keyboard_special_text)); //前景文字

        languageKey = findViewById(R.id.language);
        languageKey.setCardViewColor(ContextCompat.getColor(context, R.color.keyboard_special_btn));
        languageKey.setLetterTextColor(ContextCompat.getColor(context, R.color.keyboard_special_text)); //前景文字
        setupLetterButton(languageKey,"ー","");

        backKey = findViewById(R.id.back);
        // The back key has no label text and shows a delete icon instead; its flag back drives
        // deletion on click and clearing on long press.
        setupLetterButton(backKey,"","back");
        backKey.setCardViewColor(ContextCompat.getColor(context, R.color.keyboard_special_btn)); //背景
        backKey.setImageViewVisibility(true);
        backKey.setCardViewImage(R.drawable.keyboard_delete_icon);


        nineKey = findViewById(R.id.nine_key);
        setupLetterButton(nineKey,"九键","nine_key");
        nineKey.setCardViewColor(ContextCompat.getColor(context, R.color.keyboard_special_btn));
        nineKey.setLetterTextColor(ContextCompat.getColor(context, R.color.keyboard_special_text)); //前景文字

        helpKey = findViewById(R.id.help);
        setupLetterButton(helpKey,"帮助","help");
        helpKey.setCardViewColor(ContextCompat.getColor(context, R.color.keyboard_special_btn));
        helpKey.setLetterTextColor(ContextCompat.getColor(context, R.color.keyboard_special_text)); //前景文字

        hideKey = findViewById(R.id.hide);
        setupLetterButton(hideKey,"隐藏","hide");
        hideKey.setCardViewColor(ContextCompat.getColor(context, R.color.keyboard_special_btn));
        hideKey.setLetterTextColor(ContextCompat.getColor(context, R.color.keyboard_special_text)); //前景文字

        // The hint starts hidden, and setHintVisible(true) reveals it.
        setHintVisible(false);
    }


    public void setKeyBroadParams(int statusBar){
        return;
    }

    /** Called when the keyboard button has been click*/
    @Override
    public void onKeyClick(String key, String flag) {
        if(!isInteractive()) //只读状态不能按键
            return;

        // Only back changes any state here. The finish flag and every other flag fall through to
        // the report below, so letter clicks also reach onInputDelete with their empty flag.
        switch(flag){
            case "back":
                deleteLastCharacter();
                break;
            case "finish":
                break;

        }

        // Called for every interactive click, with inputText as it stands after any deletion.
        listener.onInputDelete(flag, inputText);
    }

    /**
     * Drops the final Java char of inputText, or nothing on empty text, and recomputes the hint
     * from the shortened text. Example: with rightAnswerRomaji sakura and a shortened text that
     * normalizes to sa, the hint becomes kura. If the text normalizes to all of sakura, or no
     * longer matches its start, the hint is blank.
     */
    private void deleteLastCharacter(){
        String preString = inputText;
        if( !TextUtils.isEmpty(preString) ){
            preString = preString.substring(0,preString.length() - 1);
        }
        String inputNormalized = kanaRomajiHelper.normalize(preString);
        if(rightAnswerRomaji.startsWith(inputNormalized) && rightAnswerRomaji.length() > inputNormalized.length()) {
            String hint = rightAnswerRomaji.substring(inputNormalized.length());
            hintTextView.setText(hint);
        } else {
            hintTextView.setText("");
        }
        inputTextView.setText(preString);
        inputTextView.invalidate();
        hintTextView.invalidate();
        inputText = preString;
    }

    /** 当用户离开按键 时触发*/
    @Override
    public void onKeyRelease(String primaryCode) {
        if(!isInteractive()) //只读状态不能按键
            return;
        // These two labels, given to the space and hide keys, end the handling before the preview
        // is hidden or the text changes. onKeyPress skips the preview for the same labels.
        if (primaryCode.equals("发音") || primaryCode.equals("隐藏")) {
            return;
        }

        keyboardLetterLayout.setVisibility(View.GONE);
        bigInfoTextView.setVisibility(View.GONE);

        // The segment is the trailing run of characters that isKana accepts. Only this segment,
        // with the new key appended, is offered for conversion; earlier text stays fixed.
        String lastKanaCandidate = lastKanaSegment(inputText); // 最后一个假名音之前
        String lastCandidateRomaji = lastKanaCandidate + primaryCode; // 最后一个罗马音

        // Because the segment is a suffix of inputText, lastIndexOf returns its start. For an
        // empty segment it returns the length of inputText, which getKanaAt clamps to the answer's
        // last character.
        int lastKanaIndex = inputText.lastIndexOf(lastKanaCandidate); // inputText末尾的最后一个假名的 index
        String lastInputKana = getKanaAt(lastKanaIndex); // 答案中对应位置的假名

        // This flag, taken from the answer character at the same position, is passed into every
        // conversion and picks っ or ッ below, so the output follows the expected answer and not
        // just the key.
        boolean isLastKanaSmall = kanaRomajiHelper.startsWithKana(lastInputKana);
        String currentKana;
        if (kanaRomajiHelper.isKana(primaryCode)) { // 用户的输入是Kana

            // A candidate of exactly ltsu or xtsu, meaning the segment was lts or xts, becomes a
            // single small tsu and skips the tail attempts.
            if (lastCandidateRomaji.length() == 4 && (lastCandidateRomaji.equals("ltsu") || lastCandidateRomaji.equals("xtsu"))) {
                currentKana = isLastKanaSmall ? "っ" : "ッ";
            }else {
                // Tails are tried longest first: the last three chars here, then two, then one
                // below, each time keeping the prefix unchanged. Example: candidate kya tries kya,
                // then ya, then a. Each later try runs only while currentKana still equals the
                // candidate, so the first tail whose conversion changes the string wins.
                if (lastCandidateRomaji.length() >= 3) {
                    currentKana = lastCandidateRomaji.substring(0, lastCandidateRomaji.length() - 3) + kanaRomajiHelper.convertKanji(lastCandidateRomaji.substring(lastCandidateRomaji.length() - 3), vowelKana, consonantKana, isLastKanaSmall);
                }else{
                    currentKana = lastCandidateRomaji;
                }
            }

            if (currentKana.equals(lastCandidateRomaji) && lastCandidateRomaji.length() >= 2) {
                currentKana = lastCandidateRomaji.substring(0, lastCandidateRomaji.length() - 2) + kanaRomajiHelper.convertKanji(lastCandidateRomaji.substring(lastCandidateRomaji.length() - 2), vowelKana, consonantKana, isLastKanaSmall);
            }
            if (currentKana.equals(lastCandidateRomaji) && lastCandidateRomaji.length() >= 1) {
                currentKana = lastCandidateRomaji.substring(0, lastCandidateRomaji.length() - 1) + kanaRomajiHelper.convertKanji(lastCandidateRomaji.substring(lastCandidateRomaji.length() - 1), vowelKana, consonantKana, isLastKanaSmall);
            }

            // 无法转换时直接追加字母
            if (currentKana.equals(lastCandidateRomaji)) {
                currentKana = inputText + primaryCode;
            } else {
                String convertedKana = currentKana;
                // 输入 ji 时保留答案中对应的 じ/ぢ
                if (lastCandidateRomaji.equals("ji") && (lastInputKana.equals("じ") || lastInputKana.equals("ジ") || lastInputKana.equals("ぢ") || lastInputKana.equals("ヂ"))) {
                    convertedKana = lastInputKana;
                }
                // 输入 zu 时保留答案中对应的 ず/づ
                else if (lastCandidateRomaji.equals("zu") && (lastInputKana.equals("ず") || lastInputKana.equals("ズ") || lastInputKana.equals("づ") || lastInputKana.equals("ヅ"))) {
                    convertedKana = lastInputKana;
                }
                // Replaces the segment with the converted text and keeps everything before the
                // segment.
                currentKana = inputText.substring(0, inputText.lastIndexOf(lastKanaCandidate)) + convertedKana;
            }
        } else { // 非Kana
            // A key that isKana rejects is appended unchanged and never converted.
            currentKana = inputText + primaryCode;
        }

        // Same hint rule as in deleteLastCharacter: the remaining romaji is shown only while the
        // normalized input is a strict prefix of the answer romaji, and is blank otherwise.
        String inputNormalized = kanaRomajiHelper.normalize(currentKana);
        if(rightAnswerRomaji.startsWith(inputNormalized) && rightAnswerRomaji.length() > inputNormalized.length()) {
            String hint = rightAnswerRomaji.substring(inputNormalized.length());
            hintTextView.setText(hint);
        } else {
            hintTextView.setText("");
        }
        inputTextView.setText(currentKana);
        inputText = currentKana;

        inputTextView.invalidate();
        hintTextView.invalidate();

        // Every handled release reports the full new text with the flag submit.
        listener.onInputReplace("submit", inputText);
    }

    @Override
    public void onKeyPress(String primaryCode, int x, int y) {
        if(!isInteractive()) //只读状态不能按键
            return;
        // The labels ー, 发音 and 隐藏 get no preview. Any other code is shown enlarged near the touch
        // point.
        switch (primaryCode) {
            case "ー":
            case "发音":
            case "隐藏":
                break;
            default:
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                Display display = wm.getDefaultDisplay();
                display.getMetrics(dm);
                // showPreviewAt positions the popup before it is made visible and filled with the
                // key code.
                showPreviewAt( x,y);
                bigInfoTextView.setVisibility(View.VISIBLE);
                keyboardLetterLayout.setVisibility(View.VISIBLE);
                setKeyboardLetter(primaryCode);
                break;
        }
    }

    /** Called when the keyboard button has been long pressed*/
    @Override
    public void onKeyLongPress(String flag) {

        if(!isInteractive()) //只读状态不能按键
            return;

        // Only a long press on back acts. It empties the text and then commits, so onInputCommit
        // always receives an empty string.
        switch(flag) {
            case "back":
                clearInput();
                listener.onInputCommit(flag, inputText);
                break;
            default:
                break;
        }
    }

    public boolean getHintVisible() {
        return hintVisible;
    }

    public String getRightAnswerRomaji(){
        return rightAnswerRomaji;
    }

    /**
     * Empties inputText and resets the hint to the full answer romaji, then reports the change
     * with an empty flag. On text that is already empty it does nothing, and the listener is not
     * called.
     */
    public void clearInput() {
        if(!TextUtils.isEmpty(inputText)) { //输入内容不为空
            inputText = "";
            inputTextView.setText(inputText);
            hintTextView.setText(rightAnswerRomaji);
            listener.onInputReplace("", inputText);
        }
    }

    public void hideHideKey() {
        hideKey.setVisibility(View.GONE);
    }
    public void hideHelpText() {
        helpKey.setLetterTextVisible(false);
    }
    public void hideSpaceText() {
        spaceKey.setLetterTextVisible(false);
    }

    public void hideHideKeyView() {
        hideKey.setVisibility(View.GONE);
    }

    /**
     * The key handlers act only when an answer has been set and setKeyboardInteractive has not
     * turned input off.
     */
    public boolean isInteractive() {
        if (rightAnswerKana.length() == 0 || !keyboardInteractive) {
            return false;
        }
        return true;
    }

    /**
     * Does the same reset as clearInput, but always runs and never notifies the listener.
     */
    public void resetInput() {
        inputTextView.setText("");
        inputText = "";
        hintTextView.setText(rightAnswerRomaji);
        inputTextView.invalidate();
        hintTextView.invalidate();
    }

    public void setButtonDisable(String flag) {
        // Only the space flag is handled here; any other flag leaves every key unchanged.
        switch(flag){
            case "space":
                spaceKey.setButtonEnable(false,ContextCompat.getColor(context, R.color.keyboard_btn_unable),ContextCompat.getColor(context, R.color.keyboard_special_text));
        }
    }

    /**
     * Stores the value in hintVisible as well, so getHintVisible matches the view's visibility.
     */
    public void setHintVisible(boolean val) {
        if(val) {
            hintTextView.setVisibility(View.VISIBLE);
        } else {
            hintTextView.setVisibility(View.GONE);
        }
        hintVisible = val;
    }

    public void setKeyboardInteractive(boolean interactive){
        keyboardInteractive = interactive;
    }

    //实际将右侧答案传进这里
    public void setRightAnswer(String rightAnswer) {
        // Strips ～, ？, · and ・ and maps ― to ー. The romaji is then derived with normalize, the
        // same call used on typed text, so the prefix checks compare like with like. inputText is
        // left as it was.
        rightAnswerKana = rightAnswer.replaceAll("[～？·・]", "").replaceAll("―", "ー"); //除去字符后添加
        rightAnswerRomaji = kanaRomajiHelper.normalize(rightAnswerKana);
        hintTextView.setText(rightAnswerRomaji);
    }

    public void setRightAnswer(String rightAnswerKana, String rightAnswerRomaji) {
        // Both values are stored without change or checks. The hint logic compares normalized
        // input with this romaji and getKanaAt indexes this kana, so the two must describe the
        // same answer.
        this.rightAnswerKana = rightAnswerKana;
        this.rightAnswerRomaji = rightAnswerRomaji;
        hintTextView.setText(rightAnswerRomaji);
    }

    public void showHelpMenu(final Activity parentActivity){
        // Shows a list dialog whose selected index picks the action: 0 shows the input guide, 1
        // opens ActivityFiftyYin, 2 plays a course clip, and 3 shows the external keyboard guide.
        new MaterialDialog.Builder(parentActivity)
                .title("罗马音输入帮助")
                .items(new String[]{
                        "输入方法（基本指导）",
                        "假名查询（五十音图）",
                        "知识学习（课程片段）",
                        "外接键盘 （高阶指导）"})
                .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                switch (which) {
                                    case 0:
                                        new MaterialDialog.Builder(parentActivity)
                                                .title("罗马音输入方法")
                                                .content("罗马输入练习，可以大大的提高您的背词效率。" +
                                                        "记得快，记的牢。如果您以前没有学过罗马音，没关系，多练练就会了。不会的时候，" +
                                                        "点击问号，可以查看正确的输入方法。\n\n" +
                                                        "清音浊音拗音的输入方式，直接按五十音图中的标准罗马音输入即可。以下列出的是罗马音输入需要注意的地方。\n\n" +
                                                        "拨音输入方法：\n" +
                                                        "nn 输入 ん/ン\n\n" +
                                                        "促音及小个假名通过 x+ tu/a/i/u/e/o/ya/yu/yo 的方式输入，其中 x 代表 小。" +
                                                        "具体比如：\n" +
                                                        "xa  输入 ぁ/ァ\n" +
                                                        "xi  输入 ぃ/ィ\n" +
                                                        "xtu 输入 っ/ッ\n" +
                                                        "xya 输入 ゃ/ャ\n\n" +
                                                        "促音还可以通过连打某个字母的方式输入。输入单词中的促音，推荐用这种方法。具体比如：\n" +
                                                        "gakkari 输入 がっかり\n" +
                                                        "ssa 输入 っさ\n" +
                                                        "rra 输入 っら\n" +
                                                        "yya 输入 っや\n\n" +
                                                        "长音符号“ー”，直接按左下角的长音键输入即可。键盘上没有的符号，不需要输入。\n\n" +
                                                        "日语的送气音和不送气音不好分辨。比如有时候单词中こ和ご就不容易分清。这时候就需要您去课程中具体的学习这其中的区别了。多加练习就能解决。" +
                                                        "另外，樱花课堂中99%的单词发音都是准确的真人发音哦。")
                                                .positiveText("知道了")
                                                .show();
                                        break;
                                    case 1:
                                        Intent mem_intent = new Intent(parentActivity, ActivityFiftyYin.class);
                                        parentActivity.startActivity(mem_intent);
                                        break;
                                    case 2:
                                        // Builds a one-item playlist and passes it to
                                        // ActivityDirectVideoFullscreen, with zero for the type,
                                        // step index and list position extras.
                                        final ArrayList<VideoItem> list = new ArrayList<>();
                                        list.add(new VideoItem("罗马音知识（课程片段）",2626 ));
                                        VideoPlayList playList = new VideoPlayList("课程片段", 0, list);
                                        final Intent as_intent = new Intent(parentActivity, ActivityDirectVideoFullscreen.class);
                                        as_intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_PLAY_LIST", playList);
                                        as_intent.putExtra("com.bradedex.zzplay.VAL_VIDEO_TYPE", 0);
                                        as_intent.putExtra("com.bradedex.zzplay.VAL_QUEST_STEP_ITEM_IDX", 0);
                                        as_intent.putExtra("com.bradedex.zzplay.VAL_QUEST_LIST_POSITION", 0);
                                        parentActivity.startActivity(as_intent);
                                        break;
                                    case 3:
                                        new MaterialDialog.Builder(parentActivity)
                                        .title("外接键盘使用指导")
                                                .content("如果您觉得通过手机键盘输入不方便，我们也提供外接键盘（蓝牙、有线）的输入支持。在键盘连接成功后，闯关模式可以支持全程键盘闯关。使用更加方便。另外，我们还支持了主流的安卓模拟器。您还可以借助安卓模拟器，使用电脑键盘进行闯关练习。\n\n" +
                                                        "关于键盘的一点使用技巧：\n" +
                                                        "A、空格与回车键都是提交答案，答对则是进入下一题。\n"+
                                                        "B、只有长音符号需要输入，键盘上没有的符号都无需输入。键盘右上方“-”键可输入长音符号。\n" +
                                                        "C、遇到选择题时选择可以点击1234或者ABCD进行答题。")
                                        .positiveText("知道了")
                                        .show();
                                        break;
                                }
                            }
                        }).show();
    }

    public void showBasicHelp(final Activity parentActivity){
        // A single informational dialog with no actions beyond dismissal.
        new MaterialDialog.Builder(parentActivity)
                .title("罗马音输入帮助")
                .content("直接通过键盘输入假名的罗马音即可。（等您学到教材阶段，会有更详细的帮助。）")
                .positiveText("知道了")
                .show();
    }

    private boolean isSmallKanaAt(int kanaIndex) {
        String kana = getKanaAt(kanaIndex);
        return kanaRomajiHelper.startsWithKana(kana);
    }

    /**
     * Returns the one-char answer substring at index, clamping any index past the end to the last
     * character. Example: with answer さくら, index 1 gives く and index 5 gives ら. A non-empty answer
     * is required, which the isInteractive check in onKeyRelease provides.
     */
    private String getKanaAt(int index) {

        if (index >= rightAnswerKana.length()) { //指示索引大于日语假名长度
            return rightAnswerKana.substring(rightAnswerKana.length()-1); //结尾处理
        }
        return rightAnswerKana.substring(index, index + 1);
    }

    /**
     * Scans backward from the end while isKana accepts each single character, and returns that
     * trailing run. Empty input, or a last character that isKana rejects, gives the empty string,
     * because start_index stays at the length.
     */
    private String lastKanaSegment(final String input_text){
        int end_index;
        int start_index = input_text.length();
        for (end_index = input_text.length()-1;end_index >= 0 ;end_index--) {
            if (!kanaRomajiHelper.isKana(input_text.substring(end_index, end_index+1))) {
                break;
            }
            start_index = end_index; //加入一个假名
        }
        return input_text.substring(start_index); //最后一段假名
    }

    private void setKeyboardLetter(String letter){
        bigInfoTextView.setText(letter);
    }
    private void showPreviewAt(int x, int y){

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);

        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;



        // Shifts x left by one forty-second of the screen width. Example on a 1440 by 2560 screen:
        // width is 34, so a touch at x 500 gives 466.
        int width = screenWidth/42;
        x -= width;

        int layoutAboveKeyboard = screenHeight/2;
        // The integer division happens before the multiply: 2560 / 128 = 20, and 20 × 15 gives 300
        // px.
        int keypadHeight =(screenHeight / 128)*15;
        int keypadHeightStartPosition = layoutAboveKeyboard;

        int y_offset = 16;
        Log.i("keyboard","screenHeight = "+screenHeight + " layoutAboveKeyboard = "+layoutAboveKeyboard+
                " keypadHeightStartPosition = "+keypadHeightStartPosition);
        // Converts the touch y into the popup's top margin by subtracting half the screen height,
        // a fixed 16 and the popup height. On the example screen, y 2000 gives 2000 - 1280 - 16 -
        // 300 = 404.
        y = y -layoutAboveKeyboard -y_offset -keypadHeight;

        // The popup is one seventh of the screen wide, 205 px for a width of 1440, and
        // keypadHeight tall. Its margins are set as left, top, right and bottom from the shifted
        // point.
        int previewWidth = screenWidth/7;
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(previewWidth,keypadHeight);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) params;
        p.setMargins(x,y,x+previewWidth,y +keypadHeight); //left,top,right,bottom
        keyboardLetterLayout.setLayoutParams(p);
    }

}
