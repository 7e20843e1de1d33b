/*
 * One recording's title, file path, date and duration text, compared by all four fields.
 */
package com.daltevo.simplerecorder

import java.util.Date

data class RecordObject(val title: String,
                        val path: String,
                        val date: Date,
                        val duration: String)
