/*
 * Sorts a single Japanese character into hiragana, katakana or neither by its Unicode block, and
 * looks up its sound variants (voiceless, voiced, semi-voiced, promoted) in a JSON table. Callers
 * get a KanaChar from of(), attach a Context with withContext(), and then query it. The lookups
 * read a "dictionary" object that maps each kana to a "group-index" string. That string names an
 * array and a row, and each row holds one entry per sound type. Non-kana characters return before
 * any JSON is touched.
 */
package com.bradedex.zzplay.module.JpKeyboard;

import android.content.Context;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KanaTool {
    private static final String TAG = "JpKanaTool";

    private KanaTool() {

    }

    /**
     * Builds a new KanaChar on every call, with no Context yet, so withContext must follow before
     * getVariant or getSoundType reach the JSON for a kana.
     */
    public static KanaChar of(Character character) {
        return new KanaChar(character);
    }

    /**
     * Wraps one character together with the Context that its JSON lookups require; every query
     * reads the same json field through requireJson.
     */
    static class KanaChar {
        private static final String DICTIONARY_KEY = "dictionary";
        private static final String HIRAGANA_KEY = "hiragana";
        private static final String KATAKANA_KEY = "katakana";
        /**
         * These are the row keys for the four sound types inside each entry of the hiragana or
         * katakana arrays, and getVariant and getSoundType both rely on these exact names.
         */
        private static final String VOICELESS_KEY = "voiceless_sound";
        private static final String VOICED_KEY = "voiced_sound";
        private static final String SEMI_VOICED_KEY = "semi_voiced_sound";
        private static final String PROMOTED_KEY = "promoted_sound";

        private Context context;
        private JSONObject json;
        private Character character;

        KanaChar(Character character) {
            this.character = character;
        }

        /**
         * Guards every JSON lookup: if withContext has not been called first, it throws
         * AssertionError instead of returning json.
         */
        private JSONObject requireJson() {
            if (context == null) {
                throw new AssertionError("加载JSON之前，必须传入上下文对象，调用this.with(ctx).");
            }
            return json;
        }


        public Character getCharacter() {
            return character;
        }

        /**
         * 获取当前假名的浊音、半浊音和促音字符，如果不存在变音则返回null
         *
         * @param type 变音类型，{@link SoundType}
         * @return 变体字符，不存在则返回null
         */
        public Character getVariant(@SoundType int type) {
            // Stays null when type matches none of the four constants or when a JSONException is
            // caught, so both cases end in a null result.
            String sound = null;

            // Non-kana characters return null here before requireJson runs, so they need no
            // Context.
            if (getKanaType() == KanaType.NONE) {
                return null;
            }

            try {
                JSONObject json = requireJson();
                JSONObject dictionary = json.getJSONObject(DICTIONARY_KEY);
                // The dictionary value has the form group-index, e.g. "hiragana-5" splits into the
                // array name "hiragana" and row 5; any parts after the second are ignored.
                String mapping = dictionary.getString(character.toString());
                String[] splitResult = mapping.split("-");

                if (splitResult.length < 2) {
                    return null;
                }

                String type_key = splitResult[0];
                String kana_key = splitResult[1];
                // A non-numeric index part throws NumberFormatException, which the JSONException
                // handler below does not catch.
                int key = Integer.parseInt(kana_key);
                JSONArray kanaList = json.getJSONArray(type_key);
                JSONObject kanaObject = kanaList.getJSONObject(key);

                if (type == SoundType.VOICELESS) {
                    sound = kanaObject.getString(VOICELESS_KEY);
                } else if (type == SoundType.VOICED) {
                    sound = kanaObject.getString(VOICED_KEY);
                } else if (type == SoundType.SEMI_VOICED) {
                    sound = kanaObject.getString(SEMI_VOICED_KEY);
                } else if (type == SoundType.PROMOTED) {
                    sound = kanaObject.getString(PROMOTED_KEY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An entry whose text is "null" counts as having no variant, the same as a failed
            // lookup.
            if (sound == null || sound.equals("null")) {
                return null;
            }

            // Only the first char is kept, so a variant stored as more than one character is cut
            // to its first.
            return sound.charAt(0);
        }

        /**
         * 当前假名的音变类型：無音、浊音、半浊音、和促音
         *
         * @return 变音类型，{@link SoundType}
         */
        public @SoundType int getSoundType() {
            // Unlike in getVariant, a non-kana character is an error here rather than a null
            // result.
            if (getKanaType() == KanaType.NONE) {
                throw new AssertionError("非假名无法获取声音类型");
            }

            try {
                JSONObject json = requireJson();
                JSONObject dictionary = json.getJSONObject(DICTIONARY_KEY);
                String mapping = dictionary.getString(character.toString());
                String[] splitResult = mapping.split("-");

                // A dictionary value without a dash is treated as a corrupted table and fails
                // hard.
                if (splitResult.length < 2) {
                    throw new AssertionError("解析错误，请检查JSON文件dictionary映射是否被修改");
                }

                String type_key = splitResult[0];
                String kana_key = splitResult[1];
                int key = Integer.parseInt(kana_key);
                JSONArray kanaList = json.getJSONArray(type_key);
                JSONObject kanaObject = kanaList.getJSONObject(key);

                // The sound type is found by reverse lookup: the row key whose value equals this
                // character names its type, e.g. if the voiced_sound entry of the row is this
                // character, VOICED is returned.
                Iterator<String> iterator = kanaObject.keys();

                while (iterator.hasNext()) {
                    String soundType = iterator.next();
                    String sound = kanaObject.getString(soundType);

                    if (sound == null || sound.equals("null")) {
                        continue;
                    }

                    if (sound.equals(character.toString())) {
                        // Keys other than the four sound keys match no case, and the loop keeps
                        // scanning.
                        switch (soundType) {
                            case VOICELESS_KEY:
                                return SoundType.VOICELESS;
                            case VOICED_KEY:
                                return SoundType.VOICED;
                            case SEMI_VOICED_KEY:
                                return SoundType.SEMI_VOICED;
                            case PROMOTED_KEY:
                                return SoundType.PROMOTED;
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached when no row entry matches or a JSONException was caught, so every failure
            // path ends in an AssertionError.
            throw new AssertionError("没有找到这个假名字符的发音类型，请检查JSON文件");
        }

        /**
         * 获取当前假名的无音版本
         */
        public Character getBaseSound() {
            // Non-kana characters are their own base sound.
            if (getKanaType() == KanaType.NONE) {
                return getCharacter();
            }

            // For a kana this is the voiceless entry of its row, which is null if that entry is
            // "null" or the lookup fails.
            return getVariant(SoundType.VOICELESS);
        }

        /**
         * 当前字符的假名类型
         */
        public @KanaType int getKanaType() {
            // 长音符和波浪号不算作假名
            if (character == '\u30fc' || character == '\u301c' || character == '\uff5e') {
                return KanaType.NONE;
            }
            // 0x3040–0x309F is the Unicode Hiragana block and 0x30A0–0x30FF the Katakana block,
            // which the earlier check has already stripped of U+30FC. For example, U+30AB gives
            // KATAKANA, while U+301C and U+FF5E fall outside both ranges anyway.
            if (character >= 0x3040 && character <= 0x309F) {
                return KanaType.HIRAGANA;
            }
            if (character >= 0x30A0 && character <= 0x30FF) {
                return KanaType.KATAKANA;
            }

            return KanaType.NONE;
        }

        /**
         * Returns this so it can be chained after of(), and it must run before any JSON lookup on
         * a kana.
         */
        KanaChar withContext(Context ctx) {
            this.context = ctx;

            return this;
        }
    }

    /**
     * With source retention, these IntDef annotations only guide lint checks; at runtime the
     * values are plain ints.
     */
    @IntDef({KanaType.NONE, KanaType.HIRAGANA, KanaType.KATAKANA})
    @Retention(RetentionPolicy.SOURCE)
    public @interface KanaType {
        int NONE = 0;
        int HIRAGANA = 2;
        int KATAKANA = 4;
    }

    /**
     * The SoundType values are distinct bits, though the methods here compare them only one at a
     * time with ==.
     */
    @IntDef({SoundType.VOICELESS, SoundType.VOICED, SoundType.SEMI_VOICED, SoundType.PROMOTED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SoundType {
        int VOICELESS = 2;
        int VOICED = 4;
        int SEMI_VOICED = 8;
        int PROMOTED = 16;
    }
}
