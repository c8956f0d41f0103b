/*
 * A stage that answers object and text lookups from two maps filled from its nested script
 * entries. Sound and music lookups always return null.
 */
package com.velverel.GalaxyCraftCnLite;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorvezo.pulsar.stage.Script;
import dorvezo.pulsar.stage.Stage;

public class GStage extends Stage {
	public Map<String, String> objectMap = new HashMap<String, String>();
	public Map<String, String> scriptMap = new HashMap<String, String>();

	/**
	 * Returns null for a key that no script entry supplied an object for.
	 */
	@Override
	public String createObject(String objectKey) {
		return objectMap.get(objectKey);
	}

	@Override
	public String print(String scriptKey) {
		return scriptMap.get(scriptKey);
	}

	@Override
	public String playSound(String scriptKey) {
		return null;
	}

	@Override
	public String playMusic(String scriptKey) {
		return null;
	}

	@XStreamAlias("gstage")
	public static class Builder extends Stage.Builder<GStage> {
		/**
		 * Child elements are collected straight into this list, with no wrapping element.
		 */
		@XStreamImplicit()
		public List<Script.Builder<?>> scriptBuilders = new ArrayList<Script.Builder<?>>();

		@Override
		protected GStage newObject() {
			return new GStage();
		}

		@Override
		protected void doFill(GStage t) {
			// Each builder is built and cast to GScript, so a builder of any other Script type
			// throws ClassCastException. A key that appears twice keeps its last value, and each
			// map only gets keys whose value is non-null.
			for (int i = 0; i < scriptBuilders.size(); i++) {
				GScript gs = (GScript) scriptBuilders.get(i).build();
				if (gs.object != null) {
					t.objectMap.put(gs.key, gs.object);
				}
				if (gs.script != null) {
					t.scriptMap.put(gs.key, gs.script);
				}
			}
		}

		@Override
		protected void doInit() {

		}
	}
}
