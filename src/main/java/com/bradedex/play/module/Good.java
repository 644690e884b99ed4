/*
 * Plain data holder for one purchasable item: the full constructor copies its arguments into the
 * public fields and stores the item list by reference. tags stays null and images starts as an
 * empty list until other code assigns them.
 */
package com.bradedex.play.module;

import java.util.ArrayList;

public class Good {
    public int goodId;
    public String goodName;
    public String goodTitle;
    public String goodPrice;
    public int goodType;
    public int sceneIdx;
    public int tryType;
    public ArrayList<ItemDetail> items;
    public ArrayList<String> tags;
    /** Slide image URLs of the lesson (VideoLearnDetailFragment's slide mode). */
    public ArrayList<String> images = new ArrayList<String>();

    public Good(){}
    public Good(int good_id,String good_name,String good_title,String good_price,int good_type,
                ArrayList<ItemDetail> item_list,int scene_idx,int try_type){
        goodId = good_id;
        goodName = good_name;
        goodTitle = good_title;
        goodPrice = good_price;
        goodType = good_type;
        items = item_list;
        sceneIdx = scene_idx;
        tryType = try_type;
    }
}
