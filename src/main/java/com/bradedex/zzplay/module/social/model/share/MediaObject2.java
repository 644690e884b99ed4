/*
 * Contract for share payloads: type() returns one of the TYPE_ constants, and QqPlatform treats a
 * type of zero or less as a malformed message.
 */
package com.bradedex.zzplay.module.social.model.share;

import android.os.Bundle;

/**
 * 媒体信息类
 */

public interface MediaObject2 {

    int TYPE_NONE = 0;
    /**
     * 文本消息
     **/
    int TYPE_TEXT = 1;

    /**
     * 图片消息
     **/
    int TYPE_IMAGE = 2;

    /**
     * 网页消息
     **/
    int TYPE_WEBPAGE = 3;

    /**
     * @return 消息类型
     */
    int type();

    /**
     * 检查参数合法性
     */
    boolean checkArgs();

    void serialize(Bundle bundle);

    void deserialize(Bundle bundle);
}
