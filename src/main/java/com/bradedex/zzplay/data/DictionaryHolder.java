/*
 * Keeps one shared Libary, built and initialised on first use, and turns its basic explanation of
 * a word into two trimmed lines. releaseDictionary disposes the Libary, so the next call builds a
 * fresh one.
 */
package com.bradedex.zzplay.data;

import com.bradedex.voltmemomobile.PackCore.Libary;

public class DictionaryHolder {
    private static Libary dictionary = null;

    public static Libary getDictionary(){
        if (dictionary == null){
            dictionary = new Libary();
            dictionary.Initial();
        }
        return dictionary;
    }

    public static String[] lookupExplain(String word){
        Libary dic = getDictionary();
        String explain = dic.GetExplainBasic(word);
        String[] result = null;
        if (explain.length() > 0){
            String[] explainMeaning = explain.split("\n");
            // Only an explanation of exactly two lines gives a result; "a\nb\nc", a single line or
            // an empty explanation returns null.
            if (explainMeaning.length == 2){
                result = new String[2];
                result[0] = explainMeaning[0].trim();
                result[1] = explainMeaning[1].trim();
            }
        }
        return result;
    }

    public static void releaseDictionary(){
        if (dictionary != null){
            dictionary.Dispose();
            dictionary = null;
        }
    }
}
