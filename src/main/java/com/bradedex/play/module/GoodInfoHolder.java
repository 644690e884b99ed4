/*
 * Keeps one process-wide cache of price and detail info tied to a single good id. reset switches
 * the id and clears both infos. The two getters hand back the cached object only for that same id
 * and null for any other, so a caller holding an older id gets null rather than another good's
 * data.
 */
package com.bradedex.play.module;

public class GoodInfoHolder {

    static GoodInfoHolder instance;

    DetailInfo detailInfo;
    PriceInfo priceInfo;
    int goodId;

    public static GoodInfoHolder getInstance(){
        if(null==instance){
            instance = new GoodInfoHolder();
        }
        return instance;
    }

    public PriceInfo getPriceInfo(int goodId){
        if(goodId == this.goodId){
            return priceInfo;
        }else{
            return null;
        }
    }

    public DetailInfo getDetailInfo(int goodId){
        if(goodId == this.goodId){
            return detailInfo;
        }else {
            return null;
        }
    }

    public int getGoodId(){return this.goodId;}

    /**
     * Reads priceInfo directly with no id check, so priceInfo must have been set since the last
     * reset; while it is null this throws NullPointerException.
     */
    public int getCurrentPrice(){
        return priceInfo.currentPrice;
    }

    public void reset(int goodId){
        // The getters answer for this good only, and the detail dialog plays getGoodId's videos.
        this.goodId = goodId;
        priceInfo = null;
        detailInfo = null;
    }
    /**
     * An inner, non-static class, so each PriceInfo, like each DetailInfo below, is created
     * through an enclosing GoodInfoHolder instance.
     */
    public class PriceInfo{
        public String purchaseClass;
        public int originalPrice;
        public int currentPrice;
        public String bookName;

        public PriceInfo(String purchaseClass, int originalPrice, int currentPrice, String bookName) {
            this.purchaseClass = purchaseClass;
            this.originalPrice = originalPrice;
            this.currentPrice = currentPrice;
            this.bookName = bookName;
        }
    }

    public class DetailInfo{
        public String title;
        public String subTitle;
        public String detailContent;
        public String noticeInfo;

        public DetailInfo(String title, String subTitile, String detailContent, String noticeInfo) {
            this.title = title;
            this.subTitle = subTitile;
            this.detailContent = detailContent;
            this.noticeInfo = noticeInfo;
        }
    }
}
