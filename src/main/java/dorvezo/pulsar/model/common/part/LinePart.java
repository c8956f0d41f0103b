/*
 * A straight segment part that starts at the part's site. Its end is a child Site placed at x =
 * length with the start site as parent, so global coordinates for it are resolved through that
 * parent. Width and height are the length projected onto the axes by the site's angle. Setting the
 * site or the length rebuilds the end point.
 */
package dorvezo.pulsar.model.common.part;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.common.MathLib;
import dorvezo.pulsar.model.common.Site;

public class LinePart extends Part {
    private Site endPoint;
    private float length;

    public boolean hitCheck(Part part){
        return HitCheckManager.hitCheck(this, part);
    }

    public float getWidth() {
        // The cosine, and the sine in getHeight, can be negative, so width and height here are
        // signed projections, not sizes.
        return length* MathLib.cos(site.getAngle());
    }

    public float getHeight() {
        return length*MathLib.sin(site.getAngle());
    }

    public float getAngle() {
        return site.getAngle();
    }

    public void setLength(float length) {
        this.length = length;
        // The end point's x depends on the length, so it is rebuilt at once.
        initEndPoint();
    }

    public void setAngle(float angle) {
        site.setAngle(angle);
    }

    @Override
    public void setSite(Site site) {
        super.setSite(site);
        initEndPoint();
    }

    public Site getEndPoint() {
        if (endPoint == null)
            initEndPoint();
        return endPoint;
    }

    private void initEndPoint() {
        // A new Site is made on each call, so an end point fetched earlier keeps the old values.
        // Set before any site, the parent is null.
        endPoint = new Site();
        endPoint.setParent(site);
        endPoint.setX(length);
    }

    @XStreamAlias("linePart")
    public static class Builder extends Part.Builder<LinePart> {
        @XStreamAlias("length")
        @XStreamAsAttribute
        public Float length;

        @Override
        public void doFill(LinePart t) {
            super.doFill(t);
            // This runs after super.doFill has set the site, so the end point is rebuilt against
            // the final site with the final length.
            if (length != null)
                t.setLength(length);
        }

        @Override
        protected LinePart newObject() {
            return new LinePart();
        }
    }
}
