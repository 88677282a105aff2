// Stand-in for the Expo modules runtime's records: a Record is filled from a JS object through its
// @Field properties, and reaches JS as an object again (see expo.modules.kotlin.ModuleHolder).
package expo.modules.kotlin.records

interface Record

/** Marks a record property; key is the JS key when it differs from the property name. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
