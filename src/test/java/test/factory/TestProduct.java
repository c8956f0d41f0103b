/*
 * Wraps a Level0Product made by a nested builder: the testProduct builder holds an l0Product
 * builder of any Level0 subtype and builds it during its own fill.
 */
package test.factory;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import dorvezo.pulsar.factory.XMLBuilder;

public class TestProduct {
    private Level0Product level0Product;

    public Level0Product getLevel0Product() {
        return level0Product;
    }

    public void setLevel0Product(Level0Product l0) {
        this.level0Product = l0;
    }

    @XStreamAlias("testProduct")
    public static class Builder extends XMLBuilder<TestProduct> {
        @XStreamAlias("l0Product")
        private Level0Product.Builder<?> level0Product;
        @Override
        protected void doInit() {
        }
        @Override
        protected TestProduct newObject() {
            return new TestProduct();
        }

        @Override
        protected void doFill(TestProduct t) {
            // Without an l0Product element, the product's level0Product stays null.
            if(level0Product != null){
                t.level0Product = level0Product.build();
            }
        }

    }
}
