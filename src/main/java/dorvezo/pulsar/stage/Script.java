/*
 * An abstract script entry that carries only a key. Its Builder copies the key from the XML
 * attribute when one is present and sets up no defaults in doInit.
 */
package dorvezo.pulsar.stage;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import dorvezo.pulsar.factory.XMLBuilder;

@XStreamAlias("script")
public abstract class Script {
    public String key;

    public static abstract class Builder<T extends Script> extends XMLBuilder<T> {
        @XStreamAlias("key")
        @XStreamAsAttribute
        public String key;

        @Override
        protected void doInit() {

        }

        @Override
        public void doFill(T t) {
            if (key != null)
                t.key = key;
        }
    }
}
