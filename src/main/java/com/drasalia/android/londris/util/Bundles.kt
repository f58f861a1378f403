package com.drasalia.android.londris.util

import android.os.Bundle

/** A Bundle holding the pairs, for fragment arguments. */
fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle = androidx.core.os.bundleOf(*pairs)
