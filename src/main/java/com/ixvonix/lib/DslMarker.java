package com.ixvonix.lib;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Metadata(k = 1, mv = {1, 1, 15}, bv = {1, 0, 3}, d1 = "\0\n\n\u0002\u0018\u0002\n\u0002\u0010\u001b\n\0\b\u0087\u0002\u0018\u00002\u00020\u0001B\0\u00a8\u0006\u0002", d2 = {"Lkotlin/DslMarker;",
        "", "kotlin-stdlib"})
@MustBeDocumented
@com.ixvonix.lib.Retention(value = AnnotationRetention.BINARY)
@com.ixvonix.lib.Target(allowedTargets = AnnotationTarget.ANNOTATION_CLASS)
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.ANNOTATION_TYPE)
@SinceKotlin(version = "1.1")
public @interface DslMarker {}
