/*
 * Fills the about tab of a place screen from a Place passed in its arguments: phone, weekly hours,
 * description, atmosphere tags and TV networks, plus a title built from the place name. Data goes
 * from newInstance to onCreate, which reads the parcel into place, and then to onViewCreated,
 * which binds every view once. For today's row it bolds the text and asks updateOpenStatus for an
 * open-now label, using isWithinHours for the time arithmetic and reporting through
 * detailsListener, which onAttach requires the host to provide. Two click targets share
 * hoursExpanded and animate the hours block open or shut.
 */
package tv.dorsalia.rabbletv.view.place

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.firebase.DayHours
import tv.dorsalia.rabbletv.model.firebase.Place
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Holds the same text as the companion's ARG_PLACE_ID, so either name reads the parcel that
 * newInstance writes.
 */
private const val ARG_PLACE_ID = "ARG_PLACE_ID"

class PlaceAboutFragment : Fragment() {
    /**
     * Set only in onCreate from arguments. It stays null when the fragment was built without them,
     * and onViewCreated then attaches the click handlers and binds nothing else.
     */
    private var place: Place? = null
    /**
     * Host activity captured in onAttach. It receives the open-status text and the phone and
     * unclaimed clicks.
     */
    private var detailsListener: PlaceDetailsListener? = null
    /**
     * Shared by both hours click handlers. False means the next click expands aboutHours and true
     * means it collapses it; each click flips the flag after starting its animation, so the first
     * click takes the expand branch.
     */
    private var hoursExpanded = false


    /**
     * Shows one weekday row according to how much of dayHours is filled. With both open and close
     * it shows "open to close". With only open it hides the "to" label and the close time.
     * Anything else, including null dayHours or an empty open string, hides the whole row.
     * Example: open "11:00" with close "" takes the second branch.
     */
    private fun bindHoursRow(layout: LinearLayout, openTime: TextView, toLabel: TextView, closeTime: TextView, dayHours: DayHours?){

        if(dayHours != null && dayHours.open != null && dayHours.open!!.isNotEmpty() && dayHours.close != null && dayHours.close!!.isNotEmpty()){
            layout.visibility = View.VISIBLE
            openTime.visibility = View.VISIBLE
            closeTime.visibility = View.VISIBLE
            toLabel.visibility = View.VISIBLE
            openTime.setText(String.format("%s", dayHours.open))
            closeTime.setText(String.format("%s", dayHours.close))
        } else if(dayHours != null && dayHours.open != null && dayHours.open!!.isNotEmpty()){
            layout.visibility = View.VISIBLE
            openTime.visibility = View.VISIBLE
            closeTime.visibility = View.GONE
            toLabel.visibility = View.GONE
            openTime.setText(String.format("%s", dayHours.open))
        } else {
            layout.visibility = View.GONE
        }
    }

