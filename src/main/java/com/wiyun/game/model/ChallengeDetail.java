/*
 * Combines a challenge type definition and a challenge record read from the same JSON object. Both
 * parts must parse, or the result is null. Participant entries are not read from JSON; they start
 * empty and are added only through addEntry.
 */
package com.wiyun.game.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 挑战的详细信息
 * 
 */
public class ChallengeDetail {

	/**
	 * 解析来自服务端的JSON数据。
	 * 
	 * @param dict
	 * @return 如果包含必须的字段，则返回一个表示消息的{@link ChallengeDetail}对象，否则返回<code>null</code>。
	 */
	public static ChallengeDetail parse(JSONObject dict) {
		ChallengeDetail challenge = null;

		// The definition is parsed first; if it yields null, the challenge is never parsed and
		// null is returned.
		ChallengeDefinition definition = ChallengeDefinition
				.fromDefinitionJsonAlias(dict);
		if (definition != null) {
			// Goes through parseDefault, so the challenge id is read from "id", not
			// "challenge_id".
			Challenge ch = Challenge.parseDefault(dict);
			if (ch != null) {
				challenge = new ChallengeDetail();
				challenge.setDefinition(definition);
				challenge.setChallenge(ch);
			}
		}

		return challenge;
	}

	/**
	 * 获取挑战类型定义
	 */
	public ChallengeDefinition getDefinition() {
		return definition;
	}

	public void setChallenge(Challenge challenge) {
		this.challenge = challenge;
	}

	public void addEntry(ChallengeParticipant entry) {
		entries.add(entry);
	}

	public void setDefinition(ChallengeDefinition definition) {
		this.definition = definition;
	}

	public Challenge getChallenge() {
		return challenge;
	}

	public List<ChallengeParticipant> getEntries() {
		return entries;
	}

	private ChallengeDefinition definition;
	private Challenge challenge;
	/**
	 * Created eagerly so that getEntries never returns null and addEntry needs no null check;
	 * getEntries hands out this same list, so callers' changes affect the object.
	 */
	private List<ChallengeParticipant> entries = new ArrayList<ChallengeParticipant>();
}
