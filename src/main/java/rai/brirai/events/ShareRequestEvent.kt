/*
 * Holds a share url with an optional hashtag, which the single-argument constructor leaves null.
 */
package rai.brirai.events

class ShareRequestEvent {
    val url: String
    val hashtag: String?

    constructor(url: String, hashtag: String) {
        this.url = url
        this.hashtag = hashtag
    }

    constructor(url: String) {
        this.url = url
        this.hashtag = null
    }

}
