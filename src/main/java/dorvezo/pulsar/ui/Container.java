package dorvezo.pulsar.ui;

/**
 * This is a placeholder for any UIItems should be organized in.
 */
public class Container extends UIItem {
}
