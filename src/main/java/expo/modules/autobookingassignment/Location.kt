/*
 * Expo record holding latitude and longitude, each defaulting to 0.0.
 */
package expo.modules.autobookingassignment

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class Location : Record {
    @Field
    var lat: Double = 0.0

    @Field
    var lng: Double = 0.0
}
