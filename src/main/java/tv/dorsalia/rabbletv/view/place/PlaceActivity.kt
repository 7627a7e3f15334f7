/*
 * Declares PlaceActivity as an empty class with no members.
 */
package tv.dorsalia.rabbletv.view.place

class PlaceActivity
