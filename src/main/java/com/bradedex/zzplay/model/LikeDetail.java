/*
 * Adds a liked flag, a play id and a play key to UserInfoData, and builds a cover image address as
 * base/playId/playKey/images/bg/cover.png. For example, playId 5 and key ab give
 * base/5/ab/images/bg/cover.png, and a null playId prints as null.
 */
package com.bradedex.zzplay.model;

import com.bradedex.zzplay.db.bean.UserInfoData;

public final class LikeDetail extends UserInfoData {
	private Boolean liked;
	private Integer playId;
	private String playKey;
	
	private String buildPlayUrl() {
		return String.format("%s/%d/%s",
				"http://data.example/zzplay/zzplay-drama", playId, playKey);
	}

	private String buildCoverUrl() {
		return String.format("%s/images/bg/cover.png", buildPlayUrl());
	}

	public Boolean getLiked() {
		return liked;
	}

	public void setPlayId(Integer playID) {
		this.playId = playID;
	}

	public void setPlayKey(String playKey) {
		this.playKey = playKey;
	}

	public void setLiked(Boolean yes) {
		this.liked = yes;
	}
	
	public String getCoverUrl() {
		return this.buildCoverUrl();
	}

}
