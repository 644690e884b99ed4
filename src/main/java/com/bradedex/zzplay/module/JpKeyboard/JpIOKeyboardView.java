/*
 * Combines a text line showing the typed kana with a nine-key Japanese keyboard. Keyboard events
 * go into the inner InputBuffer, which owns the typed string and sends every change to both the
 * TextView and the JpIOListener. Repeated taps on one key within 800 ms cycle that key's
 * characters instead of appending. The modifier key swaps the last character for a voiced,
 * semi-voiced, small or plain variant. After each text change the keyboard switches between
 * hiragana and katakana to match the next answer character. The enter key, or a tap on the text,
 * compares the buffer with the filtered answer.
 */
package com.bradedex.zzplay.module.JpKeyboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.module.JpKeyboard.JpKeyboardView.JpKeyboardActionListener;
import com.bradedex.zzplay.module.JpKeyboard.JpKeyboardView.KeyboardType;
import com.bradedex.zzplay.module.JpKeyboard.JpKeyboardView.ModifierType;
import com.bradedex.zzplay.module.JpKeyboard.KanaTool.KanaChar;

import java.util.ArrayList;

/**
 * 日语九键输入法类，管理输入法中的一些信息
 */
public class JpIOKeyboardView extends RelativeLayout {
    static final private String TAG = "JpIOKeyboardView";

    private JpIOListener listener;
    /**
     * -1 means no cap; a positive value limits the keyboard height in onLayout.
     */
    private int maxHeight = -1;
    private TextView inputView;
    private ViewGroup keyboardContainer;
    private View dividerView;
    private JpKeyboardView keyboardView;
    /**
     * Filtered answer from setAnswerText; null until that is called.
     */
    private String answerText;
    /**
     * Both colours are set only by readAttributes, so they stay 0 when the view is built from
     * code.
     */
    private int highlightColor;
    private int normalColor;

    private InputBuffer inputBuffer;

    public JpIOKeyboardView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * wordId is the position of the next character to type. Once the buffer is as long as the
     * answer, the layout is left alone, which also keeps charAt in range. Example: answer "ネコ" and
     * buffer "ネ" give wordId 1, so the kana type of "コ" decides. A type other than 2 or 4 falls
     * back to hiragana only at position 0; elsewhere null is passed on.
     */
    private void refreshKeyboardType(int wordId) {
        if (answerText == null || answerText.length() == 0) {
            keyboardView.switchKeyboard(KeyboardType.HIRAGANA);
            return;
        }
        if (inputBuffer.getText().length() >= answerText.length()) {
            return;
        }
        KeyboardType type = null;
        int res = KanaTool.of(answerText.charAt(wordId)).getKanaType();
        switch (res) {
            case 2:
                type = KeyboardType.HIRAGANA;
                break;
            case 4:
                type = KeyboardType.KATAKANA;
                break;
            default:
                if (wordId == 0) {
                    type = KeyboardType.HIRAGANA;
                }
                break;
        }
        keyboardView.switchKeyboard(type);
    }

    /**
     * 根据按键的历史状态（如第一次）选择其合适的半浊音、小音、浊音来显示
     * 这个递归有意思的是，如果到了最后一个，按了还会递归回第一个
     */
    private Character cycleKanaVariant(final Character key, final int[] soundCodes, int currentType, int remainingCount) {
        // Starts from currentType's position in soundCodes and asks for the variant at the next
        // position, wrapping to 0 after the last. A missing variant recurses one position further.
        // Example: with three codes and currentType at index 1, indexes 2, 0 and 1 are tried, and
        // after three misses the key itself comes back.
        KanaChar kanaChar = KanaTool.of(key).withContext(getContext());
        if (remainingCount == 0) {
            return key;
        }
        int index = -1;
        for (int i = 0; i < soundCodes.length; i++) {
            if (currentType == soundCodes[i]) {
                index = i;
                break;
            }
        }
        // currentType must be one of the codes, or the recursion has no starting point.
        if (index == -1) {
            throw new AssertionError("数组中没有当前类型，检查传递的常量数组是否被修改");
        }
        Character nextVariant = kanaChar.getVariant(soundCodes[index + 1 > soundCodes.length - 1 ? 0 : index + 1]);
        return (nextVariant != null) ? nextVariant :
                cycleKanaVariant(key, soundCodes, soundCodes[(index + 1 <= soundCodes.length - 1) ? index + 1 : 0], remainingCount - 1);

    }

