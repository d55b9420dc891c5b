package event;

/**
 * Product details an event may carry.
 */
public abstract class ProductData {
}
