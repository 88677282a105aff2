/*
 * Expo record pairing an instance id with a partner response string.
 */
package expo.modules.autobookingassignment

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class BookingResponse : Record {
    @Field
    var instanceId: Int = 0

    @Field
    var partnerResponse: String = ""
}
