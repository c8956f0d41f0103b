/*
 * Checks that builders fetched by name from XML definitions under one resource path produce
 * products with the expected field values. setUp creates two factories on the same path, each with
 * one builder class registered, and runTest then calls four private checks in turn.
 */
package test.factory;

import android.test.AndroidTestCase;

import dorvezo.pulsar.factory.XMLFactory;

public class FactoryTest extends AndroidTestCase {
    private XMLFactory<Level2Product.Builder> testFactory;
    private XMLFactory<TestProduct.Builder> testProductFactory;

    @Override
    protected void setUp() throws Exception {
        testFactory = new XMLFactory<Level2Product.Builder>("/test/factory/xml");
        testFactory.register(Level2Product.Builder.class);
        testProductFactory = new XMLFactory<TestProduct.Builder>("/test/factory/xml");
        testProductFactory.register(TestProduct.Builder.class);

    }

    /**
     * Overriding runTest runs all four checks as a single test, so the first failing assertion
     * stops the remaining ones.
     */
    @Override
    protected void runTest() throws Throwable {
        levelBuildTest();
        linkBuildTest();
        linkOverrideTest();
        subClassTest();
    }
    
    private void subClassTest(){
        TestProduct product = testProductFactory.getBuilder("testProduct").build();
        assertEquals(product.getLevel0Product().getIntField(), 16);
    }

    private void linkOverrideTest() {
        Level2Product l2 = testFactory.getBuilder("linkOverrideL2").build();
        assertEquals(l2.getIntField(), 16);
        // Floats are compared with a tolerance of 0.1, so any value from 1.45 to 1.65 passes.
        assertEquals(l2.getFloatField(), 1.55F, 0.1F);
        // Only this definition expects "YYY"; the other two Level2 checks expect "XXX".
        assertEquals(l2.getStringField(), "YYY");
    }

    private void linkBuildTest() {
        Level2Product l2 = testFactory.getBuilder("linkL2").build();
        assertEquals(l2.getIntField(), 16);
        assertEquals(l2.getFloatField(), 1.55F, 0.1F);
        assertEquals(l2.getStringField(), "XXX");
    }

    private void levelBuildTest() {
        Level2Product l2 = testFactory.getBuilder("l2").build();
        assertEquals(l2.getIntField(), 16);
        assertEquals(l2.getFloatField(), 1.55F, 0.1F);
        assertEquals(l2.getStringField(), "XXX");
    }
}
