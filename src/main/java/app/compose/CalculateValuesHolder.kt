package app.compose

/**
 * The empty holder EffectsKt keeps; it carries no values.
 */
internal class CalculateValuesHolder
