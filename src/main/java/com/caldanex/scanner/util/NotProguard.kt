package com.caldanex.scanner.util

/**
 * Marks a class whose members are found by name at run time (e.g. the bridge's handlers, looked up
 * by reflection), so the shrinker must keep and not rename them.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD, AnnotationTarget.CONSTRUCTOR)
annotation class NotProguard
