/*
 * Converts a step index saved under an older version of an assignment into the index used by a
 * newer version, using per-quest migration tables stored as JSON text. convertStep goes one
 * version at a time. For each pair, mapStep fetches the table through getStepList and
 * findUpgradeForm and looks the step up in it. When there is no text or no matching table, the
 * step passes through that hop unchanged. getInstance creates the single instance on first use.
 */
package com.bradedex.play.module;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作业步骤变化迁移辅助类。
 * 提供从旧版步骤索引转换到最新步骤索引的方法。
 */

public class FormUpgradeHelper {
    public static FormUpgradeHelper instance = null;
    private String json;

    private FormUpgradeHelper() {
        this.init();
    }

    public static FormUpgradeHelper getInstance() {
        if(instance == null) {
            instance = new FormUpgradeHelper();
        }
        return instance;
    }

    private void init() {
    }


    /**
     * Copies the matching upgrade_form array into a list; a missing table gives an empty list, and
     * a non-integer entry ends the copy while keeping the entries read before it.
     */
    private ArrayList<Integer> getStepList(int quest_id, int from_version_code, int to_version_code) {
        /**
         * 返回转换步骤的所有迁移表
         */
        ArrayList<Integer> list = new ArrayList<>();
        JSONArray obj = this.findUpgradeForm(quest_id, from_version_code, to_version_code);
        if(obj == null) {
            //没有json　对应的项
            return list;
        }


        try {
            for (int i = 0; i < obj.length(); ++i) {
                int k = obj.getInt(i);
                list.add(k);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Matches quest_id and both version codes exactly and returns the first such table; empty
     * text, no match or malformed JSON all return null.
     */
    private JSONArray findUpgradeForm(int quest_id, int from_version_code, int to_version_code) {
        /* json 结构
        * {
        *   "form_list": [
        *       {
        *           "quest_id":1,
        *           "upgrade_form_list":[
        *               {
        *                   "old_version_code":21,
        *                   "new_version_code":22,
        *                   "upgrade_form":[0,1,1,2,3,4,4,5,6,7,8,10,11,12,13,14,15,17,18,19,20,22,23,24,26,27,28,29,31, 32]
        *               }，
        *               {
        *                   "old_version_code":11,
        *                   "new_version_code":21,
        *                   "upgrade_form":[0,1,1,1,1, 2,3,3,3,3, 4,...]
        *               }
        *           ]
        *       }
        *   ]
        *}
        * */

        if(TextUtils.isEmpty(this.json)) {
            return null;
        }

        try {
            JSONObject root_obj = new JSONObject(this.json);
            JSONArray obj = root_obj.getJSONArray("form_list");
            for(int i = 0; i < obj.length(); ++i) {
                JSONObject item = obj.getJSONObject(i);
                if(item.getInt("quest_id") != quest_id) {
                    continue;
                }
                JSONArray list_obj = item.getJSONArray("upgrade_form_list");
                for(int k = 0; k < list_obj.length(); ++k) {
                    JSONObject form_obj = list_obj.getJSONObject(k);
                    if(form_obj.getInt("old_version_code") == from_version_code
                            && form_obj.getInt("new_version_code") == to_version_code) {
                        return form_obj.getJSONArray("upgrade_form");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }


    /**
     * Entry old_step of the table is the new index. With the 21 to 22 table shown above, step 2
     * becomes 1 and step 3 becomes 2. Steps outside the table, and pairs with no table, keep their
     * value rather than dropping to 0.
     */
    private int mapStep(int quest_id, int from_version_code, int to_version_code, int old_step) {
        ArrayList<Integer> list = this.getStepList(quest_id, from_version_code, to_version_code);
        if(list == null || list.size() == 0) {
            return old_step;
        }
        if(old_step < 0 || old_step >= list.size()) {
            return old_step; //其他情况我们不返回 0
        } else {
            return list.get(old_step);
        }
    }


    /**
     * Applies mapStep once per consecutive version pair and feeds each result into the next hop:
     * from 20 to 22 it maps 20 to 21, then 21 to 22. When from_version_code is not below
     * to_version_code, the loop never runs and old_step is returned.
     */
    public int convertStep(int quest_id, int from_version_code, int to_version_code, int old_step) {
        /**
         * 将旧版本的步骤索引，转换成最新版本的步骤索引
         */
        int k = old_step;
        int step = old_step;
        for(int i = from_version_code; i < to_version_code; ++i) {
            int j = i + 1;
            k = mapStep(quest_id, i, j, k);
            step = k;
        }
        return step;
    }

}
