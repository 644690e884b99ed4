/*
 * Implements a Japanese kana keyboard on top of the platform KeyboardView, where each key holds up
 * to five characters picked by finger direction, plus an optional guide that walks the user
 * through typing an answer one key at a time. A press reaches pressKey through the base view's
 * onPress callback. onTouchEvent then tracks the drag to set pressedDirection. On finger-up,
 * commitKey maps the key and direction to a character or action and reports it to the
 * JpKeyboardActionListener, before releaseKey clears the press state. In guide mode, a
 * HintSequence built from listener.getAnswer() sets highlightCode and highlightDirection;
 * onTouchEvent rejects touches that start outside that key, and onDraw darkens everything else.
 * loadKeyboards and setListener must run before switchKeyboard and startGuide, since the guide
 * searches both keyboards and starts only when a listener is set.
 */
package com.bradedex.zzplay.module.JpKeyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bradedex.zzplay.R;

import java.util.ArrayList;

/**
 * Custom keyboard view: extends the Android system's KeyboardView
 * - Supports swipe input
 * - Supports guide mode, which highlights the next key to press
 */
final class JpKeyboardView extends KeyboardView
{
    private static final String TAG = "JpKeyboardView";

    /**
     * ARGB color that drawKeyCutout paints over the whole view in guide mode before clearing the
     * highlighted key's rectangle out of it.
     */
    static final int MASK_COLOR = 0x7F404040;

    // Input enable/disable
    private boolean inputEnabled = true;

    /**
     * Receives every commit, modifier, delete, enter, next, back and finish event; each call site
     * checks it for null, so those events are dropped while it is unset.
     */
    private JpKeyboardActionListener listener;

    /**
     * Built by loadKeyboards; switchKeyboard shows one of the two, and HintSequence searches the
     * one matching each answer character's kana type.
     */
    private Keyboard hiraganaKeyboard;
    private Keyboard katakanaKeyboard;

    /**
     * Pressed keycode
     */
    private int pressedCode = -1;

    /**
     * Direction of the pressed key
     */
    private MotionDirection pressedDirection = MotionDirection.CENTER;

    /**
     * Finger start position
     */
    private PointF touchDownPoint;

    /**
     * Is user's finger dragging a key?
     */
    private boolean dragging;

    /**
     * Time when finger touched down
     */
    private long touchDownTime;

    /**
     * Are we in guide mode?
     */
    private boolean guiding;

    /**
     * The hint guide
     */
    private HintSequence hint;

    /**
     * Key code and direction of the current guide step; drawn only while guiding, and compared
     * against pressedCode and pressedDirection by HintSequence.isStepMatched.
     */
    private int highlightCode;
    private MotionDirection highlightDirection;

    /**
     * Shared by all drawing methods, so a color, style or xfermode set by one carries into the
     * next draw call.
     */
    private Paint paint;
    /**
     * Set by longPressRunnable; commitKey sends a short delete only while it is false.
     */
    private boolean longPressed;
    /**
     * Created anew in pressKey on each delete press.
     */
    private Handler handler;

    /**
     * Starts at -1 so the first commit skips the debounce check in commitKey.
     */
    private long lastEventTime;   // the last Event's time point
    private Context context;

