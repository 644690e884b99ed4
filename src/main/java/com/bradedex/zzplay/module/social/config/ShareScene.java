/*
 * Names the places a share can be sent and maps each one to the platform that handles it.
 */
package com.bradedex.zzplay.module.social.config;

/**
 * 分享的发送场景.
 */
public enum ShareScene
{
	QQ_MESSAGE,
	QQ_ZONE,
	WECHAT_MESSAGE,
	WECHAT_MOMENTS,
	WEIBO_MESSAGE;

	public Platform getPlatform() {
		switch (this) {
			case QQ_MESSAGE:
			case QQ_ZONE:
				return Platform.QQ;
			case WECHAT_MESSAGE:
			case WECHAT_MOMENTS:
				return Platform.WECHAT;
			case WEIBO_MESSAGE:
				return Platform.WEIBO;
		}

		// Not reached by any of the five constants above; WECHAT is the fallback.
		return Platform.WECHAT;
	}
}
