package rating;

/**
 * The store whose page the rate dialog opens.
 */
public enum StoreType {
    GOOGLEPLAY,
    AMAZON
}
