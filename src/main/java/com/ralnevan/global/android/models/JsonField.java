package com.ralnevan.global.android.models;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field or getter whose value is written to JSON under the given key. A key with dots
 * ("evpl.channel") names a member of a nested object. Read by reflection at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface JsonField
{
  String key();
}
