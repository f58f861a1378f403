package com.drasalia.android.londris.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.drasalia.android.londris.R
import com.drasalia.android.londris.util.bundleOf

/** One step of a flow: a title and a list to pick from. The host is told what was picked. */
class ListStepFragment : BaseFragment() {

    interface Host {
        fun onListItemPicked(step: String, position: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()
        val step = args.getString(KEY_STEP)!!
        // The host's title follows the step shown, also when back returns to it.
        activity?.title = args.getString(KEY_TITLE)
        view.findViewById<TextView>(R.id.list_title).text = args.getString(KEY_TITLE)
        val list = view.findViewById<ListView>(R.id.list)
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, args.getStringArrayList(KEY_ITEMS)!!)
        list.setOnItemClickListener { _, _, position, _ -> (activity as Host).onListItemPicked(step, position) }
    }

    companion object {
        private const val KEY_STEP = "step"
        private const val KEY_TITLE = "title"
        private const val KEY_ITEMS = "items"

        fun newInstance(step: String, title: String?, items: List<String>) = ListStepFragment().apply {
            arguments = bundleOf(KEY_STEP to step, KEY_TITLE to title, KEY_ITEMS to ArrayList(items))
        }
    }
}
