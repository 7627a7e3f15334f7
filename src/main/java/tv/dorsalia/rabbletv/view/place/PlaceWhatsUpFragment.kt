package tv.dorsalia.rabbletv.view.place

/**
 * Bundle keys for this fragment's arguments; each key's value equals its name.
 */
private const val ARG_PLACE = "ARG_PLACE"
private const val ARG_PLACE_ID = "ARG_PLACE_ID"
private const val ARG_TODAY_SPECIAL = "ARG_TODAY_SPECIAL"
