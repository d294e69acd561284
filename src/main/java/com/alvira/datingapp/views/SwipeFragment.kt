/*
 * Shows a deck of user cards filled from paged loads and turns each swipe into a stored relation
 * or a chat. BaseFilterFragment drives loading: loadStream leads to onLoadStart, then
 * onPageLoaded, onLoadError or onLoadRetry. The loading flag is set in onLoadStart and cleared by
 * onPageLoaded and onLoadRetry, and onLoadMore checks it before asking for the next page.
 * loadedCount grows with each page since the last first page and becomes the offset of the next
 * request. The bonus card is redrawn on resume, on every first page and on every BonusEvent
 * received.
 */
package com.alvira.datingapp.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import app.cards.BonusManager
import app.cards.BonusViewHolder
import app.dialog.PrizeGameDialog
import app.fragments.BaseFilterFragment
import app.repo.RelationRepository
import app.resids.LayoutIds
import app.resids.ViewIds
import com.alvira.datingapp.storage.model.BonusInfo
import com.alvira.datingapp.storage.model.User
import com.alvira.datingapp.storage.model.enums.BonusType
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.widgets.DragLayout
import com.alvira.datingapp.widgets.DragListener
import com.alvira.datingapp.widgets.SwipeDirection
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.events.BonusEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SwipeFragment : BaseFilterFragment() {
    /**
     * The view lookups call requireView() on each read, so they may be read only while the
     * fragment has a view, and always reach the current one.
     */
    private val bonusContainer: FrameLayout get() = requireView().findViewById(ViewIds.BONUS_CONTAINER)

    private val refreshButton: FloatingActionButton get() = requireView().findViewById(ViewIds.REFRESH_BUTTON)

    private val infoButton: FloatingActionButton get() = requireView().findViewById(ViewIds.INFO_BUTTON)

    private val counterText: AppCompatTextView get() = requireView().findViewById(ViewIds.COUNTER_TEXT)

    private val dragLayout: DragLayout get() = requireView().findViewById(ViewIds.DRAG_LAYOUT)

    private val emptyLayout: LinearLayout get() = requireView().findViewById(ViewIds.EMPTY_LAYOUT)

    private val progressBar: ProgressBar get() = requireView().findViewById(ViewIds.PROGRESS_BAR)

    /**
     * Sum of list sizes over the onPageLoaded calls since the last first page. For example, pages
     * of 20 and 15 give 35. It is passed as the offset when the deck runs empty.
     */
    private var loadedCount = 0
    /**
     * Set by onLoadStart and cleared by onPageLoaded or onLoadRetry, so onLoadMore asks for one
     * page at a time.
     */
    private var loading = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            LayoutIds.SWIPE_FRAGMENT,
            container,
            false
        )
    }

    /**
     * Empties the container first so repeated calls never stack cards. A null bonus, or one of
     * type EMAIL_CONFIRM, leaves the container empty and hidden.
     */
    private fun showBonus(bonusInfo: BonusInfo?) {
        bonusContainer.removeAllViews()
        if (bonusInfo == null || bonusInfo.type == BonusType.EMAIL_CONFIRM) {
            bonusContainer.visibility = View.GONE
            return
        }
        // Inflated without attaching, then added by hand and bound once it is in the container.
        val bonusCardView = layoutInflater
            .inflate(LayoutIds.BONUS_CARD, bonusContainer, false)
        val viewHolder = BonusViewHolder(requireContext(), bonusCardView)
        bonusContainer.addView(bonusCardView)
        viewHolder.bind(bonusInfo)
        bonusContainer.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // Rereads the stored bonus each time the fragment resumes, so a bonus changed while it was
        // paused is shown.
        showBonus(BonusManager.loadBonus(requireContext()))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dragLayout.setDragListener(object : DragListener {
            override fun onCardClick(user: User) {
                // context is null once the fragment is detached, and the click then does nothing.
                context?.let {
                    BaseProfileActivity.startProfile(it, viewSettings, user)
                }
            }

            override fun onDrag(duration: Long, direction: SwipeDirection, progress: Float) {
                // no-op
            }

            // LEFT stores DISLIKE and RIGHT stores LIKE, both on the user object and through a new
            // RelationRepository. UP opens a chat with the user. Any other direction, or a null
            // user, does nothing.
            override fun onSwipe(direction: SwipeDirection, user: User?) {
                val context = context ?: return
                if ((direction == SwipeDirection.RIGHT) || (direction == SwipeDirection.LEFT)) {
                    user?.let {
                        it.relation = if (direction == SwipeDirection.LEFT) RelationState.DISLIKE else RelationState.LIKE
                        RelationRepository(context)
                            .createRelation(
                                if (direction == SwipeDirection.LEFT)
                                    RelationState.DISLIKE
                                else
                                    RelationState.LIKE,
                                it
                            )
                    }
                } else if (direction == SwipeDirection.UP) {
                    user?.let { ChatActivity.start(context, it) }
                }
            }

            override fun onLoadMore() {
                // Requests the next page, starting after the users already loaded, unless one is
                // still loading.
                if (!loading) loadStream(getLoadedCount())
            }
        })

        refreshButton.setOnClickListener { onFilterClick(it) }
        // Starts hidden; onUserDataLoaded shows it when the loaded data reports visible.
        infoButton.visibility = View.GONE
        infoButton.setOnClickListener {
            PrizeGameDialog(requireContext()).show()
        }
        // Starts loading as soon as the view exists; later pages come through onLoadMore.
        loadStream()
    }

    override fun onUserDataLoaded(visible: Boolean, visibleCount: Int) {
        super.onUserDataLoaded(visible, visibleCount)
        // An answer that arrives after the view is gone finds nothing to update.
        if (view == null) return
        infoButton.visibility = if (visible) View.VISIBLE else View.GONE
        counterText.text = visibleCount.toString()
        // Shown only when visible and the count is above zero. For example, visible with a count
        // of 0 hides the counter while the info button stays shown.
        counterText.visibility =  if (visible && visibleCount > 0) View.VISIBLE else View.GONE
    }

    override fun isPagingEnabled(): Boolean = true

    /**
     * pageStart is not read, so an error on any page swaps the deck and spinner for the empty
     * layout.
     */
    override fun onLoadError(pageStart: Int) {
        emptyLayout.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        dragLayout.visibility = View.GONE
    }

    override fun onLoadStart(pageStart: Int) {
        loading = true
        // Only the first page (pageStart 0 or less) shows the full-screen spinner and hides the
        // deck. Later pages load behind the cards already shown.
        if (pageStart <= 0) {
            emptyLayout.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            dragLayout.visibility = View.GONE
        }
    }

    override fun onPageLoaded(list: List<User>, pageStart: Int, hasMore: Boolean) {
        // The first page clears the deck and reloads the bonus. Later pages are appended. A page
        // that arrives after the view is gone is dropped (BaseFilterFragment.loadStream).
        if (pageStart <= 0) {
            loadedCount = 0
            context?.let { context ->
                dragLayout.clearItems()
                showBonus(BonusManager.loadBonus(context))
            }
        }
        loading = false
        loadedCount += list.size
        emptyLayout.visibility = View.GONE
        progressBar.visibility = View.GONE
        dragLayout.visibility = View.VISIBLE
        // Cards are appended to the deck, which is cleared only on a first page.
        dragLayout.addItems(list)
    }

    /**
     * Clears loading so onLoadMore can ask again. It hides the spinner and the empty layout but
     * leaves the deck's visibility as it was.
     */
    override fun onLoadRetry(pageStart: Int) {
        loading = false
        emptyLayout.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    /**
     * Delivered on the main thread, so it may touch views; it replaces whatever bonus card is
     * shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BonusEvent) {
        showBonus(event.bonusInfo)
    }

    /**
     * The offset onLoadMore passes to loadStream.
     */
    fun getLoadedCount(): Int = loadedCount
}
