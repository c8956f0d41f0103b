/*
 * An abstract set of stage actions, each taking a key and returning a String, with a Builder that
 * adds nothing to XMLBuilder.
 */
package dorvezo.pulsar.stage;

import dorvezo.pulsar.factory.XMLBuilder;

public abstract class Stage {
    public abstract String createObject(String key);

    public abstract String playSound(String key);

    public abstract String playMusic(String key);

    public abstract String print(String key);

    public static abstract class Builder<T extends Stage> extends XMLBuilder<T> {

    }
}
