/*
 * Runtime-retained annotation for method and constructor parameters, holding one required string
 * that reflective code can read.
 */
package com.ellerel.pacs.gateway.sdk.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigValue {

    String value();

}
