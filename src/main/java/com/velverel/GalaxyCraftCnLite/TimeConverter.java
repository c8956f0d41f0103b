/*
 * Formats leaderboard scores: values up to 12 unchanged, larger as minutes and seconds at 33 units
 * per second, so 2013 becomes 1分1秒.
 */
package com.velverel.GalaxyCraftCnLite;

import com.wiyun.game.WiGame;

public class TimeConverter implements WiGame.ScoreConverter {

	@Override
	public String scoreToString(int score) {
		String s="";
		if(score<=12){
			s=score+"";
		}else{
			s=(score/1980)+"分"+(score/33)%60+"秒";
		}
		return s;
	}

}
