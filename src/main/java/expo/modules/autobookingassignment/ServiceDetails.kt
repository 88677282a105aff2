/*
 * Expo record nesting a Location and a ServiceItem list, empty by default, beside name and address
 * strings.
 */
package expo.modules.autobookingassignment

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ServiceDetails : Record {
    @Field
    var name: String = ""

    @Field
    var address: String = ""

    @Field
    var location: Location = Location()

    @Field
    var items: List<ServiceItem> = emptyList()
}
