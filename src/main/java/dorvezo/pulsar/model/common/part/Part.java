/*
 * An abstract collision part anchored at a Site; size and hit testing are left to subclasses. Its
 * Builder fills parts from XML: doInit puts in the default site builder when none was given, and
 * doFill builds and sets the site only when a site builder is present.
 */
package dorvezo.pulsar.model.common.part;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import dorvezo.pulsar.factory.XMLBuilder;
import dorvezo.pulsar.model.common.Site;

public abstract class Part {
    protected Site site;

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public abstract float getWidth();

    public abstract float getHeight();
    
	public abstract boolean hitCheck(Part part);

    public static abstract class Builder<T extends Part> extends XMLBuilder<T>{
        @XStreamAlias("site")
        Site.Builder siteBuilder;
        @Override
        public void doFill(T t) {
            if (siteBuilder != null)
                t.setSite(siteBuilder.build());
        }

        @Override
        protected void doInit() {
            if(siteBuilder == null)
                siteBuilder = Site.Builder.getDefault();
        }
    }
}
