/*
 * Callbacks for one share attempt, each given the scene it was started for; QqPlatform calls
 * onShareStart first.
 */
package com.bradedex.zzplay.module.social.model.share;

import com.bradedex.zzplay.module.social.config.ShareScene;

/**
 * 分享结果监听
 */

public interface ShareListener {

    void onShareStart(ShareScene scene);

    void onShareSuccess(ShareScene scene);

    void onShareError(ShareScene scene, Throwable throwable);

    void onShareCancel(ShareScene scene);

}
