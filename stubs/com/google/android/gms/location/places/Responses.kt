// Stand-in for the old Places API's result buffers (not served): lists behind the real
// play-services DataBuffer classes.
package com.google.android.gms.location.places

import android.graphics.Bitmap
import com.google.android.gms.common.api.DataBufferResponse
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.data.AbstractDataBuffer

open class ListDataBuffer<T> internal constructor(private val items: List<T>) : AbstractDataBuffer<T>(null), Result {
    override fun getCount() = items.size
    override fun get(position: Int) = items[position]
    /**
     * The status is fixed at success in this stub, unlike the real Places result buffers, which
     * report the status the service returned.
     */
    override fun getStatus(): Status = Status.RESULT_SUCCESS
}

class AutocompletePredictionBufferResponse internal constructor(predictions: List<AutocompletePrediction>) :
        DataBufferResponse<AutocompletePrediction, ListDataBuffer<AutocompletePrediction>>(ListDataBuffer(predictions))

class PlaceBufferResponse internal constructor(places: List<Place>) :
        DataBufferResponse<Place, ListDataBuffer<Place>>(ListDataBuffer(places))

interface PlacePhotoMetadata {
    fun freeze(): PlacePhotoMetadata
}

class PlacePhotoMetadataBuffer internal constructor(photos: List<PlacePhotoMetadata>) : ListDataBuffer<PlacePhotoMetadata>(photos)

class PlacePhotoMetadataResponse internal constructor(val photoMetadata: PlacePhotoMetadataBuffer?)

class PlacePhotoResponse internal constructor(val bitmap: Bitmap?)
