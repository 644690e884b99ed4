/*
 * Holds one gift entry as four public fields that the constructor sets: an id, a name and two
 * reason texts.
 */
package com.bradedex.play.module;

public class GiftRecord {
    public int userGiftId;
    public String giftName;
    public String giftReason;
    public String userGiftReason;

    public GiftRecord(int user_gift_id, String gift_name, String gift_reason, String user_gift_reason) {
        this.userGiftId = user_gift_id;
        this.giftName = gift_name;
        this.giftReason = gift_reason;
        this.userGiftReason = user_gift_reason;
    }
}
