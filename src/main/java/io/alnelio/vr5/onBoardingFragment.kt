/*
 * Shows one onboarding page. The Page parcel stored in the fragment arguments is read back through
 * page, the layout is inflated in onCreateView, and setupViews binds the page's title, description
 * and image to three views.
 */
package io.alnelio.vr5

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

class onBoardingFragment() : Fragment() {
    // The page travels in the arguments, so the fragment manager can re-create the fragment
    // after a rotation or a process restore
    constructor(page: Page) : this() {
        arguments = bundleOf("page" to page)
    }

    /**
     * Re-read from the arguments on every access; a fragment built with the no-argument
     * constructor and given no page argument throws here.
     */
    val page: Page get() = requireArguments().getParcelable("page")!!
    lateinit var titleText: TextView
    lateinit var descText: TextView
    /**
     * Assigned only in setupViews, so reading them before onCreateView throws.
     */
    lateinit var imageView: ImageView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_on_boarding, container, false)
        setupViews(view, page)
        return view
    }

    fun setupViews(
        view: View,
        page: Page
    ) {
        titleText = view.findViewById(R.id.onBoardingScreenTitle)
        descText = view.findViewById(R.id.onBoardingScreenText)
        imageView = view.findViewById(R.id.onBoardingScreenImage)

        titleText.text = page.title
        descText.text = page.textDescription
        // page.image is used as a drawable resource id.
        imageView.setImageResource(page.image)
    }
}
