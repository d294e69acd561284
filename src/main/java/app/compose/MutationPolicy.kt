package app.compose

import androidx.compose.runtime.SnapshotMutationPolicy

/**
 * The policy a PolicyCompositionLocal keeps: the Compose runtime's snapshot mutation policy.
 */
typealias MutationPolicy = SnapshotMutationPolicy<*>
