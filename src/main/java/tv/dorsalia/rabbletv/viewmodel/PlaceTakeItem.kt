/*
 * Binds one take at a place into a list row. A tip shows its comment and a like shows a formatted
 * liked message; both show the fan's photo and name plus day, date and time labels. The day label
 * compares the take's creation time with a calendar captured when the holder was built and with
 * the day before it. bind sets the tip image visibility from hasPhoto, while bindPhoto, called
 * separately, loads an image through Fresco or hides the view; whichever of the two runs last
 * decides whether the image shows.
 */
package tv.dorsalia.rabbletv.viewmodel

import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.util.Calendar
import timber.log.Timber
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.Take

/**
 * A ViewHolder for place takes
 */
class PlaceTakeItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val tipImage: SimpleDraweeView? =
            itemView.findViewById(R.id.placeTipImage)
    private val tipComment: TextView? =
            itemView.findViewById(R.id.placeTipComment)
    private val fanPhoto: SimpleDraweeView? =
            itemView.findViewById(R.id.placeTakeFanPhoto)
    private val fanName: TextView? =
            itemView.findViewById(R.id.placeTakeFanName)
    private val likedText: TextView? =
            itemView.findViewById(R.id.placeTakeLiked)
    private val dayText: TextView? =
            itemView.findViewById(R.id.takeDay)
    private val dateText: TextView? =
            itemView.findViewById(R.id.takeDate)
    private val timeText: TextView? =
            itemView.findViewById(R.id.takeTime)
    /**
     * Captured once at construction and never updated, so Today and Yesterday are measured from
     * when this holder was created, not from each bind.
     */
    private val calendar = Calendar.getInstance()

    fun bind(take: Take?) {
        // A take that is null or neither a tip nor a like keeps the visibility left by this
        // holder's previous bind.
        if (take != null && take.isTip) {
            tipImage?.visibility= View.VISIBLE
            tipComment?.visibility = View.VISIBLE
            likedText?.visibility = View.GONE

            tipComment?.text = take.comment
        }
        else if (take != null && take.isLike) {
            tipImage?.visibility = View.GONE
            tipComment?.visibility = View.GONE
            likedText?.visibility = View.VISIBLE

            // The string resource is a format pattern filled with the place name; with no context
            // the text becomes null.
            likedText?.text = itemView.context?.getString(R.string.liked_place)?.let { string ->
                String.format(string, take.place?.name)
            }
        }

        fanPhoto?.setImageURI(take?.fan?.imageUrl)
        fanName?.text = take?.fan?.displayName

        val takeTime = Calendar.getInstance()
        // With no creation date, takeTime keeps the current time, and the take is labelled with
        // it.
        take?.created?.let { takeTime.timeInMillis = it.time }

        // the day before the reference date, across month and year boundaries
        val yesterday = calendar.clone() as Calendar
        yesterday.add(Calendar.DAY_OF_YEAR, -1)

        if (calendar.get(Calendar.YEAR) == takeTime.get(Calendar.YEAR) &&
                calendar.get(Calendar.DAY_OF_YEAR) == takeTime.get(Calendar.DAY_OF_YEAR)) {
            dayText?.text = itemView.context?.getString(R.string.today)
        } else if (yesterday.get(Calendar.YEAR) == takeTime.get(Calendar.YEAR) &&
                yesterday.get(Calendar.DAY_OF_YEAR) == takeTime.get(Calendar.DAY_OF_YEAR)) {
            dayText?.text = itemView.context?.getString(R.string.yesterday)
        } else {
            // Older takes show the abbreviated weekday name for the current locale.
            dayText?.text = DateFormat.format("EEE", takeTime).toString()
        }

        dateText?.text = DateFormat.format("MMM dd", takeTime).toString()
        timeText?.text = DateFormat.format("hh:mm a", takeTime).toString()
        // Runs after the tip/like branch, so hasPhoto alone decides image visibility, hiding the
        // image even for a tip without a photo.
        if (take?.hasPhoto != null && take.hasPhoto!!) {
            tipImage?.visibility = View.VISIBLE
        } else {
            tipImage?.visibility = View.GONE
        }
    }

    fun bindPhoto(url: String) {
        // An empty url hides the image view instead of loading anything.
        if (!TextUtils.isEmpty(url)) {
            Timber.d("Setting tip image. ***")
            // autoRotate turns the decoded image according to its orientation metadata.
            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                    .setRotationOptions(RotationOptions.autoRotate())
                    .build()

            tipImage?.controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).build()
            tipImage?.setImageURI(url)
            tipImage?.visibility = View.VISIBLE
        } else {
            tipImage?.visibility = View.GONE
        }
    }
}
