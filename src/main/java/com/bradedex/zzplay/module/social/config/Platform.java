/*
 * Lists the three third-party platforms that login and sharing can target.
 */
package com.bradedex.zzplay.module.social.config;

/**
 * 第三方登录带有的具体的平台
 */
public enum Platform
{
	QQ, WECHAT, WEIBO;
}