    /**
     * Both constructors do the same setup: no highlight, no previous commit, an anti-aliased
     * bitmap-filtering paint, and the press callback from initListener.
     */
    public JpKeyboardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        highlightCode = CODE_NONE;
        highlightDirection = MotionDirection.CENTER;
        lastEventTime = -1;
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        initListener();
    }

    public JpKeyboardView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        highlightCode = CODE_NONE;
        highlightDirection = MotionDirection.CENTER;
        lastEventTime = -1;
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        initListener();
    }

    /**
     * Receives the keyboard's input events
     */
    interface JpKeyboardActionListener
    {
        /**
         * Add a jp char to the editor
         *
         * @param originChar origin pressed char
         * @param finalChar  the final char match the current input
         * @param candidates other candidates of the key
         */
        void onCommit(Character finalChar, Character originChar, ArrayList<Character> candidates);

        /**
         * Modifier key pressed event
         *
         * @param type modifier type
         */
        void onModifier(ModifierType type);

        /**
         * Last jp char deleted from editor.
         *
         * @param longPress is long pressed or not
         */
        boolean onDelete(boolean longPress);

        /**
         * On Enter key pressed.
         */
        void onEnter();

        /**
         * Guide finished
         */
        void onFinish(boolean showMessage);

        /**
         * Get the answer of the current question.
         *
         * @return answer string in UTF-16
         */
        String getAnswer();
        /**
         * Called by commitKey when the CODE_NEXT key is released.
         */
        void onNext();
        /**
         * Called by commitKey when the CODE_SWITCH key is released.
         */
        void onBack();
    }

    /**
     * Selects which of the two loaded keyboards switchKeyboard shows.
     */
    enum KeyboardType
    {
        HIRAGANA,
        KATAKANA
    }

    /**
     * Keyboard's constants
     */
    final static private int CODE_EMPTY = -10;
    /**
     * CODE_NONE means no key is pressed or highlighted; findKeyIn returns null for it. CODE_EMPTY,
     * above, marks an unused direction slot in a key's codes: toCharList drops it, and a drag
     * toward it falls back to CENTER.
     */
    private final static int CODE_NONE = -1;
    private final static int CODE_ENTER = -4;
    private final static int CODE_NEXT = -103;
    private final static int CODE_SWITCH = -100;
    /**
     * The key whose drag direction picks a ModifierType in commitKey, and the key that every
     * modifier guide step highlights.
     */
    private final static int CODE_MODIFIER = -1000;

    /**
     * Helps to reduce key-punched mistakes
     */
    private final static long DEBOUNCE_MS = 40;

    /**
     * Min time before a swipe direction is detected
     */
    private final static long MIN_MOVE_MS = 50;

    /**
     * Less than this value will use the direction by the angle,
     * else will calculate the direction by the zone
     */
    private final static long SWIPE_TIME_LIMIT_MS = 550;

    /**
     * When user's long pressed, delete the sound when delayed
     */
    private final static int LONG_PRESS_DELAY_MS = 500;

    /**
     * Direction within a key
     */
    private enum MotionDirection
    {
        /**
         * Declaration order is not the codes layout: codeForDirection and directionOfCode map
         * CENTER, LEFT, TOP, RIGHT and BOTTOM to codes[0] through codes[4].
         */
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        CENTER,
    }

    /**
     * Swipe direction
     */
    private enum SwipeDirection
    {
        up,
        down,
        left,
        right;

        /**
         * Half-open interval, so each boundary angle belongs to one direction: 45 is up, 135 is
         * left.
         */
        private static boolean inRange(double angle, float init, float end)
        {
            return (angle >= init) && (angle < end);
        }

        /**
         * Maps an angle from angleBetween, where 0 points right and 90 points up, into four
         * 90-degree sectors centred on the axes. Anything not up, right or down falls to left,
         * including 135 up to 225 and any value outside 0 to 360.
         */
        static SwipeDirection get(double angle)
        {
            if (inRange(angle, 45, 135))
            {
                return SwipeDirection.up;
            }
            else if (inRange(angle, 0, 45) || inRange(angle, 315, 360))
            {
                return SwipeDirection.right;
            }
            else if (inRange(angle, 225, 315))
            {
                return SwipeDirection.down;
            }
            else
            {
                return SwipeDirection.left;
            }

        }
    }

    /**
     * Grows the parent rectangle by 0.75 of its width on the left and on the right, and by 0.75 of
     * its height on top and bottom, because the negative offsets are added to left and top and
     * subtracted from right and bottom. A 100 by 60 rectangle becomes 250 by 150 with the same
     * center.
     */
    private class CoreRect extends RectF
    {
        CoreRect(RectF parentRect)
        {
            float widthFactor = 1.5f;
            float heightFactor = 1.5f;
            // heightFloat is derived from the width and widthFloat from the height; each equals
            // -0.75 times that side.
            float heightFloat = (parentRect.width() - (parentRect.width() * (1 + widthFactor))) / 2;
            float widthFloat = (parentRect.height() - (parentRect.height() * (1 + heightFactor))) / 2;
            left = parentRect.left + heightFloat;
            top = parentRect.top + widthFloat;
            right = parentRect.right - heightFloat;
            bottom = parentRect.bottom - widthFloat;
        }
    }

    /**
     * Sound modifier type
     */
    enum ModifierType
    {
        /**
         * 濁音化
         */
        VOICED_SOUND,
        /**
         * 半濁音化
         */
        SEMI_VOICED_SOUND,
        /**
         * 小文字化
         */
        PROMOTED_SOUND,
        /**
         * 清音化
         */
        VOICELESS_SOUND,
        /**
         * 自动判断
         */
        AUTO
    }

    /**
     * Sound type codes used when counting modifier key presses in guide mode
     */
    static final int[] SOUND_CODES =
            {
                    2,
                    16,
                    4,
                    8
            };

    /**
     * Converts a key's codes to characters in order, skipping CODE_EMPTY slots, so index 0 holds
     * the primary character only when codes[0] is not CODE_EMPTY; other negative codes are still
     * cast and kept.
     */
    private ArrayList<Character> toCharList(int[] keyCodes)
    {
        ArrayList<Character> characters = new ArrayList<>();
        for (int key : keyCodes)
        {
            if (key != CODE_EMPTY)
                characters.add(codeToChar(key));
        }
        return characters;
    }

    /**
     * Keyboard mode id 0 is passed, and the given size is handed to each Keyboard for its layout;
     * both must exist before switchKeyboard or startGuide use them.
     */
    public void loadKeyboards(int deviceWidth, int deviceHeight)
    {
        hiraganaKeyboard = new Keyboard(context, R.xml.keyboard_jp_hiragana, 0, deviceWidth, deviceHeight);
        katakanaKeyboard = new Keyboard(context, R.xml.keyboard_jp_katakana, 0, deviceWidth, deviceHeight);
    }

    /**
     * 判断触摸点所在的方向
     *
     * @param rect 待测试的区域
     * @param p    触摸点坐标
     * @return 触摸点所在的方向
     */
    private MotionDirection directionAt(RectF rect, PointF p)
    {
        PointF upLeft, downLeft, upRight, downRight;
        EdgeLine edgeLine1, edgeLine2;

        upLeft = new PointF(rect.left, rect.top);
        upRight = new PointF(rect.right, rect.top);
        downLeft = new PointF(rect.left, rect.bottom);
        downRight = new PointF(rect.right, rect.bottom);

        // The two diagonals split the rectangle into four triangles: edgeLine1 runs from top-right
        // to bottom-left and edgeLine2 from top-left to bottom-right, and xAtY gives each
        // diagonal's x at the touch's height.
        edgeLine1 = new EdgeLine(upRight, downLeft);
        edgeLine2 = new EdgeLine(upLeft, downRight);

        float edg1 = edgeLine1.xAtY(p.y);
        float edg2 = edgeLine2.xAtY(p.y);

        // Example for a 100 by 100 rectangle at the origin: point (50,10) gives edg1 90 and edg2
        // 10, so triPos and triNeg hold and the result is TOP. Point (10,50) gives 50 and 50 with
        // triPos and diaNeg, so LEFT.
        boolean triPos = (p.x < edg1);
        boolean diaPos = (p.x > edg1);
        boolean triNeg = (p.x > edg2);
        boolean diaNeg = (p.x < edg2);

        if (triPos && diaNeg)
        {
            return MotionDirection.LEFT;
        }
        else if (triPos && triNeg)
        {
            return MotionDirection.TOP;
        }
        else if (diaPos && triNeg)
        {
            return MotionDirection.RIGHT;
        }
        else if (diaPos && diaNeg)
        {
            return MotionDirection.BOTTOM;
        }

        // Reached when p.x equals either diagonal's x, since that pair of strict comparisons is
        // then false on both sides. Points outside the rectangle are still classified by the
        // extended diagonals.
        return MotionDirection.CENTER;
    }

    /**
     * Calculate the distance of two points
     *
     * @param op1 given point 1
     * @param op2 given point 2
     * @return distance of two points
     */
    private float distance(PointF op1, PointF op2)
    {
        // A missing point yields 0, so an ACTION_MOVE without a recorded down point does not by
        // itself start a drag.
        if (op1 == null || op2 == null)
        {
            return 0;
        }
        return (float) Math.sqrt(Math.pow(op1.x - op2.x, 2) + Math.pow(op1.y - op2.y, 2));
    }

    /**
     * Find key by primary code
     *
     * @param code primary code to find
     * @return Keyboard.Key object
     */
    private Keyboard.Key findKey(int code)
    {
        return findKeyIn(getKeyboard(), code);
    }

    /**
     * Find key by primary code in given keyboard
     *
     * @param keyboard given keyboard to find the key
     * @param code     primary code to find
     * @return the key, or null
     */
    @Nullable
    private Keyboard.Key findKeyIn(Keyboard keyboard, int code)
    {
        // Returns null for CODE_NONE even if some key's first code were -1.
        if (code == CODE_NONE)
            return null;

        for (Keyboard.Key key : keyboard.getKeys())
        {
            // Only codes[0] is matched, and the first such key wins; keys with no codes are
            // skipped.
            if (key.codes.length > 0 && key.codes[0] == code)
            {
                return key;
            }
        }
        return null;
    }

    /**
     * Get primary code associated with the motion direction
     *
     * @param key Key by primary code to be processed
     * @param d   direction
     * @return primary code
     */
    private int codeForDirection(Keyboard.Key key, MotionDirection d)
    {
        // Keys with fewer than five codes have no direction slots, so every direction gives
        // CODE_NONE. For codes {c0,c1,c2,c3,c4}, TOP returns c2.
        if (key.codes.length < 5)
            return CODE_NONE;
        int code = -1;
        switch (d)
        {
            case CENTER:
                code = key.codes[0];
                break;
            case LEFT:
                code = key.codes[1];
                break;
            case TOP:
                code = key.codes[2];
                break;
            case RIGHT:
                code = key.codes[3];
                break;
            case BOTTOM:
                code = key.codes[4];
                break;
        }
        return code;
    }

    /**
     * 返回code值所在key的方向
     *
     * @param key  在key的数组中寻找code
     * @param code 待寻找的code
     * @return code所在key的方向
     */
    private MotionDirection directionOfCode(Keyboard.Key key, int code)
    {
        // Inverse of codeForDirection: the first index holding code picks the direction. A code
        // that is absent, or found only past index 4, gives CENTER.
        int[] codes = key.codes;
        for (int i = 0; i < codes.length; i++)
        {
            if (codes[i] == code)
            {
                if (i == 0)
                {
                    return MotionDirection.CENTER;
                }
                else if (i == 1)
                {
                    return MotionDirection.LEFT;
                }
                else if (i == 2)
                {
                    return MotionDirection.TOP;
                }
                else if (i == 3)
                {
                    return MotionDirection.RIGHT;
                }
                else if (i == 4)
                {
                    return MotionDirection.BOTTOM;
                }
            }
        }
        return MotionDirection.CENTER;
    }

    /**
     * Get the RectF of given key.
     *
     * @param key given key
     * @return RectF
     */
    private RectF keyRect(Keyboard.Key key)
    {
        return new RectF(key.x, key.y, key.x + key.width, key.y + key.height);
    }

    /**
     * Find the primary code of given keyboard's code,
     * which may be any of the {@link Keyboard.Key#codes}
     *
     * @param keyboard  keyboard to be processed
     * @param applyCode any code of a key
     * @return this key's primary code
     */
    private int primaryCodeOf(Keyboard keyboard, int applyCode)
    {
        // Searches every code of every key, not just the first, and returns the first matching
        // key's codes[0]; HintSequence uses this to find the key that holds a kana sitting in a
        // direction slot.
        for (Keyboard.Key key : keyboard.getKeys())
        {
            for (int code : key.codes)
            {
                if (code == applyCode)
                {
                    return key.codes[0];
                }
            }
        }
        return CODE_NONE;
    }

    /**
     * Calculates the angle (relative to the positive x axis) of the vector
     * (x1,y1)->(x2,y2). In range 0-360 degree.
     *
     * @param x1 x of point 1
     * @param y1 y of point 1
     * @param x2 x of point 2
     * @param y2 y of point 2
     * @return the angle value
     */
    private double angleBetween(float x1, float y1, float x2, float y2)
    {
        float dx;
        float dy;
        double angle;

        // dy is y1 - y2 because screen y grows downward, so an upward drag gives a positive dy.
        dx = x2 - x1;
        dy = y1 - y2;
        angle = Math.atan2(dy, dx);
        // Adding pi and then 180 degrees shifts the atan2 result by 360 degrees in total, and the
        // modulo folds it into 0 up to 360. A drag straight up gives 90 + 360 = 450, then 90;
        // straight down gives -90 + 360 = 270; straight right gives 360, then 0.
        angle += Math.PI;
        angle = 180 * angle / Math.PI + 180;
        angle %= 360;
        return angle;
    }

    /**
     * 滑动的方向判断
     *
     * @param x1 down x
     * @param y1 down y
     * @param x2 up x
     * @param y2 up y
     * @return 滑动的方向
     */
    private MotionDirection swipeDirectionOf(float x1, float y1, float x2, float y2)
    {
        // Used for quick drags between MIN_MOVE_MS and SWIPE_TIME_LIMIT_MS, where only the angle
        // from the down point matters, not where the finger sits inside the key.
        switch (SwipeDirection.get(angleBetween(x1, y1, x2, y2)))
        {
            case up:
                return MotionDirection.TOP;
            case down:
                return MotionDirection.BOTTOM;
            case left:
                return MotionDirection.LEFT;
            case right:
                return MotionDirection.RIGHT;
            default:
                return MotionDirection.CENTER;
        }
    }

    /**
     * Only onPress does any work. Commits happen in onTouchEvent, not in onKey, and use the
     * direction tracked there.
     */
    private void initListener()
    {
        // No preview popup
        setPreviewEnabled(false);

        setOnKeyboardActionListener(new OnKeyboardActionListener()
        {
            @Override
            public void onKey(int primaryCode, int[] keyCodes)
            {
            }

            @Override
            public void onPress(int primaryCode)
            {
                // Records the pressed key and, for delete, arms the long-press timer.
                pressKey(primaryCode);
            }

            @Override
            public void onRelease(int primaryCode)
            {
            }

            @Override
            public void onText(CharSequence text)
            {
            }

            @Override
            public void swipeDown()
            {
            }

            @Override
            public void swipeLeft()
            {
            }

            @Override
            public void swipeRight()
            {
            }

            @Override
            public void swipeUp()
            {
            }
        });
    }

    /**
     * 绘制输入区域
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        // The guide highlight, pressed-key fill and direction triangle are drawn before
        // super.onDraw, so the base view's key drawing lands on top of them.
        if (isGuiding())
            drawHighlight(canvas, highlightCode, highlightDirection);
        if (pressedCode != CODE_NONE)
        {
            drawPressedKey(canvas, pressedCode);
        }

        // Direction triangles appear only for character keys, whose codes are positive, and for
        // the modifier key; other negative codes such as delete and enter get none.
        if (pressedCode > 0 || pressedCode == CODE_MODIFIER)
        {
            if (pressedDirection != null && pressedDirection != MotionDirection.CENTER)
            {
                drawDirectionHint(canvas, pressedCode, pressedDirection);
            }
        }

        super.onDraw(canvas);

        // Draw separator lines
        int xTopBar = 0, yTopBar = 0;
        int xRightBar = 0, yRightBar = 0;
        // Separator positions come from the enter, delete and switch keys; a key missing from the
        // layout leaves its coordinate at 0. Key sizes are halved with integer division.
        for (Keyboard.Key key : getKeyboard().getKeys())
        {
            final int code = key.codes.length > 0 ? key.codes[0] : 0;
            switch (code)
            {
                case CODE_ENTER:
                    // Example: a 1080 by 800 view with a 216 by 160 enter key gives yTopBar 720
                    // and xTopBar 864.
                    yTopBar = getHeight() - key.height / 2;
                    xTopBar = getWidth() - key.width;
                    break;
                case Keyboard.KEYCODE_DELETE:
                    yRightBar = key.height / 2;
                    break;
                case CODE_SWITCH:
                    xRightBar = key.width;
                    break;
            }
        }
        paint.setColor(Color.parseColor("#E0E0E0"));
        final int yOffset = 2;
        // The 2-pixel offset lengthens both vertical lines: the lower end moves down and the upper
        // end moves up.
        yTopBar += yOffset;
        yRightBar -= yOffset;
        // Two vertical lines, at xRightBar and at xTopBar, each running from yRightBar down to
        // yTopBar.
        canvas.drawLine(xRightBar, yRightBar, xRightBar, yTopBar, paint);
        canvas.drawLine(xTopBar, yRightBar, xTopBar, yTopBar, paint);

        if (isGuiding())
        {
            // Drawn last so the mask darkens the keys and separators too, leaving only the
            // highlighted key's rectangle uncovered.
            drawKeyCutout(canvas, highlightCode);
        }
    }

    /**
     * 按键按下处理
     *
     * @param code 按键编号
     */
    private void pressKey(final int code)
    {
        // While input is disabled, pressedCode keeps its old value, so nothing is committed or
        // drawn as pressed.
        if (!isInputEnabled())
        {
            return;
        }
        this.pressedCode = code;
        if (code == Keyboard.KEYCODE_DELETE)
        {
            // The runnable fires once after LONG_PRESS_DELAY_MS unless releaseKey cancels it
            // first.
            handler = new Handler();
            handler.postDelayed(longPressRunnable, LONG_PRESS_DELAY_MS);
        }
    }

    /**
     * 按键释放处理
     */
    private void releaseKey()
    {
        if (!isInputEnabled())
        {
            return;
        }
        // Cancelling here stops a short tap on delete from later turning into a long-press delete.
        // Once the long press has fired, pressedCode is CODE_NONE and this branch is skipped.
        if (pressedCode == Keyboard.KEYCODE_DELETE)
        {
            cancelLongPressDelete();
        }
        // On ACTION_CANCEL this is the only place the press state is reset, because commitKey is
        // skipped there.
        pressedCode = CODE_NONE;
        pressedDirection = MotionDirection.CENTER;
    }

    private final Runnable longPressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // In guide mode a long press does nothing, so the finger-up that follows is handled by
            // commitKey as a short delete.
            if (isGuiding())           /* guide is on */
            {
                return;
            }
            longPressed = true;
            if (listener != null)
            {
                // cancelLongPressDelete right after this resets longPressed to false, so clearing
                // pressedCode is what stops the finger-up from also sending a short delete.
                // Without a listener, longPressed stays true and pressedCode stays set.
                listener.onDelete(true);
                cancelLongPressDelete();
                pressedCode = CODE_NONE;
                invalidate();
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent me)
    {
        // Returning false without calling super means the base view never sees the gesture, so no
        // onPress arrives.
        if (!isInputEnabled())
        {
            return false;
        }
        if (isGuiding())   /* Guide mode is on... */
        {
            if (me.getAction() == MotionEvent.ACTION_DOWN)
            {
                /* Restrict user's action */
                RectF highlightKeyRect = null;
                // If no key on the shown keyboard has the highlighted code, touches are not
                // restricted.
                Keyboard.Key highlightKey = findKey(highlightCode);
                if (highlightKey != null)
                {
                    highlightKeyRect = keyRect(highlightKey);
                    PointF downPoint = new PointF(me.getX(), me.getY());
                    if (!highlightKeyRect.contains(downPoint.x, downPoint.y))
                    {
                        // Returning false on ACTION_DOWN means this view gets no further events of
                        // this gesture, so no key outside the highlight can be pressed or
                        // committed.
                        return false;   /* Other keys unusable */
                    }
                }
            }
        }
        // Actions are compared masked. CANCEL releases the key without a commit, and extra pointer
        // events are ignored. Every other action lands in default and commits the key.
        switch (me.getActionMasked())
        {
            // pressedCode is not set here; it arrives through the onPress callback registered in
            // initListener.
            case MotionEvent.ACTION_DOWN:
                touchDownPoint = new PointF(me.getX(), me.getY());  // Finger start position
                touchDownTime = System.currentTimeMillis();     // Mark the time of start
                break;

            case MotionEvent.ACTION_MOVE:
                PointF tracePoint = new PointF(me.getX(), me.getY());   // User's current reach point
                float dist = distance(touchDownPoint, tracePoint);      // Distance between current point and down point

                // With no pressed key there is nothing to drag over, and the event is consumed
                // without reaching the base view.
                Keyboard.Key currentKey = findKey(pressedCode);
                if (currentKey == null)
                    return true;
                RectF currentKeyRect = keyRect(currentKey);

                // Example: a 120 by 160 key needs a 48-pixel move before dragging starts. After
                // that, dragging stays true until the finger lifts or the gesture is cancelled,
                // even if the finger returns near the start.
                float threshold = Math.max(currentKeyRect.width(), currentKeyRect.height()) * 0.3f;     // Threshold for acceptable dragging
                if (dragging || (dist > threshold))
                {
                    dragging = true;

                    // The center uses integer halves of the key size. With a 120 by 160 key, a
                    // finger within 12 pixels of it (10% of the shorter side) counts as CENTER.
                    PointF centerPoint = new PointF(currentKey.x + currentKey.width / 2, currentKey.y + currentKey.height / 2);

                    // If close to the center, treat as center
                    if (distance(tracePoint, centerPoint) < Math.min(currentKeyRect.width(), currentKeyRect.height()) * 0.1f)
                    {
                        pressedDirection = MotionDirection.CENTER;
                    }
                    else
                    {
                        // Drags longer than SWIPE_TIME_LIMIT_MS pick the direction from which
                        // diagonal triangle of the key holds the finger. Quicker drags use the
                        // angle from the down point, and under MIN_MOVE_MS no direction is set.
                        final long timeElapsed = System.currentTimeMillis() - touchDownTime;

                        //使用不同的方式计算方向
                        if (timeElapsed > SWIPE_TIME_LIMIT_MS)
                        {
                            pressedDirection = directionAt(currentKeyRect, tracePoint);
                        }
                        else if (timeElapsed >= MIN_MOVE_MS)
                        {
                            pressedDirection = swipeDirectionOf(touchDownPoint.x, touchDownPoint.y, tracePoint.x, tracePoint.y);
                        }
                        else
                        {
                            // Skips invalidate and super.onTouchEvent for this move;
                            // pressedDirection keeps its earlier value.
                            return false;
                        }

                        // Only CODE_EMPTY slots fall back to CENTER; a key with fewer than five
                        // codes keeps the computed direction, because codeForDirection gives
                        // CODE_NONE for it.
                        if (codeForDirection(currentKey, pressedDirection) == CODE_EMPTY)   //部分无效区域
                        {
                            pressedDirection = MotionDirection.CENTER;
                        }
                    }
                    invalidate();
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_CANCEL:
                touchDownPoint = null;
                dragging = false;
                touchDownTime = 0;
                releaseKey();
                break;

            default:
                touchDownPoint = null;
                dragging = false;
                touchDownTime = 0;

                commitKey();    // Key up event processed here

                // commitKey and HintSequence.isStepMatched read pressedCode and pressedDirection,
                // which releaseKey resets.
                releaseKey();   // Release this key after commitKey()
                break;
        }
        // Every action that falls through, including the finger-up commit, is also passed to the
        // base view.
        return super.onTouchEvent(me);
    }

    /**
     * Add this key character to the editor.
     */
    private void commitKey()
    {
        if (!isInputEnabled())
        {
            return;
        }
        boolean moduleSelectionSucceed = true;
        boolean skipFastForward = false;

        // Example: a commit at 1000 ms followed by one at 1030 ms is 30 ms apart, under
        // DEBOUNCE_MS, so the second is dropped. lastEventTime stays 1000 because the drop returns
        // before updating it.
        final long result = System.currentTimeMillis() - lastEventTime;
        if (lastEventTime > 0 && result < DEBOUNCE_MS)         //消去连续的事件
        {
            return; // throw this key
        }
        lastEventTime = System.currentTimeMillis();

        // Negative codes are action keys handled by the branches below; zero and positive codes
        // are characters looked up on the shown keyboard.
        if (pressedCode < 0)
        {
            // After a long press has fired, pressedCode is already CODE_NONE, so no branch here
            // matches and nothing more is deleted.
            if (!longPressed && pressedCode == Keyboard.KEYCODE_DELETE)
            {
                if (listener != null)
                    listener.onDelete(false);   //短按删除
            }
            else if (pressedCode == CODE_ENTER)
            {
                if (listener != null)
                {
                    listener.onEnter();
                    // skipFastForward leaves the guide at its current step, neither advancing nor
                    // asking for a delete.
                    skipFastForward = true;
                }
            }
            else if (pressedCode == CODE_SWITCH)
            {
                if (listener != null)
                {
                    listener.onBack();
                }
            }
            else if (pressedCode == CODE_NEXT)
            {
                if (listener != null)
                {
                    listener.onNext();
                }
            }
            else if (pressedCode == CODE_MODIFIER)
            {
                if (listener != null)
                {
                    // A direction not listed below, which is BOTTOM, keeps this default.
                    ModifierType type = ModifierType.VOICELESS_SOUND;  // Default
                    if (isGuiding() && pressedDirection != MotionDirection.CENTER)           /* guide is on */
                    {
                        final String remind = "帮助模式下该键不可滑动";
                        Toast.makeText(context, remind, Toast.LENGTH_SHORT).show();
                        // Blocks both the onModifier call and the guide check below, so in guide
                        // mode a swiped modifier neither types anything nor counts as a mistake.
                        moduleSelectionSucceed = false;
                    }
                    else
                    {
                        switch (pressedDirection)
                        {
                            case LEFT:
                                type = ModifierType.VOICED_SOUND;
                                break;
                            case RIGHT:
                                type = ModifierType.SEMI_VOICED_SOUND;
                                break;
                            case TOP:
                                type = ModifierType.PROMOTED_SOUND;
                                break;
                            case CENTER:
                                type = ModifierType.AUTO;
                                break;
                        }
                        listener.onModifier(type);
                    }
                }
            }
        }
        else
        {
            Keyboard.Key currentKey = findKey(pressedCode);
            if (currentKey != null)
            {
                // Processes Jp characters,
                // given that primary code is ALWAYS at default position:
                int directionCode = codeForDirection(currentKey, pressedDirection);
                final Character finalChar = codeToChar(directionCode);

                if (listener != null)
                {
                    ArrayList<Character> codes = toCharList(currentKey.codes);
                    // Returns before the guide check and the direction reset; releaseKey resets
                    // the direction right after.
                    if (codes.isEmpty())
                        return;
                    // originChar is the first non-empty code of the key, normally its primary
                    // character, and candidates lists all its non-empty codes in codes order.
                    listener.onCommit(finalChar, codes.get(0), codes);
                }
            }
            else
            {
                return;
            }
        }
        // A delete press shows the current step again after a wrong character is removed. Any
        // other press advances when key and direction match the highlight; otherwise the highlight
        // moves to the delete key.
        if (isGuiding() && moduleSelectionSucceed)           /* guide is on */
        {
            if (!skipFastForward)
            {
                if (pressedCode == Keyboard.KEYCODE_DELETE)          // Delete single char
                {
                    hint.showCurrentStep();
                }
                else
                {
                    if (hint.isStepMatched())               // Operation Matched
                    {
                        hint.advance();
                    }
                    else                                    // Operation not Matched: Delete & Retry
                    {
                        hint.showDeleteStep();
                    }
                }
            }
        }
        pressedDirection = MotionDirection.CENTER;
    }

    // Cancel the long press event of deleting the last key
    private void cancelLongPressDelete()
    {
        // handler is created only in pressKey for the delete key, so this must not run before a
        // delete press.
        longPressed = false;
        handler.removeCallbacks(longPressRunnable);
    }

    /**
     * 转变为int类型的字符
     *
     * @param c 待转换的字符
     * @return int类型的该字符
     */
    private int charToCode(Character c)
    {
        // Unboxes the Character to its UTF-16 code unit value.
        return c;
    }

    /**
     * The inverse of {@link #charToCode(Character)}
     *
     * @param code int类型的字符
     * @return Jap char类型的字符
     */
    private Character codeToChar(int code)
    {
        return (char) code;
    }

    private void drawPressedKey(Canvas canvas, final int code)
    {
        if (code == CODE_NONE)
            return;
        final Keyboard.Key key = findKey(code);
        if (key != null)
        {
            // Fills the whole key rectangle with a solid color under the key's own drawing.
            Rect r = new Rect(key.x, key.y, key.x + key.width, key.y + key.height);
            paint.setColor(0xFFDBE1E1);
            canvas.drawRect(r, paint);
        }
    }

    boolean isInputEnabled()
    {
        return inputEnabled;
    }

    /**
     * While false, pressKey, releaseKey, commitKey and onTouchEvent all return early, so touches
     * are ignored.
     */
    void setInputEnabled(boolean enabled)
    {
        this.inputEnabled = enabled;
    }

    /**
     * Key hint sequences
     */
    private class HintSequence
    {
        /**
         * One HintStep per key press the user must make, in answer order; index is the step
         * currently highlighted.
         */
        private ArrayList<HintStep> steps;
        private int index;
        private String answer;

        HintSequence(String answer)
        {
            this.answer = answer;
            steps = new ArrayList<>();
            index = 0;

            // Clearing the outer guiding flag here, and on the missing-key return below, makes
            // startSequence and advance do nothing, so the guide ends before anything is
            // highlighted.
            if (answer == null)         // No answer
            {
                guiding = false;
                return;
            }

            for (char ch : answer.toCharArray())
            {
                // KanaTool supplies the base sound, kana type, sound type and sound variants of
                // each answer character.
                KanaTool.KanaChar kanaChar = KanaTool.of(ch).withContext(context);
                int baseCode = charToCode(kanaChar.getBaseSound());
                int primaryCode = CODE_NONE;
                // kana type 2 uses the hiragana keyboard
                Keyboard applyKeyboard = kanaChar.getKanaType() != 2 ?
                        katakanaKeyboard : hiraganaKeyboard;
                // The base sound may sit in a direction slot of a key, so primaryCodeOf first maps
                // it to that key's codes[0], and directionOfCode then finds its slot.
                primaryCode = primaryCodeOf(applyKeyboard, baseCode);
                Keyboard.Key key = findKeyIn(applyKeyboard, primaryCode);

                // A character with no key on the chosen keyboard stops the guide; steps added so
                // far remain but are never shown.
                if (key == null)
                {
                    guiding = false;
                    return;
                }
                MotionDirection index = directionOfCode(key, baseCode);
                steps.add(new HintStep(primaryCode, index));

                //处理修饰
                if (kanaChar.getKanaType() != 0 && kanaChar.getSoundType() != 2)
                {
                    // Counts the modifier presses needed to reach the character's sound type.
                    // Walking SOUND_CODES from index 1, each code up to and including the target
                    // counts one press, minus codes other than the target for which the character
                    // has no variant. Example: sound type 4 with no variant for 16 gives 0 and
                    // then 1, so one modifier step; with a variant for 16 it gives two. A sound
                    // type not in SOUND_CODES counts every existing variant.
                    int applySound = kanaChar.getSoundType();
                    int numberSoundKinds = 0;
                    for (int i = 1; i < SOUND_CODES.length; i++)
                    {
                        numberSoundKinds++;
                        if (SOUND_CODES[i] != applySound)
                        {
                            Character variant = kanaChar.getVariant(SOUND_CODES[i]);
                            if (variant == null)       //当前该种声音不存在该变体
                                numberSoundKinds--;
                        }
                        if (SOUND_CODES[i] == applySound)
                            break;
                    }
                    // Each press is a CENTER modifier step, matching commitKey, which rejects
                    // swiped modifier presses in guide mode.
                    for (int i = 0; i < numberSoundKinds; i++)
                        steps.add(new HintStep(CODE_MODIFIER, MotionDirection.CENTER));
                }
            }
        }

        /**
         * 一步的提示,选择一个按键以及提示的方向
         */
        private class HintStep
        {
            int keyCode;
            MotionDirection direction;

            HintStep(int keyCode, MotionDirection direction)
            {
                this.keyCode = keyCode;
                this.direction = direction;
            }
        }

        /**
         * 设定指定步骤的高亮键盘，并更新显示
         *
         * @param highlightedStep index of current step
         */
        private void showStep(int highlightedStep)
        {
            // Sets the outer highlight fields that onDraw and onTouchEvent use; callers keep the
            // index below steps.size(), which advance checks before calling.
            if (steps.isEmpty())
                return;
            HintStep step = steps.get(highlightedStep);
            highlightCode = step.keyCode;
            highlightDirection = step.direction;
            invalidate();           /* start drawing */
        }

        /**
         * Highlight the delete key so the user removes the mistaken input.
         */
        void showDeleteStep()
        {
            // The step index is unchanged, so after the delete press commitKey calls
            // showCurrentStep and the same step is highlighted again.
            highlightCode = Keyboard.KEYCODE_DELETE;
            highlightDirection = MotionDirection.CENTER;
            invalidate();
        }

        /**
         * 检查用户的输入是否和当前的指示相对应
         */
        boolean isStepMatched()
        {
            // Meaningful only inside commitKey, before releaseKey resets pressedCode and
            // pressedDirection.
            return (pressedCode == highlightCode) && (pressedDirection == highlightDirection);
        }

        /**
         * 转到提示序列的下一步
         */
        void advance()
        {
            if (!guiding)
                return;
            // Example: with three steps, the press that matches step index 2 makes index 3, which
            // equals the size and finishes the guide.
            index += 1;
            if (index >= steps.size())
            {
                finishGuide();
            }
            else
            {
                showStep(index);
            }
        }

        /**
         * 显示当前的步骤
         */
        void showCurrentStep()
        {
            showStep(index);
        }

        /**
         * 显示提示序列的第一步
         */
        void startSequence()
        {
            if (!guiding)
                return;
            if (steps == null || steps.size() == 0)
                return;
            showStep(0);
        }

        private void finishGuide()
        {
            guiding = false;      // Finished hinting, stop filtering the input

            if (listener != null)
                listener.onFinish(true);

            // highlightCode keeps the last step's value, but onDraw and onTouchEvent ignore it
            // once guiding is false.
            hint = null;            // Remove hint
            invalidate();
        }
    }

    /**
     * 判断用户帮助模式的开关
     *
     * @return the guide mode
     */
    boolean isGuiding()
    {
        return guiding;
    }

    /**
     * 启动帮助模式，并显示相应的键盘输入提示
     */
    void startGuide()
    {
        if (listener != null)   /* Listener has been set */
        {
            // guiding must be set before the HintSequence is built, because its constructor clears
            // it when the answer is null or a character has no key.
            guiding = true;   /* User enter guiding mode */
            // Any earlier hint is replaced and its progress lost.
            hint = new HintSequence(listener.getAnswer());
            hint.startSequence();
        }
    }

    /**
     * 显示指定的键盘
     */
    void switchKeyboard(KeyboardType type)
    {
        if (type == null)
            return;
        Keyboard present = getKeyboard();
        switch (type)
        {
            case HIRAGANA:
                // setKeyboard is skipped when the requested keyboard is already shown.
                if (present != hiraganaKeyboard)
                {
                    setKeyboard(hiraganaKeyboard);
                }
                break;
            case KATAKANA:
                if (present != katakanaKeyboard)
                {
                    setKeyboard(katakanaKeyboard);
                }
                break;
        }
    }

    // Listener assignment
    void setListener(JpKeyboardActionListener listener)
    {
        this.listener = listener;
    }


    /**
     * 绘制输入方向的箭头指示
     *
     * @param canvas 画布
     * @param ci     输入的编号
     * @param d      输入的方向
     */
    private void drawDirectionHint(Canvas canvas, int ci, MotionDirection d)
    {
        if (ci == CODE_NONE || d == MotionDirection.CENTER)
            return;
        Keyboard.Key key = findKey(ci);
        if (key == null)
            return;
        float centerX = key.x + key.width / 2;
        float centerY = key.y + key.height / 2;
        PointF point1;
        PointF point2;
        PointF point3 = new PointF(centerX, centerY);

        int x1, x2, y1, y2;     // The four points

        x1 = key.x;
        y1 = key.y;
        x2 = x1 + key.width;
        y2 = y1 + key.height;

        // The triangle joins the key center to the two corners on the side facing d. RIGHT on a
        // 100 by 80 key at (0,0) gives (50,40), (100,0) and (100,80).
        switch (d)
        {
            case RIGHT:
                point1 = new PointF(x2, y1);
                point2 = new PointF(x2, y2);
                break;
            case LEFT:
                point1 = new PointF(x1, y1);
                point2 = new PointF(x1, y2);
                break;
            case TOP:
                point1 = new PointF(x1, y1);
                point2 = new PointF(x2, y1);
                break;
            case BOTTOM:
                point1 = new PointF(x1, y2);
                point2 = new PointF(x2, y2);
                break;
            default:
                return; // Unsupported Type
        }

        paint.setColor(0xF24FB6AC);

        // FILL stays set on the shared paint for later drawing.
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        path.moveTo(point3.x, point3.y);
        path.lineTo(point1.x, point1.y);
        path.lineTo(point2.x, point2.y);
        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * 辅助计算的线
     */
    private class EdgeLine
    {
        private PointF point1, point2;

        EdgeLine(PointF p1, PointF p2)
        {
            point1 = p1;
            point2 = p2;
        }

        // get edge_x by edge_y
        float xAtY(float y)
        {
            // Linear interpolation along the line: for the line from (100,0) to (0,100), y = 10
            // gives a ratio of 0.1 and x = 90. The two points must differ in y, or the division is
            // by zero.
            float yTemp = (y - point1.y) / (point2.y - point1.y);
            return yTemp * (point2.x - point1.x) + point1.x;
        }
    }

    /**
     * 绘制提示图片，即高亮区域指示
     */
    private void drawHighlight(Canvas canvas, int code, MotionDirection d)
    {
        if (code == CODE_NONE)
            return;
        Keyboard.Key key = findKey(code);
        if (key == null)
            return;
        Resources resources = getResources();
        Bitmap highlight;
        // Picks one of five highlight images by direction; CENTER uses the center image.
        switch (d)
        {
            case RIGHT:
                highlight = BitmapFactory.decodeResource(resources, R.drawable.keyboard_jp_highlight_right);
                break;
            case LEFT:
                highlight = BitmapFactory.decodeResource(resources, R.drawable.keyboard_jp_highlight_left);
                break;
            case TOP:
                highlight = BitmapFactory.decodeResource(resources, R.drawable.keyboard_jp_highlight_top);
                break;
            case BOTTOM:
                highlight = BitmapFactory.decodeResource(resources, R.drawable.keyboard_jp_highlight_bottom);
                break;
            default:
                highlight = BitmapFactory.decodeResource(resources, R.drawable.keyboard_jp_highlight_center);
                break;
        }

        // The bitmap keeps its own size: source becomes the destination rectangle, moved so its
        // center sits one pixel left of and one pixel below the key center. Example: a 100 by 80
        // bitmap over a 120 by 160 key at (200,300) is offset by (209,341), giving center
        // (259,381).
        Rect source = new Rect(0, 0, highlight.getWidth(), highlight.getHeight());
        Rect target = new Rect(key.x, key.y, key.x + key.width, key.y + key.height);
        // Fix alignment
        source.offset(target.centerX() - source.centerX() - 1, target.centerY() - source.centerY() + 1);

        canvas.drawBitmap(highlight, null, source, paint);
    }

    private void drawKeyCutout(Canvas canvas, int code)
    {
        if (code == CODE_NONE)
            return;
        Keyboard.Key key = findKey(code);
        if (key == null)
            return;
        int v = canvas.getWidth();
        int h = canvas.getHeight();
        // The mask goes into an offscreen layer, so CLEAR punches a hole only in the mask rather
        // than erasing the keyboard already drawn beneath the key.
        int r1 = canvas.saveLayer(0, 0, v, h, paint, Canvas.ALL_SAVE_FLAG);
        paint.setColor(MASK_COLOR);
        canvas.drawRect(0, 0, v, h, paint);
        //高亮区域
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        RectF target = new RectF(key.x, key.y, key.x + key.width, key.y + key.height);
        canvas.drawRect(target, paint);
        //取消混合
        paint.setXfermode(null);
        // Restoring composites the darkened layer over the view; the xfermode was reset just
        // before, so later draws with the shared paint do not clear pixels.
        canvas.restoreToCount(r1);
    }
}