    /**
     * Bolds the label and all three hour views of a row; onViewCreated uses it to mark today's
     * weekday.
     */
    private fun applyBoldTypeface(label: TextView, openTime: TextView, toLabel: TextView, closeTime: TextView){
        label.typeface = Typeface.DEFAULT_BOLD
        openTime.typeface = Typeface.DEFAULT_BOLD
        toLabel.typeface = Typeface.DEFAULT_BOLD
        closeTime.typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Reports the open-now status for one day's hours through detailsListener. onViewCreated calls
     * it twice: first for today with previousDay false, then for yesterday with previousDay true.
     * The yesterday call can only add "Open Now", because it returns silently on unusable hours
     * and never reports closed. So an overnight window from yesterday overrides today's "Closed
     * Now", and swapping the two calls would let today's verdict overwrite it.
     */
    private fun updateOpenStatus(now: Calendar?, dh: DayHours?, tz: TimeZone?, previousDay: Boolean){
        Timber.d("isOpen")
        // without usable hours for this day the open status is unknown
        if(now == null
                || dh == null
                || (dh.closed == null && dh.allday == null && (dh.openTime?.hours == null || dh.closeTime?.hours == null))) {
            // Yesterday's missing hours say nothing about now, so only today's call clears the
            // status with null.
            if(previousDay) return;
            Timber.d("isOpen: ??")
            if(detailsListener == null) return;
            detailsListener?.onSetOpenStatus(null);
            return;
        }
        var open = false

        // allday is checked before closed, so a day flagged both ways counts as open, and either
        // flag decides the result without looking at the times.
        open = if(dh.allday != null && dh.allday!!){
            Timber.d("open all day")
            true
        } else if(dh.closed != null && dh.closed!!)
        {
            Timber.d("closed all day")
            false
        } else {
            // A missing place time zone falls back to the device zone, which makes the location
            // zone and user zone the same.
            val locationZone = tz ?: TimeZone.getDefault()
            Timber.d("check open for user in tz")
            Timber.d("dh: %s", dh)
            val userZone = TimeZone.getDefault()
            // Missing minutes default to 0, so hours 18 with no minutes means 18:00.
            // overlappingNextDay counts only when it is exactly true.
            isWithinHours(locationZone, userZone, dh.openTime!!.hours!!, dh.openTime!!.minutes ?: 0, dh.closeTime!!.hours!!, dh.closeTime!!.minutes ?: 0, dh.overlappingNextDay == true, previousDay)
        }
        if(open){
            Timber.d("isOpen: TRUE")
            detailsListener?.onSetOpenStatus("Open Now")
        } else {
            // Closed is announced only by today's call; a miss on the previous day leaves whatever
            // today's call reported.
            if(!previousDay){
                Timber.d("isOpen: FALSE")
                detailsListener?.onSetOpenStatus("Closed Now")
            }
        }
    }

    /**
     * Builds the open and close instants in the location's time zone, using the user's calendar
     * date, and tests whether the current moment lies between them with both ends inclusive.
     * Calendar is lenient by default, so date - 1 on the 1st or date + 1 on the last day of a
     * month rolls into the neighbouring month. The five-field set call keeps the current seconds
     * and milliseconds on both instants.
     */
    private fun isWithinHours(locationTimeZone: TimeZone, userTimeZone: TimeZone, hourOpen: Int, minOpen: Int, hourClose: Int, minClose: Int, overlapDays: Boolean, previousDay: Boolean) : Boolean {
        val now: Calendar = Calendar.getInstance(userTimeZone)// current moment in the user's time zone
        val year = now.get(Calendar.YEAR)
        val month = now.get(Calendar.MONTH)
        val date = now.get(Calendar.DATE)
        val openCal: Calendar = Calendar.getInstance(locationTimeZone)// get open time
        // For the previous day the opening moves back one date: open 18 with minutes 0 becomes
        // yesterday at 18:00.
        openCal.set(year, month, if(previousDay){
            date - 1
        } else {
            date
        }, hourOpen, minOpen)
        val closeCal: Calendar = Calendar.getInstance(locationTimeZone)// get close time
        // Close date by case: overlapping today closes tomorrow, overlapping yesterday closes
        // today, plain yesterday closes yesterday, and plain today closes today. Example with open
        // 18:00, close 02:00, overlap and previousDay true: the window runs from yesterday 18:00
        // to today 02:00, so 01:30 now is inside and 03:00 is not.
        if(overlapDays && !previousDay){
            closeCal.set(year, month, date + 1, hourClose, minClose)
        }else if(previousDay && overlapDays){
            closeCal.set(year, month, date, hourClose, minClose)
        } else if(previousDay && !overlapDays){
            closeCal.set(year, month, date - 1, hourClose, minClose)
        } else{
            closeCal.set(year, month, date, hourClose, minClose)
        }
        // Example for today with open 12:00, close 18:00 and no overlap: at 17:00 both comparisons
        // hold and the result is true, while at 19:00 the close comparison fails.
        return (now.getTimeInMillis() >= openCal.getTimeInMillis() && now.getTimeInMillis() <= closeCal.getTimeInMillis())
    }

    /**
     * Hides the hours block and its header and clears the open status. onViewCreated calls it when
     * a claimed place lists no hours and for every unclaimed place, so the fragment's view must
     * already exist.
     */
    fun goneHours(){
        val aboutHours = view!!.findViewById<LinearLayout>(R.id.aboutHours)
        aboutHours.visibility = View.GONE
        view!!.findViewById<LinearLayout>(R.id.hoursHeaderContainer).visibility = View.GONE
        detailsListener?.onSetOpenStatus(null)
    }

    /**
     * Throws unless the host implements PlaceDetailsListener, so while attached every
     * detailsListener call has a host to reach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PlaceDetailsListener) {
            detailsListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement PlaceDetailsListener")
        }
    }

    /**
     * Reads the Place parcel stored by newInstance; without arguments, place stays null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            place = it.getParcelable(ARG_PLACE_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_place_about, container, false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Binds all content in one pass. Claimed places get phone, hours and description, and
     * unclaimed ones have those sections hidden. Then the title, tags and networks are filled, and
     * click handlers are attached whether or not place is null.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val p = place

        if(p != null){
            Timber.d("bindPlace: %s", p)
            // if claimed:
            if(p.claimed){
                // Claimed places never show the unclaimed prompt.
                view.findViewById<LinearLayout>(R.id.unclaimed).visibility = View.GONE

                // show phone, if there is one
                if(p.claimedPlace?.phone != null){
                    view.findViewById<LinearLayout>(R.id.phoneContainer).visibility = View.VISIBLE
                    Timber.d("got phone? %s", p.claimedPlace?.phone)
                    // PhoneNumberUtils.formatNumber formats the raw string for display. The click
                    // handler set later on aboutPhone goes through detailsListener and does not
                    // read this text.
                    view.findViewById<TextView>(R.id.aboutPhone).text = PhoneNumberUtils.formatNumber(p.claimedPlace?.phone)
                } else {
                    Timber.d("no phone")
                    view.findViewById<LinearLayout>(R.id.phoneContainer).visibility = View.GONE
                }

                // show hours
                if(p.claimedPlace?.hours != null){// they have SOMETHING listed
                    // Non-null per the check above, but each day field inside may still be null;
                    // bindHoursRow handles that by hiding the row.
                    val hours = p.claimedPlace?.hours!!
                    view.findViewById<LinearLayout>(R.id.hoursHeaderContainer).visibility = View.VISIBLE

                    // SUN
                    bindHoursRow(view.findViewById(R.id.sunCont), view.findViewById(R.id.sunHoursOpen),  view.findViewById(R.id.sunTo), view.findViewById(R.id.sunHoursClose), hours.sun)

                    // MON
                    bindHoursRow(view.findViewById(R.id.monCont), view.findViewById(R.id.monHoursOpen),  view.findViewById(R.id.monTo), view.findViewById(R.id.monHoursClose), hours.mon)

                    // TUE
                    bindHoursRow(view.findViewById(R.id.tueCont), view.findViewById(R.id.tueHoursOpen),  view.findViewById(R.id.tueTo), view.findViewById(R.id.tueHoursClose), hours.tue)

                    // WED
                    bindHoursRow(view.findViewById(R.id.wedCont), view.findViewById(R.id.wedHoursOpen),  view.findViewById(R.id.wedTo), view.findViewById(R.id.wedHoursClose), hours.wed)

                    // THU
                    bindHoursRow(view.findViewById(R.id.thuCont), view.findViewById(R.id.thuHoursOpen),  view.findViewById(R.id.thuTo), view.findViewById(R.id.thuHoursClose), hours.thu)

                    // FRI
                    bindHoursRow(view.findViewById(R.id.friCont), view.findViewById(R.id.friHoursOpen),  view.findViewById(R.id.friTo), view.findViewById(R.id.friHoursClose), hours.fri)

                    // SAT
                    bindHoursRow(view.findViewById(R.id.satCont), view.findViewById(R.id.satHoursOpen),  view.findViewById(R.id.satTo), view.findViewById(R.id.satHoursClose), hours.sat)

                    // mark today
                    val c = Calendar.getInstance()
                    // Today's weekday comes from the device clock and default zone, not from the
                    // place's time zone.
                    val datetime = c.time
                    // "EE" in Locale.ENGLISH yields three-letter names such as "Sun", which
                    // uppercase to the when keys below. Any other text reaches the else branch,
                    // which does nothing.
                    val day = (SimpleDateFormat("EE", Locale.ENGLISH)).format(datetime.time)
                    // A null timeZone lets updateOpenStatus fall back to the device zone.
                    val timeZone = (if(place?.claimedPlace?.timeZone != null) TimeZone.getTimeZone(place?.claimedPlace?.timeZone!!) else null)
                    Timber.d("today: %s", day.toUpperCase())
                    when(day.toUpperCase()) {
                        "SUN" ->{
                            applyBoldTypeface(view.findViewById(R.id.sunLabel), view.findViewById(R.id.sunHoursOpen), view.findViewById(R.id.sunTo), view.findViewById(R.id.sunHoursClose))
                            // Today is checked first, then the previous day (Saturday for Sunday),
                            // so an overnight window from yesterday can still report Open Now.
                            updateOpenStatus(c, hours.sun, timeZone, false)
                            updateOpenStatus(c, hours.sat, timeZone, true)
                        }
                        "MON" ->{
                            applyBoldTypeface(view.findViewById(R.id.monLabel), view.findViewById(R.id.monHoursOpen), view.findViewById(R.id.monTo), view.findViewById(R.id.monHoursClose))
                            updateOpenStatus(c, hours.mon, timeZone, false)
                            updateOpenStatus(c, hours.sun, timeZone, true)
                        }
                        "TUE" ->{
                            applyBoldTypeface(view.findViewById(R.id.tueLabel), view.findViewById(R.id.tueHoursOpen), view.findViewById(R.id.tueTo), view.findViewById(R.id.tueHoursClose))
                            updateOpenStatus(c, hours.tue, timeZone, false)
                            updateOpenStatus(c, hours.mon, timeZone, true)
                        }
                        "WED" ->{
                            applyBoldTypeface(view.findViewById(R.id.wedLabel), view.findViewById(R.id.wedHoursOpen), view.findViewById(R.id.wedTo), view.findViewById(R.id.wedHoursClose))
                            updateOpenStatus(c, hours.wed, timeZone, false)
                            updateOpenStatus(c, hours.tue, timeZone, true)
                        }
                        "THU" ->{
                            applyBoldTypeface(view.findViewById(R.id.thuLabel), view.findViewById(R.id.thuHoursOpen), view.findViewById(R.id.thuTo), view.findViewById(R.id.thuHoursClose))
                            updateOpenStatus(c, hours.thu, timeZone, false)
                            updateOpenStatus(c, hours.wed, timeZone, true)
                        }
                        "FRI" ->{
                            applyBoldTypeface(view.findViewById(R.id.friLabel), view.findViewById(R.id.friHoursOpen), view.findViewById(R.id.friTo), view.findViewById(R.id.friHoursClose))
                            updateOpenStatus(c, hours.fri, timeZone, false)
                            updateOpenStatus(c, hours.thu, timeZone, true)
                        }
                        "SAT" ->{
                            applyBoldTypeface(view.findViewById(R.id.satLabel), view.findViewById(R.id.satHoursOpen), view.findViewById(R.id.satTo), view.findViewById(R.id.satHoursClose))
                            updateOpenStatus(c, hours.sat, timeZone, false)
                            updateOpenStatus(c, hours.fri, timeZone, true)
                        }
                        else -> {
                        }
                    }
                } else {//no hours listed, hide hours
                    goneHours()
                }

                // show description
                if(p.claimedPlace?.description != null){
                    view.findViewById<TextView>(R.id.aboutDescription).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.aboutDescription).text = p.claimedPlace?.description
                }else{
                    view.findViewById<TextView>(R.id.aboutDescription).visibility = View.GONE
                }
            } else {
                // Unclaimed places hide the about container, the unclaimed prompt, the hours and
                // the description. goneHours also clears the open status.
                view.findViewById<LinearLayout>(R.id.aboutContainer).visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.unclaimed).visibility = View.GONE
                goneHours()
                view.findViewById<TextView>(R.id.aboutDescription).visibility = View.GONE
            }
            // set about section
            view.findViewById<TextView>(R.id.aboutSectionTitle).text = String.format(getString(R.string.about_place), p.name)
            // if the Place has Atmosphere tags and/or TV Package names, show them, otherwise make the views invisible and collapse them
            if(p.claimedPlace != null) {
                // Tags fill two columns: the first 13 go to Atmosphere1 and the rest to
                // Atmosphere2, each as a line appended after the text the view already holds. With
                // 15 tags, Atmosphere1 gets 13 lines and Atmosphere2 gets 2. When claimedPlace is
                // null, neither holder is touched.
                if(p.claimedPlace!!.tags != null){
                    val atmosphereHolder: RelativeLayout? = view.findViewById(R.id.Atmosphere_Holder)
                    // findViewById returns null when the layout lacks this holder, so it is
                    // checked before use.
                    if(atmosphereHolder != null) {
                        atmosphereHolder.visibility = View.VISIBLE
                    }
                    var i = 0
                    for (tag in p.claimedPlace!!.tags!!) {
                        // i counts only the lines placed in the first column and stops at 13, so
                        // every later tag goes to the second column.
                        if (i < 13) {
                            view.findViewById<TextView>(R.id.Atmosphere1).text =
                                String.format("%s%s\n", view.findViewById<TextView>(R.id.Atmosphere1).text, tag.display())
                            i++
                        } else {
                            view.findViewById<TextView>(R.id.Atmosphere2).text = String.format("%s%s\n", view.findViewById<TextView>(R.id.Atmosphere2).text, tag.display())
                        }
                    }
                }else{
                    val atmosphereHolder: RelativeLayout? = view.findViewById(R.id.Atmosphere_Holder)
                    if(atmosphereHolder != null) {
                        atmosphereHolder.visibility = View.GONE
                    }
                }
                // Networks use the same 13-line split between TVPackage1 and TVPackage2.
                if(p.claimedPlace!!.tvNetworks != null){
                    val packageHolder: RelativeLayout? = view.findViewById(R.id.TV_Package_Holder)
                    if(packageHolder != null) {
                        packageHolder.visibility = View.VISIBLE
                    }
                    var i = 0
                    for (pkg in p.claimedPlace!!.tvNetworks!!) {
                        if (i < 13) {
                            view.findViewById<TextView>(R.id.TVPackage1).text =
                                String.format("%s%s\n", view.findViewById<TextView>(R.id.TVPackage1).text, pkg.display())
                            i++
                        } else {
                            view.findViewById<TextView>(R.id.TVPackage2).text = String.format("%s%s\n", view.findViewById<TextView>(R.id.TVPackage2).text, pkg.display())
                        }
                    }
                } else {
                    val packageHolder: RelativeLayout? = view.findViewById(R.id.TV_Package_Holder)
                    if(packageHolder != null) {
                        packageHolder.visibility = View.GONE
                    }
                }
            }
        }

        // set up hours expand animation
        view.findViewById<TextView>(R.id.hoursLabel).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
            if(hoursExpanded){
                val v = view.findViewById<LinearLayout>(R.id.aboutHours)
                // original height of the view
                val initialHeight = v.getMeasuredHeight()
                val a = object: Animation() {
                    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // On the final frame the block is hidden rather than left at height 0, so it drops
                // out of the layout.
                if (interpolatedTime == 1f) {
                    v.setVisibility(View.GONE)
                } else {
                    v.getLayoutParams().height =
                        initialHeight - (initialHeight * interpolatedTime).toInt()
                    v.requestLayout()
                }
            }

                    override fun willChangeBounds(): Boolean {
                        return true
                    }
                }

                // Duration is 4 ms per dp of height: a 400 px block at density 2 is 200 dp and
                // animates for 800 ms.
                a.duration = (initialHeight * 4 / v.context.resources.displayMetrics.density).toLong()
                v.startAnimation(a)
                // The carat follows the state: right after collapsing, down after expanding.
                view.findViewById<ImageView>(R.id.expandHours).background = resources.getDrawable(R.drawable.ic_right_carat)
            }else{
                val v = view.findViewById<LinearLayout>(R.id.aboutHours)
                Timber.d("show hours.")
                v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val targetHeight = v.measuredHeight

                // Starts at height 1 so the block looks closed when it turns visible, then grows
                // toward targetHeight.
                v.layoutParams.height = 1
                v.visibility = View.VISIBLE
                val a = object: Animation() {
                    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                v.layoutParams.height =
                    if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
                v.requestLayout()
            }

                    override fun willChangeBounds(): Boolean {
                        return true
                    }
                }
                // 4 ms per dp of height
                a.duration = (targetHeight * 4 / v.context.resources.displayMetrics.density).toLong()
                v.startAnimation(a)
                view.findViewById<ImageView>(R.id.expandHours).background = resources.getDrawable(R.drawable.ic_down_carat)
            }
            // Flipped after the animation has started, so the next tap runs the opposite branch.
            hoursExpanded = !hoursExpanded
        }
        })

        // The header container runs the same toggle as hoursLabel and shares hoursExpanded, so
        // either target keeps the state and the carat in step.
        view.findViewById<LinearLayout>(R.id.hoursHeaderContainer).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                if(hoursExpanded){
                    val v = view.findViewById<LinearLayout>(R.id.aboutHours)
                    // original height of the view
                    val initialHeight = v.getMeasuredHeight()
                    val a = object: Animation() {
                        override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                            if (interpolatedTime == 1f) {
                                v.setVisibility(View.GONE)
                            } else {
                                v.getLayoutParams().height =
                                    initialHeight - (initialHeight * interpolatedTime).toInt()
                                v.requestLayout()
                            }
                        }

                        override fun willChangeBounds(): Boolean {
                            return true
                        }
                    }

                    a.duration = (initialHeight * 4 / v.context.resources.displayMetrics.density).toLong()
                    v.startAnimation(a)
                    view.findViewById<ImageView>(R.id.expandHours).background = resources.getDrawable(R.drawable.ic_right_carat)
                }else{
                    val v = view.findViewById<LinearLayout>(R.id.aboutHours)
                    Timber.d("show hours.")
                    v.measure(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    val targetHeight = v.measuredHeight

                    v.layoutParams.height = 1
                    v.visibility = View.VISIBLE
                    val a = object : Animation() {
                        override fun applyTransformation(
                            interpolatedTime: Float,
                            t: Transformation
                        ) {
                            v.layoutParams.height =
                                if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
                            v.requestLayout()
                        }

                        override fun willChangeBounds(): Boolean {
                            return true
                        }
                    }
                    // 4 ms per dp of height
                    a.duration =
                        (targetHeight * 4 / v.context.resources.displayMetrics.density).toLong()
                    v.startAnimation(a)
                    view.findViewById<ImageView>(R.id.expandHours).background = resources.getDrawable(R.drawable.ic_down_carat)
                }
                hoursExpanded = !hoursExpanded
            }
        })

        // set up links
        view.findViewById<TextView>(R.id.aboutPhone).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                detailsListener?.onCallBusinessClicked()
            }
        })
        // findViewById returns null when the layout has no aboutZeroLink, so the handler is only
        // attached where the link exists.
        if(view.findViewById<TextView>(R.id.aboutZeroLink) != null){
            view.findViewById<TextView>(R.id.aboutZeroLink).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    detailsListener?.onUnclaimedClicked()
                }
            })
        }
    }

    /**
     * newInstance stores the place in the fragment's arguments, which onCreate reads back. This
     * also works when the framework recreates the fragment from those arguments.
     */
    companion object {
        private const val ARG_PLACE_ID = "ARG_PLACE_ID"

        fun newInstance(place: Place) = PlaceAboutFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_PLACE_ID, place)
            }
        }
    }
}
