/*
 * Names the app's navigation targets, each with a Gson name for JSON, and maps between route
 * strings, targets, screens and resource ids. A route string goes through fromRoute or
 * fromForeignRoute to become a Destination; createScreen then builds its fragment, getIcon and
 * getTitle pick its icon and title ids, and getRelatedTargets lists the targets linked to it. Each
 * lookup ends in a fallback branch, so unknown input gives STREAM, a StreamFragment, a default id
 * or an empty list instead of an error. All helpers sit in the companion and keep no state.
 */
package app.enums2

import app.fragments.RelationListFragment
import app.fragments.SelectionFragment
import app.fragments.SimpleListFragment
import app.fragments.StreamFragment
import app.fragments.TabsFragment
import app.resids.Drawable2
import app.resids.IconIds
import app.resids.Strings2
import com.alvira.datingapp.storage.model.enums.RelationState
import com.alvira.datingapp.views.ChatListFragment
import com.alvira.datingapp.views.SwipeFragment
import com.alvira.datingapp.views.ViewSettingsFragment
import com.google.gson.annotations.SerializedName

enum class Destination {
	@SerializedName("stream") STREAM,
	@SerializedName("swipe") SWIPE,
	@SerializedName("chatList") CHATLIST,
	@SerializedName("activeChats") ACTIVE_CHATS,
	@SerializedName("activeChatChatList") ACTIVE_CHAT_CHATLIST,
	@SerializedName("chat") CHAT,
	@SerializedName("discovery") DISCOVERY,
	@SerializedName("discoverySurrounding") DISCOVERY_SURROUNDING,
	@SerializedName("discoverySurroundingOnline") DISCOVERY_SURROUNDING_ONLINE,
	@SerializedName("discoveryCity") DISCOVERY_CITY,
	@SerializedName("discoveryCityOnline") DISCOVERY_CITY_ONLINE,
	@SerializedName("matchMe") LIKES,
	@SerializedName("visitor") VISITORS,
	@SerializedName("likesVisits") LIKES_VISITS,
	@SerializedName("likesVisitsFavorites") LIKES_VISITS_FAVORITES,
	@SerializedName("favorites") FAVORITES,
	@SerializedName("notifications") NOTIFICATIONS,
	@SerializedName("profileEdit") MY_PROFILE_EDIT,
	@SerializedName("profile") MY_PROFILE,
	@SerializedName("foreignProfile") FOREIGN_PROFILE,
	@SerializedName("coins") COINS,
	@SerializedName("icebreaker") ICEBREAKER,
	@SerializedName("ghost") GHOST,
	@SerializedName("booster") BOOSTER,
	@SerializedName("game") GAME;

