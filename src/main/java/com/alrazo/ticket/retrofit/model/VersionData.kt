/*
 * Holds one app version record as sixteen non-null strings, from id and server type through hash
 * matching.
 */
package com.alrazo.ticket.retrofit.model

/**
 * Generated componentN functions follow declaration order, so destructuring yields id first and
 * hashMatching sixteenth.
 */
data class VersionData (
    val id : String,
    val serverType : String,
    val appType : String,
    val appVersion : String,
    val appDescription : String,
    val appUpdate : String,
    val appDestroy : String,
    val appTestApp : String,
    val appReleaseDate : String,
    val createTime : String,
    val createId : String,
    val updateTime : String,
    val updateName : String,
    val hashKey : String,
    val hashKeyType: String,
    val hashMatching : String
    )
