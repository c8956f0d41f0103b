/*
 * Concrete end of the builder chain: its Builder names the element l2Product, creates a
 * Level2Product and fills the string after the int and float layers.
 */
package test.factory;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class Level2Product extends Level1Product {
    private String stringField;

    public String getStringField() {
        return stringField;
    }

    public void setStringField(String s) {
        this.stringField = s;
    }

    @XStreamAlias("l2Product")
    public static class Builder extends Level1Product.Builder<Level2Product> {
        @XStreamAlias("stringField")
        @XStreamAsAttribute
        private String stringField;

        @Override
        protected void doInit() {
        }

        @Override
        protected Level2Product newObject() {
            // The abstract Level0 and Level1 builders define no newObject, so this class supplies
            // the instance they fill.
            return new Level2Product();
        }

        @Override
        protected void doFill(Level2Product t) {
            super.doFill(t);
            if (stringField != null) {
                t.stringField = stringField;
            }
        }
    }
}
