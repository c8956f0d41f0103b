/*
 * Adds a float field and a builder layer that fills it after the Level0 layer, keeping the type
 * parameter open for further subclasses.
 */
package test.factory;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class Level1Product extends Level0Product {
    private float floatField;

    public float getFloatField() {
        return floatField;
    }

    public void setFloatField(float f) {
        this.floatField = f;
    }

    public static abstract class Builder<T extends Level1Product> extends
            Level0Product.Builder<T> {
        @XStreamAlias("floatField")
        @XStreamAsAttribute
        private Float floatField;

        @Override
        protected void doInit() {
        }

        @Override
        protected void doFill(T t) {
            // Parent fields are filled first; a null floatField leaves the product's float at
            // 0.0f.
            super.doFill(t);
            if (floatField != null) {
                ((Level1Product) t).floatField = floatField;
            }
        }
    }
}
