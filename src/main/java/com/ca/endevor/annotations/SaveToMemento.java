package com.ca.endevor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field (or a whole class) whose values are written to and read back from the plug-in's
 * memento. Read by reflection, so it is retained at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.TYPE })
public @interface SaveToMemento
{
}
