/*
 * One help question and its answer, keyed by id.
 */
package com.drasalia.android.londris.models

data class FAQItem(val id: Long, val question: String, val answer: String)
