/*
 * Expo record of polling settings; intervalMs defaults to 7000 and both shift times may be null.
 */
package expo.modules.autobookingassignment

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class PollingConfig : Record {
    @Field
    var baseUrl: String = ""

    @Field
    var authToken: String = ""

    @Field
    var intervalMs: Int = 7000

    @Field
    var shiftStartTime: String? = null

    @Field
    var shiftEndTime: String? = null
}
