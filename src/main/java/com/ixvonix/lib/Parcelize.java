package com.ixvonix.lib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@com.ixvonix.lib.Retention(
        value = AnnotationRetention.BINARY
)
@com.ixvonix.lib.Target(
        allowedTargets = {AnnotationTarget.CLASS}
)
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Parcelize {
}
