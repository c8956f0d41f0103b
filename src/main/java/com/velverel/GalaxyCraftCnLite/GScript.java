/*
 * A script entry read from a "gscript" XML element, carrying an optional object string and script
 * string under its key.
 */
package com.velverel.GalaxyCraftCnLite;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.stage.Script;

public class GScript extends Script {
	public String object;
	public String script;

	@XStreamAlias("gscript")
	public static class Builder extends Script.Builder<GScript> {
		@XStreamAlias("object")
		@XStreamAsAttribute
		public String object;
		@XStreamAlias("script")
		@XStreamAsAttribute
		public String script;

		@Override
		protected GScript newObject() {
			return new GScript();
		}

		@Override
		protected void doInit() {

		}

		/**
		 * A null attribute leaves the target's field untouched, so only attributes present in the
		 * XML overwrite.
		 */
		@Override
		public void doFill(GScript t) {
			super.doFill(t);
			if (object != null) {
				t.object = object;
			}
			if (script != null) {
				t.script = script;
			}
		}
	}
}
