/*
 * Callbacks the host activity must implement for the place fragments: taps on unclaimed links,
 * calls, events and specials, plus the open-status text, where null clears it.
 */
package tv.dorsalia.rabbletv.view.place

import tv.dorsalia.rabbletv.model.BindEventandSpecial
import tv.dorsalia.rabbletv.model.firebase.Event

interface PlaceDetailsListener{
    fun onUnclaimedClicked()
    fun onCallBusinessClicked()
    fun onEventClicked(event: Event)
    fun onSpecialClicked(todaysSpecial: BindEventandSpecial)
    fun onSetOpenStatus(status: String?)
}
