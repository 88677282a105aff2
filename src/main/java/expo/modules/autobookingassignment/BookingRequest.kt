/*
 * Holds one booking request as an Expo record, with nested service details; fields left unset keep
 * the defaults shown here.
 */
package expo.modules.autobookingassignment

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class BookingRequest : Record {
    @Field
    var type: String? = null

    @Field
    var instanceId: Int = 0

    @Field
    var acceptanceTimeMs: Int = 0

    @Field
    var showRejectOption: Boolean = false

    @Field
    var bookingId: Int = 0

    @Field
    var serviceDetails: ServiceDetails = ServiceDetails()
}
