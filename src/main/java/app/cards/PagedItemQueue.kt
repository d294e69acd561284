/*
 * Serves a pool of users in fixed-size batches for a rotating display and refills the pool from
 * the repository's top users. Subclasses implement showNext and resetViews and call getItems and
 * postDelayed. resume starts the rotation. pause cancels every posted action and resets the views.
 * The Handler binds to the looper of the thread that creates the queue.
 */
package app.cards

import android.content.Context
import android.os.Handler
import app.repo.RelationRepository
import app.repo.ResultCallback

abstract class PagedItemQueue(
    val context: Context
) {

    private val handler = Handler()
    private val fetcher = RelationRepository(context)

    private var isStopped = true
    private var items = arrayListOf<Any>()
    private var position = 0

    protected abstract fun resetViews()
    protected abstract fun showNext()

    protected fun getItems(batch: Int, attempt: Int = 0): MutableList<Any> {
        val result = mutableListOf<Any>()

        // A stopped queue returns nothing, and attempt caps the reshuffle retries at 10.
        if (isStopped || attempt >= 10) return result

        // With 30 items, position 28 and batch 4, the end is 32, so the pool is shuffled and the
        // retry returns items 0 to 3 with position 4. A pool smaller than the batch returns an
        // empty list.
        val endIndex = position + batch
        if (endIndex <= items.size) {
            for (i in 0 until batch) {
                result.add(items[position + i])
            }
            position += batch
        } else if (items.size >= batch) {
            position = 0
            items.shuffle()
            return getItems(batch, attempt + 1)
        } else {
            fetchItems()
        }

        return result
    }

    fun isRunning() = !isStopped

    protected fun postDelayed(action: Runnable, delayMs: Long) {
        handler.postDelayed(action, delayMs)
    }

    fun resume() {
        if (!isStopped) return
        isStopped = false
        showNext()
    }

    fun pause() {
        if (isStopped) return
        isStopped = true
        handler.removeCallbacksAndMessages(null)
        resetViews()
    }

    private fun fetchItems() {
        // Fetches only into an empty pool, so the offset passed below is always 0.
        if (items.isNotEmpty()) return

        resetViews()
        fetcher.getTopUsers(30, items.size, object : ResultCallback<List<*>>() {
            override fun onStart() {
                pause()
            }

            override fun onFirstResult(result: List<*>) {
                items.addAll(result as List<Any>)
                if (items.isNotEmpty()) {
                    showNext()
                } else {
                    pause()
                }
            }
        })
    }
}
