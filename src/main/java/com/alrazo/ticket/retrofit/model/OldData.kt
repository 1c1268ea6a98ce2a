/*
 * Holds one app release record as sixteen non-null strings covering version details, audit fields
 * and hash values.
 */
package com.alrazo.ticket.retrofit.model

/**
 * Mirrors VersionData field for field, but generated equals also checks the type, so an OldData
 * never equals a VersionData.
 */
data class OldData (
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