    /**
     * The buffer is created before the listeners below, which all use it.
     */
    private void initViews(Context context) {
        inputBuffer = new InputBuffer();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.view_jp_io_keyboard, this, true);
        inputView = (TextView) findViewById(R.id.tv_keyboard_jp);
        keyboardContainer = (ViewGroup) findViewById(R.id.c_tv_keyboard_jp);
        dividerView = findViewById(R.id.keyboard_jp_line);
        keyboardView = (JpKeyboardView) findViewById(R.id.kv_keyboard_jp);

        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every setText made by the buffer, so the layout always follows the
                // current typed length.
                refreshKeyboardType(inputBuffer.getText().length());
            }
        });
        inputView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the text submits only when a listener exists and something was typed;
                // correctness is exact equality with the filtered answer.
                final boolean isCorrect = inputBuffer.getText().equals(answerText);
                if (listener != null) {
                    if (inputBuffer.getText().isEmpty()) {
                        return;
                    }
                    listener.onAnswerSubmitted(isCorrect, inputBuffer.getText());
                }
            }
        });
        keyboardView.setListener(new JpKeyboardActionListener() {

            // Longest gap between two taps on the same key that still counts as a repeat tap.
            private static final long TAP_WINDOW_MS = 800L;

            private Character previousKey;
            // -1 means no repeat tap can follow; delete and swipe commits reset it.
            private long lastTapTime = -1;

            // Returns the entry after previousChar in chs, wrapping to the first. Example:
            // [か,き,く,け,こ] with こ gives か. A character not in chs has indexOf -1 and so yields the
            // first entry.
            private Character nextCharInCycle(ArrayList<Character> chs, Character previousChar){
                if (previousChar == null) {
                    return null;
                }
                int nextIndex = chs.indexOf(previousChar) + 1;
                int maxIndex = chs.size() - 1;
                nextIndex = (nextIndex > maxIndex)? 0: nextIndex;
                return chs.get(nextIndex);
            }

            @Override
            public void onEnter() {
                // Unlike a tap on the text, enter submits even an empty buffer.
                final boolean isCorrect = inputBuffer.getText().equals(answerText);
                if (listener != null) {
                    listener.onAnswerSubmitted(isCorrect, inputBuffer.getText());
                }
            }

            @Override
            public String getAnswer() {
                // Clears the buffer with the help-mode flag set, resets the layout for the first
                // answer character, and dims the view with half-transparent grey until onFinish.
                inputBuffer.resetInput();
                refreshKeyboardType(0);
                setBackgroundColor(0x7F404040);
                return answerText;
            }

            @Override
            public void onNext() {
                if (listener != null) {
                    listener.onSpeakRequested(inputBuffer.getText());
                }
            }

            @Override
            public void onBack() {
               // Help text for the nine-key layout: swipe and repeat-tap entry, plus the modifier
               // key for voiced, semi-voiced and small kana.
               final  String helpText =
                       "九键输入法主面板由十个写有假名的主要键和一个切换浊音/大小的功能键组成。" +
                       "\n" +
                       " 十个主要键上显示的假名对应五十音图每行的第一个假名，" +
                       "主要键的周围有四个小的假名，从左侧到下侧，" +
                       "顺时针方向分别显示为对应行的第二到第五个假名。" +
                       "\n" +
                       "以「あ」行为例：「あ」在这个键的中间位置，「い」「う」「え」「お」分别对应左、上、右、下的顺时针顺序。" +
                       "\n\n" +
                       "清音的输入方式有两种：" +
                       "\n\n" +
                       "第一种是滑动输入，这是最快的输入方法。" +
                       "只要按下主要键并滑动到相应的方向松开，就能输入一个假名。" +
                       "具体比如：" +
                       "\n" +
                       "「か 下滑」" +
                       "    " +
                       "输入  「こ」" +
                       "\n" +
                       "\n" +
                       "还有一种方法则是重复按键，比如「く」是「か」行的第三个假名，所以只要快速按下「か」键三次即可。" +
                       "\n" +
                       "\n" +
                       "输入浊音拗音促音及小个假名需要用到功能键：" +
                       "\n" +
                       "\n" +
                       "输入浊音时，先输入清音，然后点击功能键会将该假名切换为浊音，再次点击会将该假名切换为半浊音。具体比如：\n" +
                       "「か 下滑」 功能键      输入  「ご」\n" +
                       "「は」功能键                输入  「ば」\n" +
                       "「は」功能键  功能键   输入  「ぱ」\n" +
                       "\n" +
                       "输入促音及小个假名时，先输入大个假名，点击功能键会将该假名变小。具体比如：\n" +
                       "「あ」功能键     输入   「ぁ」\n" +
                       "\n" +
                       "其中需要注意的是，「つ」既可以切换浊音又可以变小，功能键第一下会将该假名变小「っ」，第二下切换为大个假名的浊音「づ」。\n" +
                       "\n" +
                       "拨音输入方法：\n" +
                       "「わ 上滑」    输入   ん/ン\n" +
                       "\n" +
                       "长音符号输入方法：\n" +
                       "「わ 右滑」    输入   ー\n" +
                       "\n" +
                       "日语的九键输入法刚开始练习会很生疏，多练练就熟悉了。不会的时候，点击问号，可以查看正确的输入方法。";



                new MaterialDialog.Builder(getContext())
                        .title("九键输入方法")
                        .content(helpText)
                        .positiveText("知道了")
                        .show();
            }

            @Override
            public boolean onDelete(boolean isLongClick) {
                // Resetting the tap time makes the next tap append instead of cycling. A long
                // press clears everything and reports false; a short press reports whether a
                // character was removed.
                lastTapTime = -1;
                if (isLongClick) {
                    inputBuffer.clear();
                    return false;
                }
                return inputBuffer.deleteLast();
            }

            @Override
            public void onCommit(Character bufferChar, Character leftChar, ArrayList<Character> chs) {

                // A different character than the key's own means a swipe picked it: it is appended
                // and ends any repeat-tap chain. Otherwise it is a plain tap.
                if (!bufferChar.equals(leftChar)){
                    inputBuffer.append(bufferChar);
                    lastTapTime = -1;
                }
                else {
                    long currentTap = System.currentTimeMillis();
                    // Example: three taps on か, each within 800 ms, give か, then き, then く. A
                    // pause longer than the window, or a different key, appends a new character
                    // instead.
                    if (leftChar.equals(previousKey) && lastTapTime >= 0) {
                        if (currentTap - lastTapTime > TAP_WINDOW_MS) {
                            inputBuffer.append(bufferChar);
                        } else {
                            Character lastChr = inputBuffer.peekLastChar();
                            // With an empty buffer the method returns before recording the tap, so
                            // the next tap appends.
                            if (lastChr == null) return;
                            Character nextChr = nextCharInCycle(chs, lastChr);
                            inputBuffer.replaceLast(nextChr);
                        }
                    } else {
                        inputBuffer.append(bufferChar);
                    }
                    lastTapTime = currentTap;
                    previousKey = leftChar;
                }
            }

            @Override
            public void onModifier(ModifierType modifierType) {
                applyModifier(modifierType);
            }

            @Override
            public void onFinish(boolean isCorrect) {
                // Restores the alpha-zero background and redraws the current text, so the guide
                // highlight is reapplied or dropped according to isGuiding.
                setBackgroundColor(0x00FEFFFF);
                inputBuffer.refreshDisplay();
            }
        });
    }

    /**
     * Every change goes through updateText, so the stored text, the TextView and the listener stay
     * in step.
     */
    class InputBuffer {
        private String text = "";

        void append(Character c) {
            setText(text + c);
        }

        void clear() {
            setText("");
        }

        void resetInput(){
            // Clears like clear(), but reports help mode as true to the listener.
            updateText(true, "");
        }

        boolean deleteLast() {
            StringBuilder buf = new StringBuilder(text);
            if (buf.length() <= 0) return false;
            buf.deleteCharAt(buf.length() - 1);
            setText(buf.toString());
            return true;
        }

        String getText() {
            return text;
        }

        Character peekLastChar() {
            if (text == null || text.length() <= 0) return null;
            return text.charAt(text.length() - 1);
        }

        /**
         * Sends the unchanged text again to redraw it, for example after guide mode ends.
         */
        void refreshDisplay(){
            setText(text);
        }

        void setText(String newText) {
            updateText(false, newText);
        }

        void updateText(boolean isOnOpenHelpMode, String newText) {
            text = newText;
            if (listener != null) listener.onInputUpdated(isOnOpenHelpMode, newText);
            // In guide mode, when the typed text is a prefix of the answer or empty, the whole
            // answer is shown, with the typed part in highlightColor and the rest in normalColor.
            // Example: answer "ねこ" and typed "ね" colour "ね" with highlightColor and "こ" with
            // normalColor. Otherwise only the typed text is shown.
            if (keyboardView.isGuiding() && answerText != null && !answerText.isEmpty() && (answerText.startsWith(newText) || newText.isEmpty())) {
                int typeCount = newText.length();
                Spannable wordToSpan = new SpannableStringBuilder(answerText);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(highlightColor);
                ForegroundColorSpan grayColor = new ForegroundColorSpan(normalColor);
                wordToSpan.setSpan(colorSpan, 0, typeCount, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                wordToSpan.setSpan(grayColor, typeCount, answerText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                inputView.setText(wordToSpan);
            } else {
                inputView.setText(newText);
            }
        }

        void replaceLast(Character newChar) {
            // A null character or an empty buffer leaves the text unchanged.
            if (newChar == null) return;
            StringBuilder buf = new StringBuilder(text);
            if(buf.length() <= 0){
                return;
            }
            int lastIndex = buf.length() - 1;
            buf.replace(lastIndex, lastIndex + 1, newChar.toString());
            setText(buf.toString());
        }

    }

    /**
     * Replaces only the last character. An empty buffer, or a variant the character lacks (null),
     * leaves the text unchanged. AUTO skips kana type 0 and otherwise steps to the next available
     * sound variant after the current one.
     */
    private void applyModifier(ModifierType modifierType) {
        StringBuilder buf = new StringBuilder(inputBuffer.getText());
        if (buf.length() <= 0) {
            return;
        }
        int lastIndex = buf.length() - 1;
        Character key = buf.charAt(lastIndex);
        KanaChar kc = KanaTool.of(key).withContext(getContext());
        Character variant = null;
        switch (modifierType) {
            case VOICED_SOUND:
                variant = kc.getVariant(4);
                break;
            case SEMI_VOICED_SOUND:
                variant = kc.getVariant(8);
                break;
            case VOICELESS_SOUND:
                variant = kc.getVariant(2);

                break;
            case PROMOTED_SOUND:
                variant = kc.getVariant(16);
                break;
            case AUTO: {
                if (kc.getKanaType() == 0) {
                    return;
                }
                int[] modifierTypes = JpKeyboardView.SOUND_CODES;
                variant = cycleKanaVariant(key, modifierTypes, kc.getSoundType(), modifierTypes.length);
                break;
            }
        }
        if (variant != null) {
            buf.replace(lastIndex, lastIndex + 1, variant.toString());
            inputBuffer.setText(buf.toString());
        }
    }

    public void clearInput() {
        inputBuffer.clear();
    }

    public boolean isKeyboardOpen() {
        return keyboardView.isInputEnabled();
    }

    /**
     * Recomputes the keyboard only when the bounds change. Example: with a height of 800, a
     * container of 120 and a divider of 2, the keyboard gets 678; with maxHeight 600 it gets 600.
     * On API 17 and below, the layout refresh is posted to run after this layout pass.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            int keyboardWidth = r - l;
            int keyboardHeight = (b - t) - keyboardContainer.getMeasuredHeight() - dividerView.getMeasuredHeight();
            if (maxHeight > 0) {
                keyboardHeight = Math.min(maxHeight, keyboardHeight);
            }
            keyboardView.loadKeyboards(keyboardWidth, keyboardHeight);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        refreshKeyboardType(0);
                    }
                });
            } else {
                refreshKeyboardType(0);
            }
        }
    }

    public void showHint() {
        // Guide mode needs an answer to show.
        if (answerText == null) return;
        keyboardView.startGuide();
    }

    public void setAnswerText(String answerText) {
        String[] wordFilters = {"[\uFF5E\uFF1F\u00b7\u30FB]", // 中文全角的一些特殊符号
                "\u2015"
        };
        // Removes fullwidth tilde, fullwidth question mark, middle dot and katakana middle dot,
        // and turns the horizontal bar into the prolonged sound mark "ー". Example: "ラーメン？" becomes
        // "ラーメン".
        this.answerText = answerText.replaceAll(wordFilters[0], "").replaceAll(wordFilters[1], "\u30FC");
        refreshKeyboardType(0);
    }

    public void setJpIOKeyboardViewListener(JpIOListener listener) {
        this.listener = listener;
    }

    public void setKeyboardInteractive(boolean isInteractive){
        keyboardView.setInputEnabled(isInteractive);
    }

    public interface JpIOListener {
        void onSpeakRequested(String answer);

        /**
         * Called on every buffer change, including the clear at help start, where isOnOpenHelpMode
         * is true.
         */
        void onInputUpdated(boolean isOnOpenHelpMode, String inputText);

        void onAnswerSubmitted(boolean correct, String answer);
    }

    /**
     * Defaults are dark grey for the highlight, light grey for the rest, and -1 for no height cap.
     * With null attrs, the fields keep their initial values.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.JpIOKeyboardView);

        highlightColor = a.getColor(R.styleable.JpIOKeyboardView_jk_highlightColor, 0xFF212121);
        normalColor = a.getColor(R.styleable.JpIOKeyboardView_jk_normalColor, 0xFFD8D8D8);
        maxHeight = a.getDimensionPixelSize(R.styleable.JpIOKeyboardView_jk_maxHeight, -1);

        a.recycle();
    }

    /**
     * Attributes are read before the views are built, so colours and the height cap are set before
     * the first layout.
     */
    public JpIOKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initViews(context);
    }

    public JpIOKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initViews(context);
    }
}
