package tv.dorsalia.rabbletv.view.main

/**
 * These are bundle keys for fragment arguments, and the writer and reader must share them.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
