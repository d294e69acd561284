/*
 * Abstract RecyclerView holder base that UserCardHolder extends for its card layouts.
 */
package app.cards

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class CardViewHolder(
    view: View
) : RecyclerView.ViewHolder(view)
