/*
 * Mutable holder that pairs an optional Event with a special string and an int value.
 */
package tv.dorsalia.rabbletv.model

import tv.dorsalia.rabbletv.model.firebase.Event

class BindEventandSpecial{
    var event: Event? = null
    var special: String? = null
    var value: Int? = null
}
