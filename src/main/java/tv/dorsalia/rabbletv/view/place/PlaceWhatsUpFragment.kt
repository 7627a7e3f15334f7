/*
 * Builds the place's "what's up" list for today and the next six days, mixing the place's daily
 * specials with its events. onViewCreated computes seven weekday names and turns each special
 * found under one of them into a BindEventandSpecial tagged with its day offset 0 to 6. It then
 * opens a snapshot listener on events from the start of today to seven days later, tags each event
 * by matching its weekday name, regroups all items by offset and hands the result to EventsAdapter
 * with the host listener. With no events, it shows the specials alone or a zero state. The
 * registration is kept so onDestroy can stop updates.
 */
package tv.dorsalia.rabbletv.view.place

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

import java.util.Calendar
import java.util.Locale

import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.fragment_place_whats_up.*

import timber.log.Timber

import tv.dorsalia.rabbletv.R
import tv.dorsalia.rabbletv.model.BindEventandSpecial
import tv.dorsalia.rabbletv.model.firebase.Event
import tv.dorsalia.rabbletv.model.firebase.Place

/**
 * Argument keys shared by newInstance, which writes them, and onCreate, which reads them.
 */
private const val ARG_PLACE = "ARG_PLACE"
private const val ARG_PLACE_ID = "ARG_PLACE_ID"
private const val ARG_TODAY_SPECIAL = "ARG_TODAY_SPECIAL"

