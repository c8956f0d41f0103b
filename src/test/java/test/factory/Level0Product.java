/*
 * Holds an int value and the abstract builder base whose doFill copies an XML-supplied value into
 * the product.
 */
package test.factory;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.factory.XMLBuilder;

public class Level0Product {
    private int intField;

    public int getIntField() {
        return intField;
    }

    public void setIntField(int i) {
        this.intField = i;
    }

    public static abstract class Builder<T extends Level0Product> extends
            XMLBuilder<T> {
        @XStreamAlias("intField")
        @XStreamAsAttribute
        private Integer intField;

        @Override
        protected void doInit() {
        }

        @Override
        protected void doFill(T t) {
            if (intField != null) {
                ((Level0Product) t).intField = intField;
            }
        }


    }
}
