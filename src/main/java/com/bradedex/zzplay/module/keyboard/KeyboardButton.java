/*
 * A keyboard key view inflated from keyboard_button: a card holding a text label and an icon.
 * initView wires the card's touch, click and long-click listeners. These recolor the card on press
 * and release and forward the letter, type and screen position to a KeyTouchListener.
 * setCardOnTouchListener supplies that listener and the key type, and setLetterText sets the label
 * and the letter that gets reported. Both need to run before the key is first touched.
 */
package com.bradedex.zzplay.module.keyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bradedex.zzplay.R;

public class KeyboardButton extends LinearLayout {
    private CardView cardView;
    /**
     * Key kind. "help", "finish", "back", "hide" and "nine_key" get the special colors, and only
     * an empty type gets release callbacks.
     */
    private String type;
    /**
     * Letter reported to the listener. It can differ from the shown label; for example, it is
     * empty for the "发音" label.
     */
    private String letter;
    private ImageView iconView;
    private TextView infoText;
    private KeyTouchListener touchListener;
    /**
     * Screen position of the card at the last press, sent with onKeyPress.
     */
    private int touchX;
    private int touchY;

    /**
     * 键盘控件类
     *
     * @param context
     */
    public KeyboardButton(Context context) {
        super(context);
        initView(context);
    }

    /**
     * 键盘控件类
     *
     * @param context
     * @param attrs
     */
    public KeyboardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 键盘控件类
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public KeyboardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * 获取字母文本
     *
     * @return 字母字符串
     */
    public String getLetterText() {
        return this.letter;
    }

    /**
     * 设置按钮边框样式
     *
     * @param enable 按钮的启用与禁用
     * @param backgroundColor 按钮的背景颜色
     * @param textColor 按钮字母的颜色
     */
    public void setButtonEnable(boolean enable, int backgroundColor, int textColor) {
        // A disabled card gets no click callbacks from Android; the colors are applied in either
        // state.
        this.cardView.setEnabled(enable);
        this.cardView.setCardBackgroundColor(backgroundColor);
        this.infoText.setTextColor(textColor);
    }

    /**
     * 设置触屏监听
     * @param onTouchListener
     * @param type
     */
    public void setCardOnTouchListener(KeyTouchListener onTouchListener, String type) {
        // Until this runs, type is null and the switch in the touch handler throws on the first
        // press; onKeyPress is also called without a null check on the listener.
        this.touchListener = onTouchListener;
        this.type = type;
    }

    /**
     * 设置card颜色
     *
     * @param color 颜色
     */
    public void setCardViewColor(int color) {
        this.cardView.setCardBackgroundColor(color);
    }

