/*
 * Shows the signing keys held by the activity-scoped ViewProfileViewModel, with a message in place
 * of the list when there are none, a button that asks the view model to generate a key, and
 * deletion behind a confirmation dialog. Deleting takes two steps: the adapter's callback stores
 * the tapped keyId and opens DeleteSignigKeyFragment, and the dialog later calls
 * onDeleteSigningKeyConfirmed, which passes that stored id to the view model. Key data reaches the
 * screen only through the keydetails observer.
 */
package io.alnelio.android.core.viewprofile.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView

import io.alnelio.android.core.R

class SigningKeysFragment : Fragment(), DeleteSignigKeyFragment.DeleteSigningKeyListener {
    private val viewProfileViewModel: ViewProfileViewModel by activityViewModels()
    /**
     * Id of the key waiting for confirmation; each tap on a delete icon overwrites it, so
     * confirming removes the key tapped last.
     */
    private var keyId = "";
    companion object {
        private const val TAG_DELETE_PROFILE_DIALOG_FRAGMENT = "DeleteProfileDialog"
        private const val TAG_DELETE_SIGNING_KEY_DIALOG_FRAGMENT = "DeleteSigningKeyDialog"
        fun newInstance() =
            SigningKeysFragment()
    }

    lateinit var recyclerView: RecyclerView
    lateinit var noSigningKeysAvailable: TextView

    private val signingKeysAdapter:SigningKeysAdapter
    init {
        // Built once per fragment instance rather than once per view, so the same adapter is
        // reattached when the view is recreated.
        signingKeysAdapter = SigningKeysAdapter(onClick = {
            showRemoveSigningKeyConfirmationDialog()
            keyId = it
        })
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_signing_keys, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setUpToolbar(view)
        setUpChildViews(view)
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setUpToolbar(rootView: View) {
        rootView.findViewById<Toolbar>(R.id.key_Signing_tool_bar).setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        rootView.findViewById<TextView>(R.id.signing_keys_text_view_signing_keys_toolbar)
            .apply {
                text = "Signing Keys"
            }
    }

    private fun setUpChildViews(rootView: View) {

        rootView.findViewById<Button>(R.id.signing_keys_generate_key_button)
            .setOnClickListener { onGenerateKeysButtonClicked() }

        // Requested each time the view is created; the result is shown only through the keydetails
        // observer below.
        viewProfileViewModel.loadSigningKeyPair()


        recyclerView = rootView.findViewById(R.id.signing_keys_recycler_view)
        noSigningKeysAvailable =
            rootView.findViewById(R.id.signing_keys_no_signing_keys_text_view)



        // Tied to the view lifecycle, so it stops when the view is destroyed. An empty list shows
        // the message and hides the list, while a non-empty list is submitted and the adapter
        // attached.
        viewProfileViewModel.keydetails.observe(viewLifecycleOwner){ keys ->
            if(keys.isEmpty() ){
                noSigningKeysAvailable.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
                }
            else{
                recyclerView.visibility = View.VISIBLE
                noSigningKeysAvailable.visibility = View.GONE
                signingKeysAdapter.submitList(keys)
                recyclerView.adapter = signingKeysAdapter
            }
        }

    }

    /**
     * Called back by the confirmation dialog; it removes the key stored by the last delete tap.
     */
    override fun onDeleteSigningKeyConfirmed() {
        viewProfileViewModel.initiateSigingKeypairRemoval(keyId)
    }

    private fun onGenerateKeysButtonClicked() {
        viewProfileViewModel.initiateSigningKeyGeneration()
    }

    private fun showRemoveSigningKeyConfirmationDialog() {
        DeleteSignigKeyFragment.newInstance().show(
            childFragmentManager,
            TAG_DELETE_SIGNING_KEY_DIALOG_FRAGMENT
        )
    }
}
