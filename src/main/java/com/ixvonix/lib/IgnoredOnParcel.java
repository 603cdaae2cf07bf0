package com.ixvonix.lib;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@com.ixvonix.lib.Retention(
   value = AnnotationRetention.SOURCE
)
@com.ixvonix.lib.Target(
   allowedTargets = {AnnotationTarget.PROPERTY}
)
@Retention(RetentionPolicy.SOURCE)
@Target({})
public @interface IgnoredOnParcel {
}