class PlaceWhatsUpFragment : Fragment() {
    companion object {
        @JvmStatic
        fun newInstance(placeId: String, todaysSpecial: String?, place: Place): PlaceWhatsUpFragment {
            return PlaceWhatsUpFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PLACE_ID, placeId)
                    putString(ARG_TODAY_SPECIAL, todaysSpecial)
                    putParcelable(ARG_PLACE, place)
                }
            }
        }
    }

    /**
     * db and auth are set in onCreate; the events query below gets its own FirebaseFirestore
     * instance.
     */
    lateinit var db: FirebaseFirestore
    lateinit var auth: FirebaseAuth
    /**
     * Assigned in onCreate only when arguments exist. Reading it in onViewCreated without them
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var placeId: String
    private var place: Place? = null
    private var todaySpecial: String? = null
    /**
     * Holds the events snapshot listener so that onDestroy can remove it.
     */
    private var eventsRegistration: ListenerRegistration? = null
    private var listener: PlaceDetailsListener? = null
    /**
     * Set when any special falls within the seven days. When no events arrive, it decides between
     * the zero state and a list of specials only.
     */
    private var hasSpecial: Boolean = false

    /**
     * Throws unless the host implements PlaceDetailsListener; the adapter and the zero-state link
     * report through it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is PlaceDetailsListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement PlaceDetailsListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        auth = FirebaseAuth.getInstance()
        db = FirebaseFirestore.getInstance()

        arguments?.let {
            placeId = it.getString(ARG_PLACE_ID)
            place = it.getParcelable(ARG_PLACE)
            todaySpecial = it.getString(ARG_TODAY_SPECIAL)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_place_whats_up, container, false)
    }

    override fun onDestroy() {
        eventsRegistration?.remove()

        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The daily special view is hidden at the start of binding.
        dailySpecial?.visibility = View.GONE

        // Lower bound of the query: today at 00:00:01 in the device zone. At 20:45 on a Tuesday,
        // this is Tuesday 00:00:01.
        val zeroCalendar = Calendar.getInstance()
        zeroCalendar.set(Calendar.HOUR_OF_DAY, 0)
        zeroCalendar.set(Calendar.MINUTE, 0)
        zeroCalendar.set(Calendar.SECOND, 1)
        zeroCalendar.set(Calendar.MILLISECOND, 0)

        // Upper bound: the same time seven days later, so the range covers today through the first
        // second of the same weekday next week.
        val zeroCalendar2 = Calendar.getInstance()
        zeroCalendar2.set(Calendar.HOUR_OF_DAY, 0)
        zeroCalendar2.set(Calendar.MINUTE, 0)
        zeroCalendar2.set(Calendar.SECOND, 1)
        zeroCalendar2.set(Calendar.MILLISECOND, 0)
        zeroCalendar2.add(Calendar.DAY_OF_YEAR, 7)

        // Adding to DAY_OF_WEEK moves the date by that many days, so tomorrow through tomorrow6
        // are the next six dates.
        val tomorrow = Calendar.getInstance()
        tomorrow.add(Calendar.DAY_OF_WEEK, 1)

        val tomorrow2 = Calendar.getInstance()
        tomorrow2.add(Calendar.DAY_OF_WEEK, 2)

        val tomorrow3 = Calendar.getInstance()
        tomorrow3.add(Calendar.DAY_OF_WEEK, 3)

        val tomorrow4 = Calendar.getInstance()
        tomorrow4.add(Calendar.DAY_OF_WEEK, 4)

        val tomorrow5 = Calendar.getInstance()
        tomorrow5.add(Calendar.DAY_OF_WEEK, 5)

        val tomorrow6 = Calendar.getInstance()
        tomorrow6.add(Calendar.DAY_OF_WEEK, 6)

        // Adding 0 leaves now at the current moment.
        val now = Calendar.getInstance()
        now.add(Calendar.DAY_OF_WEEK, 0)

        // Weekday names in the device locale, lowercased; on an English device Friday gives
        // "friday". They serve both as keys into specials and as the match for each event's
        // weekday, so the specials map must use the same names for a lookup to hit.
        val day = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toLowerCase()
        val nextDay = tomorrow.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toLowerCase()
        val nextDay2 = tomorrow2.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toLowerCase()
        val nextDay3 = tomorrow3.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toLowerCase()
        val nextDay4 = tomorrow4.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toLowerCase()
        val nextDay5 = tomorrow5.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toLowerCase()
        val nextDay6 = tomorrow6.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toLowerCase()

        // Both lists are captured by the snapshot callback below, which appends to them.
        val events: MutableList<Event> = mutableListOf()
        val items: MutableList<BindEventandSpecial> = mutableListOf()
        // Each special found becomes an item with no event and a value equal to its day offset:
        // today's is 0, tomorrow's is 1, and so on up to 6.
        if (place?.claimedPlace?.specials?.get(day) != null) {
            val item = BindEventandSpecial()
            item.event = null
            item.special = place!!.claimedPlace?.specials?.get(day)
            item.value = 0
            items.add(item)
            hasSpecial = true
        }
        if (place?.claimedPlace?.specials?.get(nextDay) != null) {
            val item = BindEventandSpecial()
            item.event = null
            item.value = 1
            item.special = place!!.claimedPlace?.specials?.get(nextDay)
            items.add(item)
            hasSpecial = true
        }
        if (place?.claimedPlace?.specials?.get(nextDay2) != null) {
            val item = BindEventandSpecial()
            item.event = null
            item.value = 2
            item.special = place!!.claimedPlace?.specials?.get(nextDay2)
            items.add(item)
            hasSpecial = true
        }

        if (place?.claimedPlace?.specials?.get(nextDay3) != null) {
            val item = BindEventandSpecial()
            item.event = null
            item.value = 3
            item.special = place!!.claimedPlace?.specials?.get(nextDay3)
            items.add(item)
            hasSpecial = true
        }
        if (place?.claimedPlace?.specials?.get(nextDay4) != null) {
            val item = BindEventandSpecial()
            item.event = null
            item.value = 4
            item.special = place!!.claimedPlace?.specials?.get(nextDay4)
            items.add(item)
            hasSpecial = true
        }

        if (place?.claimedPlace?.specials?.get(nextDay5) != null) {
            val item = BindEventandSpecial()
            item.event = null
            item.value = 5
            item.special = place!!.claimedPlace?.specials?.get(nextDay5)
            items.add(item)
            hasSpecial = true
        }

        if (place?.claimedPlace?.specials?.get(nextDay6) != null) {
            val item = BindEventandSpecial()
            item.event = null
            item.value = 6
            item.special = place!!.claimedPlace?.specials?.get(nextDay6)
            items.add(item)
            hasSpecial = true
        }

        // Firestore requires the first orderBy to be on the field with range filters, so the query
        // orders on eventStartDate.
        eventsRegistration = FirebaseFirestore.getInstance().collection("events")
                .whereEqualTo("place.id", placeId)
                .whereGreaterThanOrEqualTo("eventStartDate", zeroCalendar.time)
                .whereLessThanOrEqualTo("eventStartDate", zeroCalendar2.time)
                .orderBy("eventStartDate", Query.Direction.ASCENDING)
                .addSnapshotListener(EventListener<QuerySnapshot> { qs, e ->
                    if (null != qs && !qs.isEmpty) {
                        for (doc: QueryDocumentSnapshot in qs) {
                            val event = doc.toObject(Event::class.java)
                            event.id = doc.id
                            events.add(event)

                            // The event's weekday is read with the device zone and locale, the
                            // same way the seven names were built, so plain string equality finds
                            // its offset.
                            val eventCal = Calendar.getInstance()
                            eventCal.setTime(event.eventStartDate)
                            val eventDay = eventCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).toLowerCase()

                            // The seven names are distinct, so at most one of these checks matches
                            // for each event. Example: on a Wednesday, a Friday event matches
                            // nextDay2 and gets value 2.
                            if (day == eventDay) {
                                val item = BindEventandSpecial()
                                item.event = event
                                item.special = null
                                item.value = 0
                                items.add(item)
                            }

                            if (nextDay == eventDay) {
                                val item = BindEventandSpecial()
                                item.event = event
                                item.special = null
                                item.value = 1
                                items.add(item)
                            }

                            if (nextDay2 == eventDay) {
                                val item = BindEventandSpecial()
                                item.event = event
                                item.special = null
                                item.value = 2
                                items.add(item)
                            }

                            if (nextDay3 == eventDay) {
                                val item = BindEventandSpecial()
                                item.event = event
                                item.special = null
                                item.value = 3
                                items.add(item)
                            }

                            if (nextDay4 == eventDay) {
                                val item = BindEventandSpecial()
                                item.event = event
                                item.special = null
                                item.value = 4
                                items.add(item)
                            }

                            if (nextDay5 == eventDay) {
                                val item = BindEventandSpecial()
                                item.event = event
                                item.special = null
                                item.value = 5
                                items.add(item)
                            }

                            if (nextDay6 == eventDay) {
                                val item = BindEventandSpecial()
                                item.event = event
                                item.special = null
                                item.value = 6
                                items.add(item)
                            }

                        }

                        // Group items by day offset, today first
                        val finalItems = mutableListOf<BindEventandSpecial>()
                        // For each offset in turn, items keep their insertion order, so a day's
                        // specials, which were added before the query ran, come ahead of its
                        // events. Items [special 0, special 2, event 1, event 0] become [special
                        // 0, event 0, event 1, special 2].
                        for (z in 0..6) {
                            items.forEach {
                                if (it.value == z) {
                                    finalItems.add(it)
                                }
                            }
                        }

                        Timber.d("Got %d events", events.size)

                        // The adapter and layout manager are set only if the list view is present.
                        upcomingEvents?.apply {
                            adapter = EventsAdapter(finalItems, listener)
                        }

                        upcomingEvents?.apply {
                            layoutManager = LinearLayoutManager(this@PlaceWhatsUpFragment.context)
                        }

                    } else {
                        // With no events and no specials, the zero state is shown and taps on its
                        // link go to onUnclaimedClicked.
                        if (!hasSpecial) {
                            Timber.d("binding clicked whats up")
                            whatsupZeroState?.apply {
                                visibility = View.VISIBLE
                            }
                            whatsUpZeroLink.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    Timber.d("clicked whats up zero")
                                    listener?.onUnclaimedClicked()
                                }
                            })
                        } else {

                            // When no event has been added, items holds only specials appended in
                            // offset order 0 to 6, so it is shown without the grouping pass.
                            whatsupZeroState?.apply {
                                visibility = View.GONE
                            }
                            upcomingEvents?.apply {
                                adapter = EventsAdapter(items, listener)
                            }

                            upcomingEvents?.apply {
                                layoutManager = LinearLayoutManager(this@PlaceWhatsUpFragment.context)
                            }
                        }
                    }
                })

    }
}
