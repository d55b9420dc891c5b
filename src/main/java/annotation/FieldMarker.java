package annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marker on a model field; it carries no behaviour.
 */
@Target(ElementType.FIELD)
public @interface FieldMarker {
}
