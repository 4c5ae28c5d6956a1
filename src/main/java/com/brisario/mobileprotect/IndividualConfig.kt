package com.brisario.mobileprotect

import java.util.ArrayList

/***
 * configName: String naming the protection this configuration applies to.
 * isEnabled: Boolean, Whether the configuration is enabled or not. Default value is false.
 * exceptionList: ArrayList of String, empty by default.
 * */
data class IndividualConfig @JvmOverloads constructor(
    var configName: String,
    var isEnabled: Boolean = false,
    var exceptionList: ArrayList<String> = arrayListOf()
)
