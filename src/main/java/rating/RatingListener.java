package rating;

/**
 * Implemented by an activity that wants to hear about the rate dialog.
 */
public interface RatingListener {
}
