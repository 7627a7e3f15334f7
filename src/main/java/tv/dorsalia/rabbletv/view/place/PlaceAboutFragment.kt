package tv.dorsalia.rabbletv.view.place

/**
 * Argument key; same string as the key in PlaceTVScheduleFragment.
 */
private const val ARG_PLACE_ID = "ARG_PLACE_ID"
