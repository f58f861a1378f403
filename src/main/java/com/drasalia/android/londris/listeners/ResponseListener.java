package com.drasalia.android.londris.listeners;

import com.android.volley.Response;

/** Volley's answer and error listeners in one, so one object can be handed in for both. */
public interface ResponseListener<T> extends Response.Listener<T>, Response.ErrorListener {
}
