package com.ixvonix.lib;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@com.ixvonix.lib.Retention(
   value = AnnotationRetention.BINARY
)
@com.ixvonix.lib.Target(
   allowedTargets = {AnnotationTarget.TYPE}
)
@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface RawValue {
}
