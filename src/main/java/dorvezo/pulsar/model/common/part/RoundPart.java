/*
 * A circular part centered on its site. Its width and height are both the diameter, and hit tests
 * go to the shared manager. The builder writes the radius field straight from the XML attribute,
 * so a part with no radius attribute keeps radius 0.
 */
package dorvezo.pulsar.model.common.part;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class RoundPart extends Part {
    private float radius;

    public RoundPart() {}

    public RoundPart(float radius) {
        this.radius = radius;
    }

    @Override
    public boolean hitCheck(Part part){
    	return HitCheckManager.hitCheck(this, part);
    }
    
    @Override
    public float getWidth() {
        // The bounding width is the diameter; radius 5 gives 10.
        return radius*2;
    }

    public float getHeight() {
        return radius*2;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @XStreamAlias("roundPart")
    public static class Builder extends Part.Builder<RoundPart> {
        @XStreamAlias("radius")
        @XStreamAsAttribute
        private Float radius;

        @Override
        public void doFill(RoundPart t) {
            super.doFill(t);
            if (radius != null)
                t.radius = radius ;
        }

        @Override
        protected RoundPart newObject() {
            return new RoundPart();
        }
    }
}