	companion object {
		/**
		 * SWIPE, STREAM and DISCOVERY each list the other two. The likes lists differ: LIKES lists
		 * LIKES_VISITS, NOTIFICATIONS and VISITORS, but NOTIFICATIONS lists only VISITORS and
		 * LIKES. Any other target, LIKES_VISITS included, gets an empty list.
		 */
		fun getRelatedTargets(target: Destination): List<Destination> {
			return when (target) {
				SWIPE -> listOf(STREAM, DISCOVERY)
				CHATLIST -> listOf(ACTIVE_CHAT_CHATLIST, ACTIVE_CHATS)
				DISCOVERY -> listOf(STREAM, SWIPE)
				LIKES -> listOf(LIKES_VISITS, NOTIFICATIONS, VISITORS)
				VISITORS -> listOf(LIKES_VISITS, NOTIFICATIONS, LIKES)
				NOTIFICATIONS -> listOf(VISITORS, LIKES)
				STREAM -> listOf(SWIPE, DISCOVERY)
				else -> listOf()
			}
		}

		/**
		 * Both chat-list targets use ChatListFragment, told apart by the flag (true for
		 * ACTIVE_CHATS). Combined targets build a TabsFragment from their parts, e.g.
		 * LIKES_VISITS_FAVORITES gives tabs LIKES, VISITORS and FAVORITES. STREAM, CHAT, the
		 * profile targets, COINS, GHOST, BOOSTER, GAME and the other unlisted targets all fall
		 * back to StreamFragment.
		 */
		fun createScreen(target: Destination): ViewSettingsFragment {
			return when (target) {
				SWIPE -> SwipeFragment()
				CHATLIST -> ChatListFragment.Factory.newInstance(false)
				ACTIVE_CHATS -> ChatListFragment.Factory.newInstance(true)
				ACTIVE_CHAT_CHATLIST -> TabsFragment.create(ACTIVE_CHATS, CHATLIST)
				DISCOVERY -> SelectionFragment()
				LIKES -> RelationListFragment.newInstance(RelationState.GET_LIKE)
				LIKES_VISITS -> TabsFragment.create(LIKES, VISITORS)
				LIKES_VISITS_FAVORITES -> TabsFragment.create(LIKES, VISITORS, FAVORITES)
				VISITORS -> RelationListFragment.newInstance(RelationState.GET_VISIT)
				FAVORITES -> RelationListFragment.newInstance(RelationState.FAVORITE)
				NOTIFICATIONS -> SimpleListFragment()
				else -> StreamFragment()
			}
		}

		/**
		 * Combined targets reuse the icon of their parts, e.g. LIKES_VISITS and
		 * LIKES_VISITS_FAVORITES return the same id as LIKES, and all three chat-list targets
		 * share one id. DISCOVERY is the only target whose id comes from IconIds, and unlisted
		 * targets get the fallback id.
		 */
		fun getIcon(target: Destination): Int {
			return when (target) {
				SWIPE -> Drawable2.G
				CHATLIST -> Drawable2.l
				ACTIVE_CHATS -> Drawable2.l
				ACTIVE_CHAT_CHATLIST -> Drawable2.l
				DISCOVERY -> IconIds.O
				LIKES -> Drawable2.p
				LIKES_VISITS -> Drawable2.p
				LIKES_VISITS_FAVORITES -> Drawable2.p
				VISITORS -> Drawable2.n
				FAVORITES -> Drawable2.F
				NOTIFICATIONS -> Drawable2.x
				GHOST -> Drawable2.o
				ICEBREAKER -> Drawable2.s
				BOOSTER -> Drawable2.g
				MY_PROFILE -> Drawable2.C
				else -> Drawable2.t
			}
		}

		/**
		 * STREAM and SWIPE share a title. So do the three likes targets, and CHATLIST shares one
		 * with ACTIVE_CHAT_CHATLIST while ACTIVE_CHATS has its own. Any unlisted target gets the
		 * fallback title.
		 */
		fun getTitle(target: Destination): Int {
			return when (target) {
				STREAM, SWIPE -> Strings2.g2
				CHATLIST -> Strings2.V
				ACTIVE_CHATS -> Strings2.W
				ACTIVE_CHAT_CHATLIST -> Strings2.V
				DISCOVERY -> Strings2.i0
				LIKES_VISITS -> Strings2.a1
				LIKES -> Strings2.a1
				LIKES_VISITS_FAVORITES -> Strings2.a1
				VISITORS -> Strings2.r2
				FAVORITES -> Strings2.H0
				GHOST -> Strings2.P0
				ICEBREAKER -> Strings2.U0
				BOOSTER -> Strings2.R
				NOTIFICATIONS -> Strings2.k1
				MY_PROFILE -> Strings2.N1
				else -> Strings2.d
			}
		}

		/**
		 * Compares ignoring case, so "SWIPE" and "swipe" both give SWIPE. It accepts more
		 * spellings than the Gson names: "likes", "matchMe" and "match" all give LIKES, and
		 * "visitors", "visitor" and "profileVisitView" all give VISITORS. The checks run in order
		 * and the first match returns. A null or unknown route reaches the STREAM fallback.
		 */
		fun fromRoute(route: String?): Destination {
			if (route != null) {
				if (route.equals("swipe", true)) return SWIPE
				if (route.equals("chat", true)) return CHAT
				if (route.equals("chatList", true)) return CHATLIST
				if (route.equals("activeChats", true)) return ACTIVE_CHATS
				if (route.equals("activeChatChatList", true)) return ACTIVE_CHAT_CHATLIST
				// Both spellings mean the user's own profile; FOREIGN_PROFILE comes only from
				// "foreignProfile" or from fromForeignRoute.
				if (route.equals("myprofile", true)) return MY_PROFILE
				if (route.equals("profile", true)) return MY_PROFILE
				if (route.equals("profileEdit", true)) return MY_PROFILE_EDIT
				if (route.equals("foreignProfile", true)) return FOREIGN_PROFILE
				if (route.equals("profileVisitView", true)) return VISITORS
				if (route.equals("visitors", true)) return VISITORS
				if (route.equals("visitor", true)) return VISITORS
				if (route.equals("likes", true)) return LIKES
				if (route.equals("likesVisits", true)) return LIKES_VISITS
				if (route.equals("likesVisitsFavorites", true)) return LIKES_VISITS_FAVORITES
				if (route.equals("matchMe", true)) return LIKES
				if (route.equals("favorites", true)) return FAVORITES
				if (route.equals("match", true)) return LIKES
				if (route.equals("notifications", true)) return NOTIFICATIONS
				if (route.equals("coins", true)) return COINS
				if (route.equals("discovery", true)) return DISCOVERY
				if (route.equals("discoverySurrounding", true)) return DISCOVERY_SURROUNDING
				if (route.equals("discoverySurroundingOnline", true)) return DISCOVERY_SURROUNDING_ONLINE
				if (route.equals("discoveryCity", true)) return DISCOVERY_CITY
				if (route.equals("discoveryCityOnline", true)) return DISCOVERY_CITY_ONLINE
				if (route.equals("ghost", true)) return GHOST
				if (route.equals("icebreaker", true)) return ICEBREAKER
				if (route.equals("booster", true)) return BOOSTER
				// "wheel" and "game" both open GAME.
				if (route.equals("wheel", true)) return GAME
				if (route.equals("game", true)) return GAME
			}
			return STREAM
		}

		fun fromForeignRoute(route: String?): Destination {
			// Only "profile" is redirected, so here it means FOREIGN_PROFILE. A null route fails the
			// equals check and reaches fromRoute, which returns STREAM.
			return fromRoute(if (route.equals("profile", true)) "foreignProfile" else route)
		}

		// The names the other files call these by
		fun createFragment(target: Destination) = createScreen(target)
		/**
		 * Each alias only forwards, so a change to createScreen, getTitle or getIcon applies to
		 * all its aliases.
		 */
		fun fragmentFor(target: Destination) = createScreen(target)
		fun getTitleRes(target: Destination) = getTitle(target)
		fun titleOf(target: Destination) = getTitle(target)
		fun iconOf(target: Destination) = getIcon(target)
		fun getIconRes(target: Destination) = getIcon(target)
	}
}
