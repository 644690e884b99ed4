/*
 * Looks up kana records in a JSON resource that a lazily created shared instance loads once.
 * getInstance builds the instance on its first call, which reads the raw kana_list resource into a
 * string. findKana parses that string and scans its "kana_list" array for an exact match, and
 * findKanas repeats that lookup over a list.
 */
package com.bradedex.zzplay.module.handwriting;

import android.text.TextUtils;

import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KanaDictionary {
    public static KanaDictionary instance;

    /**
     * Raw JSON text, kept as a string and parsed again on every findKana call.
     */
    private String jsonData;

    private KanaDictionary() {
        this.loadData();
    }

    public static KanaDictionary getInstance() {
        if (KanaDictionary.instance == null) {
            KanaDictionary.instance = new KanaDictionary();
        }
        return KanaDictionary.instance;
    }

    /**
     * Returns false when the resource text is empty, so findKana retries the read on its next
     * call.
     */
    private boolean loadData() {
        this.jsonData = AppUtil.readRawResource(R.raw.kana_list);
        return !this.jsonData.isEmpty();
    }

    public KanaEntry findKana(String kana) {
        if (TextUtils.isEmpty(kana)) {
            return null;
        }
        // Retries loading when the first read gave empty text, and returns null if the text is
        // still empty.
        if (this.jsonData.isEmpty() && !this.loadData()) {
            return null;
        }
        try {
            // Each lookup parses the whole document and scans the array from the start, so cost
            // grows with the list size; the first entry whose "kana" equals the input wins.
            JSONObject json = new JSONObject(this.jsonData);
            JSONArray kanaList = json.getJSONArray("kana_list");
            for (int i = 0; i < kanaList.length(); i++) {
                JSONObject kanaObj = kanaList.getJSONObject(i);
                if (kana.equals(kanaObj.getString("kana"))) {
                    KanaEntry entry = new KanaEntry();
                    entry.kana = kanaObj.getString("kana");
                    entry.related = kanaObj.getString("related");
                    entry.romaji = kanaObj.getString("romaji");
                    entry.stroke = kanaObj.getInt("stroke");
                    entry.voiceGuide = kanaObj.getString("voice_guide");
                    return entry;
                }
            }
        } catch (JSONException e) {
            // A missing key or a malformed document ends the search and gives null, the same
            // result as no match.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps input order and drops symbols with no match; null or empty input gives an empty list.
     * For example, [あ, x, い] gives two entries when x is absent.
     */
    public ArrayList<KanaEntry> findKanas(ArrayList<String> kanaSimbols) {
        ArrayList<KanaEntry> entries = new ArrayList();
        if (!(kanaSimbols == null || kanaSimbols.isEmpty())) {
            Iterator it = kanaSimbols.iterator();
            while (it.hasNext()) {
                KanaEntry kanaEntry = this.findKana((String) it.next());
                if (kanaEntry != null) {
                    entries.add(kanaEntry);
                }
            }
        }
        return entries;
    }

    /**
     * Plain holder filled field by field from one JSON entry; stroke comes from an int field and
     * the rest from strings.
     */
    public class KanaEntry {
        public String kana;
        public String related;
        public String romaji;
        public int stroke;
        public String voiceGuide;
    }
}
