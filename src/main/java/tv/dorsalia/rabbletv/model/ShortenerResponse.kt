/*
 * Holds a preview link and a short link, each null until set.
 */
package tv.dorsalia.rabbletv.model

class ShortenerResponse{
    var previewLink: String? = null
    var shortLink: String? = null
}
