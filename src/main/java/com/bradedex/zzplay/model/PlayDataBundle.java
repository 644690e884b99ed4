/*
 * Carries a PlayRecord, its PlayData and the user's UserPlayData together as three public fields,
 * with no behaviour of its own.
 */
package com.bradedex.zzplay.model;

import com.bradedex.zzplay.db.bean.PlayData;
import com.bradedex.zzplay.db.bean.PlayRecord;
import com.bradedex.zzplay.db.bean.UserPlayData;

public class PlayDataBundle {
    public PlayRecord playMeta;
    public PlayData playData;
    public UserPlayData userPlayData;
}
