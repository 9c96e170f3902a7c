// Stand-in for the unavailable Aibolit library: marks a field to be filled with the view whose id is value().
package com.danikula.aibolit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated field receives {@code findViewById(value())} when
 * {@link com.danikula.aibolit.Aibolit} injects its holder.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
    /**
     * The id of the view to inject.
     */
    int value();
}