    /**
     * 设置card背景
     *
     * @param color 背景资源ID
     */
    public void setCardViewImage(int color) {
        // The argument is used as a drawable resource id for the icon's background, not its image
        // source.
        this.iconView.setBackgroundResource(color);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(Context context) {
        // Inflating with this as root attaches the layout's views to the button, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.keyboard_button, this);
        this.infoText = (TextView) findViewById(R.id.info_text);
        this.cardView = (CardView) findViewById(R.id.card_view);
        this.iconView = (ImageView) findViewById(R.id.button_icon);
        this.cardView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int[] location = new int[2];
                // Every branch returns false, so the card's click and long-click listeners still
                // receive the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Special keys keep their text color when pressed, while every key's card
                    // turns to the pressed color.
                    boolean TouchySpecialEvent = true;
                    switch (KeyboardButton.this.type) {
                        case "help":
                        case "finish":
                        case "back":
                        case "hide":
                        case "nine_key":
                            break;
                        default:
                            TouchySpecialEvent = false;
                            break;
                    }
                    if (!TouchySpecialEvent && KeyboardButton.this.letter != "ー") {
                        KeyboardButton.this.infoText.setTextColor(KeyboardButton.this.getResources().getColor(R.color.white));
                    }
                    KeyboardButton.this.cardView.setCardBackgroundColor(KeyboardButton.this.getResources().getColor(R.color.keyboard_btn_pressed));
                    // Records the card's top-left corner in screen pixels, not the touch point.
                    view.getLocationOnScreen(location);
                    KeyboardButton.this.touchX = location[0];
                    KeyboardButton.this.touchY = location[1];
                    // A null or empty letter, as on the "发音" key, sends no press event.
                    if (!(KeyboardButton.this.letter == null || KeyboardButton.this.letter.isEmpty())) {
                        KeyboardButton.this.touchListener.onKeyPress(KeyboardButton.this.letter, KeyboardButton.this.touchX, KeyboardButton.this.touchY);
                    }
                    return false;
                } else if (event.getAction() != MotionEvent.ACTION_UP) {
                    // Only down and up change anything; every other action returns at once.
                    return false;
                } else {
                    boolean TouchSpecialEvent = true;
                    switch (KeyboardButton.this.type) {
                        case "help":
                        case "finish":
                        case "back":
                        case "hide":
                        case "nine_key":
                            break;
                        default:
                            TouchSpecialEvent = false;
                            break;
                    }
                    // Release restores the resting colors: the special background for special
                    // keys, or a white card with normal text for the rest.
                    if (TouchSpecialEvent || KeyboardButton.this.letter == "ー") {
                        KeyboardButton.this.cardView.setCardBackgroundColor(KeyboardButton.this.getResources().getColor(R.color.keyboard_special_btn));
                    } else {
                        KeyboardButton.this.infoText.setTextColor(KeyboardButton.this.getResources().getColor(R.color.keyboard_text_color));
                        KeyboardButton.this.cardView.setCardBackgroundColor(KeyboardButton.this.getResources().getColor(R.color.white));
                    }
                    // Release is reported only when a listener is set and type is empty, so keys
                    // with any type get no onKeyRelease.
                    if (!(KeyboardButton.this.touchListener == null || !KeyboardButton.this.type.isEmpty())) {
                        KeyboardButton.this.touchListener.onKeyRelease(KeyboardButton.this.letter);
                    }
                    return false;
                }
            }
        });
        this.cardView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (KeyboardButton.this.touchListener != null) {
                    // Passes both letter and type, so one listener can handle letters and special
                    // keys alike.
                    KeyboardButton.this.touchListener.onKeyClick(KeyboardButton.this.letter, KeyboardButton.this.type);
                }
            }
        });
        this.cardView.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View view) {
                if (KeyboardButton.this.touchListener != null) {
                    KeyboardButton.this.touchListener.onKeyLongPress(KeyboardButton.this.type);
                }
                // Returning false lets the click also fire when the finger lifts after a long
                // press.
                return false;
            }
        });
    }

    /**
     * 设置图片可见行
     */
    public void setImageViewVisibility(boolean showImage) {
        // Only showing is handled; passing false leaves both views as they are.
        if (showImage) {
            this.iconView.setVisibility(View.VISIBLE);
            this.infoText.setVisibility(View.GONE);
        }
    }

    /**
     * 设置字母
     */
    public void setLetterText(String letter) {
        if (this.infoText != null) {
            this.infoText.setText(letter);
            // The "发音" label reports an empty letter, so it sends no press event. That label, ー
            // and the command labels all use text size 18.
            if (letter.equals("发音")) {
                this.letter = "";
                this.infoText.setTextSize(18);
            } else if (letter.equals("ー")) {
                this.letter = letter;
                this.infoText.setTextSize(18);
            } else if (letter.equals("提交") || letter.equals("帮助") || letter.equals("九键") || letter.equals("隐藏") ) {
                this.infoText.setTextSize(18);
            } else {
                this.letter = letter;
            }
        }
    }

    /**
     * 设置字母颜色
     */
    public void setLetterTextColor(int color) {
        this.infoText.setTextColor(color);
    }

    /**
     * 设置字母是否可见
     */
    public void setLetterTextVisible(boolean visible) {
        // INVISIBLE keeps the label's space in the layout, so hiding it does not resize the key.
        if (visible) {
            this.infoText.setVisibility(View.VISIBLE);
        } else {
            this.infoText.setVisibility(View.INVISIBLE);
        }
    }
}
