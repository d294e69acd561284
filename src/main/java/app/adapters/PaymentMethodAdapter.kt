/*
 * Lists a fixed set of payment methods by name and image and reports the one the user taps. The
 * methods and the listener are given in the constructor and never change, so the list is not
 * refreshed after that. Each holder keeps the method and listener from its last bind, and its
 * click handler reads them there.
 */
package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvira.datingapp.network.response.model.PaymentMethod
import com.alvira.datingapp.widgets.NetworkImage
import app.resids.LayoutIds
import app.resids.ViewIds

class PaymentMethodAdapter(
    private val context: Context,
    private val methods: List<PaymentMethod>,
    private val listener: OnMethodChosenListener
) : RecyclerView.Adapter<PaymentMethodAdapter.PaymentMethodViewHolder>() {

    /**
     * Implemented by the screen that needs to react when the user picks a payment method.
     */
    interface OnMethodChosenListener {
        fun onMethodChosen(method: PaymentMethod)
    }

    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentMethodViewHolder {
        val view = inflater.inflate(LayoutIds.itemPaymentMethod, parent, false)
        return PaymentMethodViewHolder(view)
    }

    override fun onBindViewHolder(holder: PaymentMethodViewHolder, position: Int) {
        // Gives the listener to the holder on every bind, so a recycled holder always reports
        // through the current listener.
        holder.bind(methods[position], listener)
    }

    override fun getItemCount(): Int {
        return methods.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class PaymentMethodViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val nameView: TextView = itemView.findViewById(ViewIds.paymentMethodName)
        private val imageView: NetworkImage = itemView.findViewById(ViewIds.paymentMethodImage)
        private var method: PaymentMethod? = null
        /**
         * Stays null until the first bind, so a click before that is ignored.
         */
        private var listener: OnMethodChosenListener? = null

        init {
            itemView.setOnClickListener { notifyChosen(this, it) }
        }

        /**
         * Reports only when both a method and a listener have been stored by bind; the view
         * parameter is unused.
         */
        private fun notifyChosen(holder: PaymentMethodViewHolder, view: View?) {
            if (holder.method != null) {
                holder.listener?.onMethodChosen(holder.method!!)
            }
        }

        /**
         * Stores the method before setting the views, so a later click reports the method now on
         * screen.
         */
        fun bind(method: PaymentMethod, onChooseListener: OnMethodChosenListener) {
            this.method = method
            this.listener = onChooseListener
            nameView.text = method.name
            imageView.setImageUrl(method.image)
        }
    }
}
