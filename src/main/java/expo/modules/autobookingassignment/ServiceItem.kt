/*
 * Expo record for one item line: name, integer quantity, unit and image strings.
 */
package expo.modules.autobookingassignment

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ServiceItem : Record {
    @Field
    var name: String = ""

    @Field
    var quantity: Int = 0

    @Field
    var unit: String = ""

    @Field
    var image: String = ""
}
